/*
 * Stand-in for the platform's ClickListener: beforeClick may cancel a click, then click follows.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject e) {
    }
}
