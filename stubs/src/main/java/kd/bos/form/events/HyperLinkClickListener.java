/*
 * Stand-in for the platform's HyperLinkClickListener: a link field of an entry row was clicked.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
