/*
 * Stand-in for the platform's RowClickEventListener: a row of an entry grid was clicked or
 * double-clicked.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
