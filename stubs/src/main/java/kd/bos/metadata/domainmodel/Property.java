/*
 * Stand-in for the platform's domain model Property: a property of an element type, by name, with
 * its hide setting ({hide, fieldTypes}) when it has one.
 */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class Property {
    private final Map<String, Object> map;

    Property(Map<String, Object> map) {
        this.map = map;
    }

    Property(String name) {
        this.map = new LinkedHashMap<>();
        map.put("Name", name);
    }

    public String getPropertyName() {
        return (String) map.get("Name");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getHide() {
        return (Map<String, Object>) map.get("Hide");
    }
}
