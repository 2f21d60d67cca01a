/*
 * Stand-in for the platform's EntryGridBindDataEvent: the data an entry grid sends ("rows", and
 * whatever the listeners add).
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data;

    public EntryGridBindDataEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
