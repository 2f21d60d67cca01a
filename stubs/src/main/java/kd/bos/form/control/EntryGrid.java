/*
 * Stand-in for the platform's EntryGrid: shows the rows of the model's entry of the same key. When
 * it binds, each cell goes to the package data listeners, then the bind listeners may add to the
 * data sent, which the host prints; row clicks and link clicks go to their listeners. The items of
 * its operation columns are shown or hidden per row (printed); the rows that the plugins locked
 * refuse the host's edits.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final Set<Integer> locked = new HashSet<>();

    public String getEntryKey() {
        return getKey();
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                locked.add(row);
            } else {
                locked.remove(row);
            }
        }
        print(getKey() + " rows " + Arrays.toString(rows) + " locked " + lock);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        print(getKey() + " row " + row + " properties " + JSON.toJSONString(properties));
    }

    public void showOperateItems(String colKey, int row, List<String> itemKeys) {
        print(getKey() + " row " + row + " " + colKey + " show " + String.join(",", itemKeys));
    }

    public void hideOperateItems(String colKey, int row, List<String> itemKeys) {
        print(getKey() + " row " + row + " " + colKey + " hide " + String.join(",", itemKeys));
    }

    /** Host side: whether the plugins locked this row. */
    public boolean locked(int row) {
        return locked.contains(row);
    }

    /** Host side: sends the entry's rows, with what the listeners add, and prints them. */
    public void bindData() {
        DynamicObjectCollection entry = getView().getModel().getEntryEntity(getKey());
        List<Map<String, Object>> rows = new ArrayList<>();
        List<RowDataEntity> rowEntities = new ArrayList<>();
        for (DynamicObject row : entry) {
            Map<String, Object> values = new LinkedHashMap<>();
            row.getValues().forEach((name, value) -> {
                if (value != null) {
                    PackageDataEvent packaging = new PackageDataEvent(this, row, name, value instanceof LocaleString
                            ? ((LocaleString) value).getLocaleValue() : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    for (PackageDataListener listener : new ArrayList<>(packageListeners)) {
                        listener.packageData(packaging);
                    }
                    values.put(name, packaging.getFormatValue());
                }
            });
            rowEntities.add(new RowDataEntity(row));
            rows.add(values);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", rows);
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, data, rowEntities);
        for (EntryGridBindDataListener listener : new ArrayList<>(bindListeners)) {
            listener.entryGridBindData(event);
        }
        print("bind " + getKey() + " " + JSON.toJSONString(data));
    }

    /** Host side: a row was clicked (or double-clicked): it becomes the focused row, then the listeners hear of it. */
    public void fireRowClick(int row, boolean twice) {
        checkRow(row);
        model().select(getKey(), new int[] {row}, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            if (twice) {
                listener.entryRowDoubleClick(new RowClickEvent(this, row));
            } else {
                listener.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }

    /** Host side: the link of a field in a row was clicked. */
    public void fireHyperLink(String fieldName, int row) {
        checkRow(row);
        model().select(getKey(), new int[] {row}, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    private void checkRow(int row) {
        if (row < 0 || row >= getView().getModel().getEntryRowCount(getKey())) {
            throw new IllegalArgumentException(getKey() + " has no row " + row);
        }
    }
}
