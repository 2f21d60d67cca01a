/*
 * Stand-in for the platform's SearchEnterListener: text entered in a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
