/*
 * The host's data model of one page, in place of the platform's: the header fields and entry rows
 * that the form definition names (a field is "key": "Type", or "key": {"type": ..., "entity": ...}
 * for a basedata field, "default": ... for a value it starts with). Types that shape values: Text (a
 * text in the current language), Integer, CheckBox, MultiLangText (a LocaleString),
 * BasedataEdit (the referenced row, set by its key or else its number; "f7" names the form of its
 * picker, else bos_listf7) and MulBasedataEdit (rows whose fbasedataid is the referenced row);
 * ComboEdit and the basedata types also give the page their editor control. A changed value is
 * printed and fires the plugins' propertyChanged (not between beginInit and endInit); row edits
 * are printed and fire the row events. An entry field "id" of type Integer holds the row's id,
 * given when the row is made. A record's entry rows are loaded with it (see Orm.entryRows). It also
 * keeps each entry grid's focused and selected rows.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HostModel implements IDataModel {
    /** The property of a multi-basedata value's rows that holds the referenced row. */
    private static final String BASEDATA_ID = "fbasedataid";

    /** A field of the definition: its type, its entry (null for a header field), its basedata entity. */
    private static final class Field {
        final String key;
        final String type;
        final String entry;
        final String entity;
        final String f7;
        final Object initial;

        Field(String key, Object spec, String entry) {
            JSONObject map = spec instanceof JSONObject ? (JSONObject) spec : null;
            this.key = key;
            this.type = map == null ? String.valueOf(spec) : map.getString("type");
            this.entry = entry;
            this.entity = map == null ? null : map.getString("entity");
            this.f7 = map == null ? null : map.getString("f7");
            this.initial = map == null ? null : map.get("default");
        }

        boolean is(String... types) {
            return Arrays.stream(types).anyMatch(t -> t.equalsIgnoreCase(type));
        }
    }

    private final FormView view;
    private final Map<String, Field> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, EntryType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final MainEntityType type;
    private final Map<String, Integer> current = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Integer> focus = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, int[]> selected = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DynamicObject data;
    private boolean loaded;
    private boolean changed;
    private int init;
    private long rowIds;

    public HostModel(FormView view, JSONObject definition) {
        this.view = view;
        String entity = definition.getString("entity");
        this.type = new MainEntityType(entity == null ? view.getFormShowParameter().getFormId() : entity);
        JSONObject header = definition.getJSONObject("fields") == null ? new JSONObject() : definition.getJSONObject("fields");
        header.forEach((key, spec) -> field(type, new Field(key, spec, null)));
        JSONObject entryDefs = definition.getJSONObject("entries") == null ? new JSONObject() : definition.getJSONObject("entries");
        entryDefs.forEach((entryKey, spec) -> {
            EntryType entryType = new EntryType(entryKey);
            ((JSONObject) spec).forEach((key, fieldSpec) -> field(entryType, new Field(key, fieldSpec, entryKey)));
            entries.put(entryKey, entryType);
            type.getAllEntities().put(entryKey, entryType);
            type.addProperty(new DynamicProperty(entryKey));
        });
        this.data = newData();
    }

    private void field(DynamicObjectType owner, Field field) {
        fields.put(field.key, field);
        owner.addProperty(field.is("BasedataEdit") ? new BasedataProp(field.key, new BasedataEntityType(field.entity))
                : new DynamicProperty(field.key));
    }

    /** Host side: the basedata entity of a basedata field, or null. */
    public String entityOf(String key) {
        Field field = fields.get(key);
        return field == null ? null : field.entity;
    }

    /** Host side: the form that the basedata field's picker opens, or null for the platform's list. */
    public String f7Of(String key) {
        Field field = fields.get(key);
        return field == null ? null : field.f7;
    }

    /** Host side: whether the field holds several basedata rows. */
    public boolean isMulti(String key) {
        Field field = fields.get(key);
        return field != null && field.is("MulBasedataEdit");
    }

    /** Host side: the controls that the fields' editors are (ComboEdit, BasedataEdit, ...), by key. */
    public Map<String, String> editors() {
        Map<String, String> editors = new LinkedHashMap<>();
        fields.values().forEach(field -> editors.put(field.key, field.is("MulBasedataEdit") ? "BasedataEdit" : field.type));
        return editors;
    }

    private DynamicObject newData() {
        DynamicObject entity = new DynamicObject(type);
        fields.values().stream().filter(field -> field.entry == null).forEach(field -> entity.set(field.key, initial(field)));
        entries.forEach((key, entryType) -> entity.set(key, new DynamicObjectCollection(entryType)));
        current.clear();
        focus.clear();
        selected.clear();
        return entity;
    }

    private Object initial(Field field) {
        if (field.entry != null && "id".equalsIgnoreCase(field.key) && field.is("Integer")) {
            return ++rowIds;
        }
        if (field.initial == null && field.is("CheckBox")) {
            return Boolean.FALSE;
        }
        return field.is("MulBasedataEdit") ? collection(field) : field.initial;
    }

    private DynamicObjectCollection collection(Field field) {
        DynamicObjectType valueType = new DynamicObjectType(field.key);
        valueType.addProperty(new BasedataProp(BASEDATA_ID, new BasedataEntityType(field.entity)));
        return new DynamicObjectCollection(valueType);
    }

    @Override
    public void createNewData() {
        data = newData();
        loaded = true;
        changed = false;
        view.fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    /** Host side: loads the row of the definition's entity with this primary key, and its entries' rows; afterLoadData follows. */
    public void loadData(Object pk) {
        data = newData();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (row == null) {
            throw new IllegalArgumentException("no " + type.getName() + " " + pk);
        }
        row.getValues().forEach(data::set);
        entries.keySet().forEach(entryKey -> Orm.entryRows(type.getName(), entryKey, pk).forEach(stored -> {
            DynamicObject entryRow = newRow(entryKey);
            stored.getValues().forEach(entryRow::set);
            getEntryEntity(entryKey).add(entryRow);
        }));
        loaded = true;
        changed = false;
        view.fire(plugin -> plugin.afterLoadData(new EventObject(this)));
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        Field field = fields.get(key);
        DynamicObjectType owner = field == null || field.entry == null ? type : entries.get(field.entry);
        return owner.getProperties().get(key);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.changed = dataChanged;
    }

    /** The platform keeps the model in its cache between requests; this host keeps it in memory. */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getValue(String key) {
        Field field = fields.get(key);
        return field == null || field.entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(field.entry));
    }

    /** A field of an entry row (null for a row the entry lacks), or a header field. */
    @Override
    public Object getValue(String key, int row) {
        Field field = fields.get(key);
        if (field == null || field.entry == null) {
            return data.get(key);
        }
        return row < 0 || row >= getEntryRowCount(field.entry) ? null : getEntryRowEntity(field.entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Field field = fields.get(key);
        setValue(key, value, field == null || field.entry == null ? -1 : currentRow(field));
    }

    /** Sets a field of an entry row, or a header field (whose row is ignored). */
    @Override
    public void setValue(String key, Object value, int row) {
        Field field = fields.get(key);
        if (field == null || field.entry == null) {
            set(data, field, key, value, -1);
        } else {
            set(getEntryRowEntity(field.entry, row), field, key, value, row);
        }
    }

    private int currentRow(Field field) {
        int row = getEntryCurrentRowIndex(field.entry);
        if (row < 0) {
            throw new IllegalStateException("the entry " + field.entry + " has no row for " + field.key);
        }
        return row;
    }

    @Override
    public void setItemValueByID(String key, String ids, int row) {
        setValue(key, isMulti(key) ? ids.split(",") : ids, row);
    }

    private void set(DynamicObject target, Field field, String key, Object value, int row) {
        Object old = target.get(key);
        Object converted = convert(field, value);
        if (same(old, converted)) {
            return;
        }
        target.set(key, converted);
        view.print("set " + (row < 0 ? "" : field.entry + "[" + row + "].") + key + " = " + shown(converted));
        if (init > 0) {
            return;
        }
        changed = true;
        IDataEntityProperty property = getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property != null ? property : new DynamicProperty(key),
                new ChangeData[] {new ChangeData(row, target, converted)});
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    /** A value as the field holds it: texts made into the field's type, basedata keys into their rows. */
    private Object convert(Field field, Object value) {
        if (field == null || value == null) {
            return value;
        }
        if (field.is("BasedataEdit")) {
            if (value instanceof DynamicObject || "".equals(value)) {
                return "".equals(value) ? null : value;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(value, field.entity);
            return row != null || Orm.column(field.entity, "number") == null ? row
                    : BusinessDataServiceHelper.loadSingleFromCache(field.entity, new QFilter[] {new QFilter("number", "=", value)});
        }
        if (field.is("MulBasedataEdit")) {
            DynamicObjectCollection values = collection(field);
            Collection<?> pks = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value
                    : value instanceof String ? Arrays.asList(((String) value).split(",")) : List.of(value);
            for (Object pk : pks) {
                DynamicObject referenced = pk instanceof DynamicObject ? (DynamicObject) pk
                        : BusinessDataServiceHelper.loadSingle(pk, field.entity);
                if (referenced != null) {
                    DynamicObject item = new DynamicObject(values.getDynamicObjectType());
                    item.set(BASEDATA_ID, referenced);
                    item.set(BASEDATA_ID + "_id", referenced.getPkValue());
                    values.add(item);
                }
            }
            return values;
        }
        if (field.is("Text") && value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        if (field.is("MultiLangText")) {
            return new LocaleString(text);
        }
        if (field.is("CheckBox")) {
            return Boolean.valueOf(text.trim());
        }
        if (field.is("Integer")) {
            return text.trim().isEmpty() ? null : Integer.valueOf(text.trim());
        }
        return value;
    }

    private static boolean same(Object old, Object value) {
        return Objects.equals(shown(old), shown(value)) && (old == null) == (value == null)
                && (old == null || old.getClass() == value.getClass());
    }

    /** How a value prints: a row by its primary key, a text by its current language's value. */
    public static Object shown(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            Object inner = ((DynamicObject) value).get(BASEDATA_ID);
            return pk == null && inner instanceof DynamicObject ? ((DynamicObject) inner).getPkValue() : pk;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> shown = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> shown.add(shown(row)));
            return shown;
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(entries.get(entryKey));
        fields.values().stream().filter(field -> entryKey.equalsIgnoreCase(field.entry))
                .forEach(field -> row.set(field.key, initial(field)));
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey));
        int row = rows.size() - 1;
        current.put(entryKey, row);
        rowsChanged("row " + entryKey + " + " + row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            rows.add(newRow(entryKey));
        }
        rowsChanged("row " + entryKey + " + " + Arrays.toString(indexes));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        current.remove(entryKey);
        select(entryKey, new int[0], -1);
        rowsChanged("row " + entryKey + " cleared");
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).filter(row -> row >= 0 && row < entry.size()).sorted().distinct().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        int next = sorted.length == 0 ? focusRow(entryKey) : Math.min(sorted[0], entry.size() - 1);
        current.put(entryKey, next);
        select(entryKey, next < 0 ? new int[0] : new int[] {next}, next);
        rowsChanged("row " + entryKey + " - " + Arrays.toString(sorted));
        fireRowEvent(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs()));
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    /** Moves each row one place up (-1) or down (1) where there is room; the selection follows. Nothing to move, no event. */
    private void move(String entryKey, int[] rows, int by) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] order = Arrays.stream(rows).sorted().toArray();
        if (by > 0) {
            for (int i = 0; i < order.length / 2; i++) {
                int swap = order[i];
                order[i] = order[order.length - 1 - i];
                order[order.length - 1 - i] = swap;
            }
        }
        List<Integer> steps = new ArrayList<>();
        List<Integer> moved = new ArrayList<>();
        for (int row : order) {
            int to = row + by;
            if (row < 0 || row >= entry.size() || to < 0 || to >= entry.size()) {
                continue;
            }
            entry.add(to, entry.remove(row));
            steps.add(1);
            moved.add(row);
        }
        int[] from = moved.stream().mapToInt(Integer::intValue).toArray();
        int[] now = moved.stream().mapToInt(row -> row + by).toArray();
        if (from.length == 0) {
            return;
        }
        select(entryKey, now, now[0]);
        rowsChanged("row " + entryKey + (by < 0 ? " up " : " down ") + Arrays.toString(from));
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(from, steps, entry.size());
        fireRowEvent(plugin -> {
            if (by < 0) {
                plugin.afterMoveEntryUp(args);
            } else {
                plugin.afterMoveEntryDown(args);
            }
        });
    }

    private void rowsChanged(String line) {
        view.print(line);
        if (init == 0) {
            changed = true;
        }
    }

    private void fireRowEvent(Consumer<AbstractFormPlugin> event) {
        if (init == 0) {
            view.fire(event);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = current.get(entryKey);
        int size = getEntryRowCount(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size == 0 ? -1 : 0;
    }

    /** Host side: the entry grid's focused row, -1 for none. */
    public int focusRow(String entryKey) {
        Integer row = focus.get(entryKey);
        return row == null || row >= getEntryRowCount(entryKey) ? -1 : row;
    }

    /** Host side: the entry grid's selected rows. */
    public int[] selectedRows(String entryKey) {
        int[] rows = selected.get(entryKey);
        int size = getEntryRowCount(entryKey);
        return rows == null ? new int[0] : Arrays.stream(rows).filter(row -> row >= 0 && row < size).toArray();
    }

    /** Host side: selects rows of the entry grid and focuses one, which becomes the entry's current row. */
    public void select(String entryKey, int[] rows, int focusRow) {
        selected.put(entryKey, rows);
        focus.put(entryKey, focusRow);
        if (focusRow >= 0) {
            current.put(entryKey, focusRow);
        }
    }
}
