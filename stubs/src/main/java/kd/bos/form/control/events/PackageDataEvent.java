/*
 * Stand-in for the platform's event of an entry grid's row packaging: the row about to be packed
 * into the data the grid sends, and its index.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final transient DynamicObject rowData;

    public PackageDataEvent(Object source, int rowIndex, DynamicObject rowData) {
        super(source);
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
