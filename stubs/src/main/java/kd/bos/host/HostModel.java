/*
 * The host's data model of one page, in place of the platform's: the header fields and entry rows
 * that the form definition names. A changed value is printed and fires the plugins'
 * propertyChanged.
 */
package kd.bos.host;

import java.util.EventObject;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class HostModel implements IDataModel {
    private final HostView view;
    private final JSONObject fields;
    private final JSONObject entries;
    private DynamicObject data;

    HostModel(HostView view, JSONObject definition) {
        this.view = view;
        this.fields = definition.getJSONObject("fields") == null ? new JSONObject() : definition.getJSONObject("fields");
        this.entries = definition.getJSONObject("entries") == null ? new JSONObject() : definition.getJSONObject("entries");
        this.data = newData();
    }

    private DynamicObject newData() {
        DynamicObject entity = new DynamicObject(new DynamicObjectType(view.getFormShowParameter().getFormId()));
        for (String key : fields.keySet()) {
            entity.set(key, null);
        }
        for (String key : entries.keySet()) {
            entity.set(key, new DynamicObjectCollection());
        }
        return entity;
    }

    @Override
    public void createNewData() {
        data = newData();
        view.fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = data.get(key);
        data.set(key, value);
        changed(key, old, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = entryOf(key);
        DynamicObject entryRow = getEntryEntity(entryKey).get(row);
        Object old = entryRow.get(key);
        entryRow.set(key, value);
        changed(key, old, value, row);
    }

    private void changed(String key, Object old, Object value, int row) {
        if (Objects.equals(old, value)) {
            return;
        }
        view.print("set " + (row < 0 ? "" : entryOf(key) + "[" + row + "].") + key + " = " + value);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(row, value)});
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    /** The entry whose fields include this key. */
    private String entryOf(String fieldKey) {
        for (String entryKey : entries.keySet()) {
            for (String field : entries.getJSONObject(entryKey).keySet()) {
                if (field.equalsIgnoreCase(fieldKey)) {
                    return entryKey;
                }
            }
        }
        throw new IllegalArgumentException("no entry holds the field " + fieldKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        JSONObject entryFields = entries.getJSONObject(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entryKey));
            for (String key : entryFields.keySet()) {
                row.set(key, null);
            }
            indexes[i] = rows.size();
            rows.add(row);
        }
        return indexes;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }
}
