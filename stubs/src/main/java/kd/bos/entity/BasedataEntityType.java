/*
 * Stand-in for the platform's BasedataEntityType: the type of a basedata entity, whose primary key
 * is its "id" property.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataEntityType extends MainEntityType {
    private final ISimpleProperty primaryKey = new DynamicProperty("id");

    public BasedataEntityType(String name) {
        super(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }
}
