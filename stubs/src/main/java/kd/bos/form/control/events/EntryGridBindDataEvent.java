/*
 * Stand-in for the platform's EntryGridBindDataEvent: the data an entry grid sends ("rows", and
 * whatever the listeners add), and the rows being bound.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> data;
    private final transient List<RowDataEntity> rows;

    public EntryGridBindDataEvent(Object source, Map<String, Object> data, List<RowDataEntity> rows) {
        super(source);
        this.data = data;
        this.rows = rows;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
