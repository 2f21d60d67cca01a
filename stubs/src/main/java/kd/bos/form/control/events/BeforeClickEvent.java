/*
 * Stand-in for the platform's BeforeClickEvent: a click about to be handled; a listener that
 * cancels it stops the click.
 */
package kd.bos.form.control.events;

import java.util.Map;

public class BeforeClickEvent extends ClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source, Map<String, Object> paramsMap) {
        super(source, paramsMap);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
