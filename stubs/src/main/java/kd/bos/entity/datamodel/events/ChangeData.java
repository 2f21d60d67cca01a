/*
 * Stand-in for the platform's ChangeData: one changed value, with its entry row (-1 for a header
 * field) and the data entity it was set on (the entry row, or the page's data for a header field).
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getNewValue() {
        return newValue;
    }
}
