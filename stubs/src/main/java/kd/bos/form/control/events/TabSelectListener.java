/*
 * Stand-in for the platform's TabSelectListener: a tab page was selected.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
