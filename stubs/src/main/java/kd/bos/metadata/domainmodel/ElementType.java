/*
 * Stand-in for the platform's ElementType: a kind of metadata element (a field type, a control, an
 * entity) with its name, create type (1: created by the designer only on request) and properties.
 */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {
    private final Map<String, Object> map;
    private final List<Property> properties = new ArrayList<>();

    @SuppressWarnings("unchecked")
    ElementType(Map<String, Object> map) {
        this.map = map;
        for (Object property : (List<Object>) map.get("Properties")) {
            properties.add(property instanceof Map ? new Property((Map<String, Object>) property) : new Property(property.toString()));
        }
    }

    public String getId() {
        return (String) map.get("Id");
    }

    public LocaleString getName() {
        return new LocaleString((String) map.get("Name"));
    }

    public int getCreateType() {
        Object createType = map.get("CreateType");
        return createType instanceof Number ? ((Number) createType).intValue() : 0;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** A setting of the element type in the domain model (e.g. the parts of a group field), or null. */
    public Object getSetting(String name) {
        return map.get(name);
    }
}
