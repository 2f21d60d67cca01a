/*
 * Stand-in for the platform's MainEntityType: the type of an entity (a form's or an ORM entity's)
 * with its entries by key (getAllEntities, filled by whoever builds the type, e.g. the host's form
 * model); keys match ignoring case.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entities = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }
}
