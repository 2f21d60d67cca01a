/*
 * Stand-in for the platform's EntryGridBindDataListener: an entry grid is about to send its rows to
 * the browser.
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
