/*
 * Stand-in for the platform's EntryGrid: shows the rows of the model's entry of the same key. When
 * it binds, its listeners may add to the data sent, which the host prints.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        print(getKey() + " row " + row + " properties " + JSON.toJSONString(properties));
    }

    /** Host side: sends the entry's rows, with what the listeners add, and prints them. */
    public void bindData() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            Map<String, Object> values = new LinkedHashMap<>();
            row.getValues().forEach((name, value) -> {
                if (value != null) {
                    values.put(name, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue()
                            : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            });
            rows.add(values);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", rows);
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, data);
        for (EntryGridBindDataListener listener : new ArrayList<>(bindListeners)) {
            listener.entryGridBindData(event);
        }
        print("bind " + getKey() + " " + JSON.toJSONString(data));
    }
}
