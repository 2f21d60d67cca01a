/*
 * Stand-in for the platform's DynamicObjectType: the name of the entity (or entry) whose data a
 * DynamicObject holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
