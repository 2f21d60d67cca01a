/*
 * Stand-in for the platform's ClickListener.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }
}
