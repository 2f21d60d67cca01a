/*
 * Stand-in for the platform's IDataEntityProperty: a field of an entity, by name; its value is read
 * from a DynamicObject.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The property's value in a data row (a DynamicObject), or null for anything else. */
    default Object getValue(Object dataEntity) {
        return dataEntity instanceof kd.bos.dataentity.entity.DynamicObject
            ? ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName()) : null;
    }
}
