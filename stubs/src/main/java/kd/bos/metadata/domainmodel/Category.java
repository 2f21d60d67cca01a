/*
 * Stand-in for the platform's domain model Category: a group of element types with its base type
 * ("Entity", "Field", "Control") and whether the designer shows it.
 */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Category {
    private final Map<String, Object> map;
    private final List<ElementType> elementTypes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Category(Map<String, Object> map) {
        this.map = map;
        for (Object type : (List<Object>) map.get("ElementTypes")) {
            elementTypes.add(new ElementType((Map<String, Object>) type));
        }
    }

    public String getBaseType() {
        return (String) map.get("BaseType");
    }

    public boolean isVisible() {
        return Boolean.TRUE.equals(map.get("Visible"));
    }

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }
}
