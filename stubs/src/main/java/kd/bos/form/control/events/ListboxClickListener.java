/*
 * Stand-in for the platform's ListboxClickListener: an item of a list box was clicked.
 */
package kd.bos.form.control.events;

public interface ListboxClickListener {
    default void listboxClick(ListboxEvent event) {
    }
}
