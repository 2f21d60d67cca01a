/*
 * Stand-in for the platform's EntityMetadataCache: the data entity type of an entity by its name
 * (the ORM entities of data/entities.properties are typed by name only).
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
