/*
 * Stand-in for the platform's DynamicObjectType: the name of the entity (or entry) whose data a
 * DynamicObject holds, and its properties (filled by whoever builds the type, e.g. the host's form
 * model from the form's fields).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property to this type (or replaces the one of the same name). */
    public void addProperty(IDataEntityProperty property) {
        properties.remove(properties.get(property.getName()));
        properties.add(property);
    }
}
