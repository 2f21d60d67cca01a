/*
 * Stand-in for the platform's Button: clicks, and item clicks of its drop-down menu.
 */
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }
}
