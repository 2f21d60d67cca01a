/*
 * Stand-in for the platform's EntityMetadataUtil: the field tree of a bill, built from the maps of
 * its entity items: the root entity's node holds its fields and its entries, each entry's node its
 * own fields (and sub-entries); a node is {Id, Name, Items}, a field a leaf without Items.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class EntityMetadataUtil {

    public static Map<String, Object> getBillFieldTree(List<Map<String, Object>> items) {
        return items.isEmpty() ? new LinkedHashMap<>() : node(items.get(0), items, true);
    }

    private static Map<String, Object> node(Map<String, Object> item, List<Map<String, Object>> items, boolean root) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", item.get("Id"));
        Object name = AbstractElement.text(item.get("Name"));
        node.put("Name", name == null ? item.get("Key") : name);
        if (!isEntity(item) && !root) {
            return node;
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : items) {
            Object parentId = child.get("ParentId");
            boolean mine = parentId != null && !parentId.toString().isEmpty() ? parentId.equals(item.get("Id"))
                : root && child != item && !isEntity(child);
            if (mine && child != item) {
                children.add(node(child, items, false));
            }
        }
        node.put("Items", children);
        return node;
    }

    private static boolean isEntity(Map<String, Object> item) {
        return AbstractElement.wrap(item, EntityItem::new) instanceof Entity;
    }
}
