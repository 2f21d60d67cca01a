/*
 * Stand-in for the platform's extension Item: the locks declared for one element (its Id) of an
 * ExtElement, one Prop per locked property.
 */
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Item {
    private final Map<String, Object> map;

    Item(Map<String, Object> map) {
        this.map = map;
    }

    public String getId() {
        Object id = map.get("Id");
        return id == null ? null : id.toString();
    }

    @SuppressWarnings("unchecked")
    public List<Prop> getProps() {
        List<Prop> props = new ArrayList<>();
        Object value = map.get("Props");
        if (value instanceof List) {
            for (Object prop : (List<Object>) value) {
                if (prop instanceof Map) {
                    props.add(new Prop((Map<String, Object>) prop));
                }
            }
        }
        return props;
    }
}
