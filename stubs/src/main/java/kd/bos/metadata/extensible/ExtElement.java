/*
 * Stand-in for the platform's ExtElement: the extension locks that a metadata declares for one
 * kind of element ("Field", "Operation", "FormRule", "OtherConfig", "GenericExt", ...), kept in
 * the metadata's map under "ExtElements" as {"Type", "Items": [{"Id", "Props": [{"Number",
 * "LockType"}]}]}; a view over its map, as the metadata elements are.
 */
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;

public class ExtElement extends AbstractElement {

    ExtElement() {
    }

    /** The ExtElements kept in a metadata map. */
    public static List<ExtElement> list(Map<String, Object> metadata) {
        return new ElementList<>(metadata, "ExtElements", ExtElement::new);
    }

    /** Puts ExtElements into a metadata map (null removes them). */
    public static void put(Map<String, Object> metadata, List<ExtElement> elements) {
        if (elements == null) {
            metadata.remove("ExtElements");
            return;
        }
        List<Map<String, Object>> maps = new ArrayList<>();
        for (ExtElement element : elements) {
            maps.add(element.getMap());
        }
        metadata.put("ExtElements", maps);
    }

    public String getType() {
        return str("Type");
    }

    public List<Item> getItems() {
        return list("Items", Item::new);
    }
}
