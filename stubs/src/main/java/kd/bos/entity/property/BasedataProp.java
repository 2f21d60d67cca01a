/*
 * Stand-in for the platform's BasedataProp: a property referring to a basedata row; its value is
 * the referenced DynamicObject, its complex type the basedata's type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;

public class BasedataProp extends DynamicProperty {
    private final BasedataEntityType complexType;

    public BasedataProp(String name, BasedataEntityType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public BasedataEntityType getComplexType() {
        return complexType;
    }
}
