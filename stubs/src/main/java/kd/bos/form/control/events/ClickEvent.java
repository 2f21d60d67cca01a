/*
 * Stand-in for the platform's ClickEvent: a click on a control, with the parameters the browser
 * sent along (a card group's {groupId, operateId}, for example), or none.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> paramsMap;

    public ClickEvent(Object source, Map<String, Object> paramsMap) {
        super(source);
        this.paramsMap = paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
