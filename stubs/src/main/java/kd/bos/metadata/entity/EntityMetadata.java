/*
 * Stand-in for the platform's EntityMetadata: an entity's metadata, a view over the designer's
 * "entitymeta" map: its Items are the entities and fields, the first being the root MainEntity.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    public EntityMetadata(Map<String, Object> map) {
        super(map);
    }

    @Override
    public List<EntityItem<?>> getItems() {
        return new AbstractElement.ElementList<>(map, "Items", EntityItem::new);
    }

    /** The root entity: the first item, a MainEntity whatever its type. */
    @SuppressWarnings("unchecked")
    public MainEntity getRootEntity() {
        List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("Items");
        if (items == null || items.isEmpty()) {
            return null;
        }
        AbstractElement root = AbstractElement.wrap(items.get(0), MainEntity::new);
        return AbstractElement.as(items.get(0), root instanceof MainEntity ? () -> root : MainEntity::new, items);
    }

    /** The entities among the items: the root entity and the entries. */
    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        List<EntityItem<?>> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            EntityItem<?> item = items.get(i);
            if (i == 0) {
                entities.add(getRootEntity());
            } else if (item instanceof Entity) {
                entities.add((Entity<?, ?>) item);
            }
        }
        return entities;
    }
}
