/*
 * Stand-in for the platform's ExtElement: the extension locks that a metadata declares for one
 * kind of element ("Field", "Operation", "FormRule", "OtherConfig", "GenericExt", ...), kept in
 * the metadata's map under "ExtElements" as {"Type", "Items": [{"Id", "Props": [{"Number",
 * "LockType"}]}]}.
 */
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtElement {
    private final Map<String, Object> map;

    ExtElement(Map<String, Object> map) {
        this.map = map;
    }

    /** The ExtElements kept in a metadata map. */
    @SuppressWarnings("unchecked")
    public static List<ExtElement> list(Map<String, Object> metadata) {
        List<ExtElement> elements = new ArrayList<>();
        Object value = metadata.get("ExtElements");
        if (value instanceof List) {
            for (Object element : (List<Object>) value) {
                if (element instanceof Map) {
                    elements.add(new ExtElement((Map<String, Object>) element));
                }
            }
        }
        return elements;
    }

    /** Puts ExtElements into a metadata map (null removes them). */
    public static void put(Map<String, Object> metadata, List<ExtElement> elements) {
        if (elements == null) {
            metadata.remove("ExtElements");
            return;
        }
        List<Map<String, Object>> maps = new ArrayList<>();
        for (ExtElement element : elements) {
            maps.add(element.map);
        }
        metadata.put("ExtElements", maps);
    }

    public String getType() {
        Object type = map.get("Type");
        return type == null ? null : type.toString();
    }

    @SuppressWarnings("unchecked")
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        Object value = map.getOrDefault("Items", new ArrayList<>());
        for (Object item : (List<Object>) value) {
            items.add(new Item(item instanceof Map ? (Map<String, Object>) item : new LinkedHashMap<>()));
        }
        return items;
    }
}
