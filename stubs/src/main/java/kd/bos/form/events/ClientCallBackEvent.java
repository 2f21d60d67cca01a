/*
 * Stand-in for the platform's ClientCallBackEvent: the browser calls back a name that the page
 * asked for, with the parameters it sends (a JSON map), or none.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final transient Map<String, Object> param;

    public ClientCallBackEvent(Object source, String name, Map<String, Object> param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
