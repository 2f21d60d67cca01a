/*
 * Stand-in for the platform's PropertyEvent: a designer property of an element (by id, meta type
 * and property name), with the parameters its editor receives.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemId;
    private final String metaType;
    private final String propertyName;
    private final transient Map<String, Object> params;

    public PropertyEvent(Object source, String itemId, String metaType, String propertyName, Map<String, Object> params) {
        super(source);
        this.itemId = itemId;
        this.metaType = metaType;
        this.propertyName = propertyName;
        this.params = params;
    }

    public String getItemId() {
        return itemId;
    }

    public String getMetaType() {
        return metaType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
