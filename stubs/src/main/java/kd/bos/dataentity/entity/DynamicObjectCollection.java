/*
 * Stand-in for the platform's DynamicObjectCollection: an ordered list of DynamicObject rows of one
 * type (an entry's rows, a multi-value field's values, a query's result). A row added to it knows it
 * (for its seq).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.owner = this;
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.owner = this;
        super.add(index, row);
    }

    /** The rows' type: the one given, else the first row's. */
    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDataEntityType();
    }
}
