/*
 * Stand-in for the platform's event of an entry grid's row packaging: a cell of the row about to be
 * packed into the data the grid sends (the row, the column's key), whose value a
 * listener may replace by the text to show (setFormatValue).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private final String colKey;
    private transient Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object value) {
        super(source);
        this.rowData = rowData;
        this.colKey = colKey;
        this.formatValue = value;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** Host side: the value sent for the cell. */
    public Object getFormatValue() {
        return formatValue;
    }
}
