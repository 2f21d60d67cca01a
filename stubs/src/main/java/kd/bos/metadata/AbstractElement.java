/*
 * Stand-in for the platform's AbstractElement: one element of a metadata (a control, an entity, a
 * field, an operation, a rule, ...). Here an element is a thin view over its map in the designer's
 * stored form ("_Type_", "Id", "Key", "Name", ...): getters and setters read and write that map, so
 * nothing is lost between map and object. wrap() picks the view class from "_Type_"; list()
 * gives a live list of child elements kept in the map under a key.
 */
package kd.bos.metadata;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListGridViewAp;

public abstract class AbstractElement {
    /** The view class of each "_Type_" of the designer's maps. */
    private static final Map<String, Supplier<? extends AbstractElement>> TYPES = new HashMap<>();

    static {
        for (String type : new String[] {"FormAp", "MobileFormAp", "MobileBillFormAp", "DynamicFormAp", "BillListAp",
            "MobileListFormAp", "ReportFormAp"}) {
            TYPES.put(type, FormAp::new);
        }
        TYPES.put("BillFormAp", BillFormAp::new);
        TYPES.put("BasedataFormAp", BillFormAp::new);
        TYPES.put("EntryAp", EntryAp::new);
        TYPES.put("CardEntryRowAp", CardEntryRowAp::new);
        TYPES.put("ListGridViewAp", ListGridViewAp::new);
        TYPES.put("CardRowPanelAp", CardRowPanelAp::new);
        for (String type : new String[] {"BillEntity", "BaseEntity", "MainEntity", "ParameterEntity"}) {
            TYPES.put(type, MainEntity::new);
        }
        TYPES.put("EntryEntity", EntryEntity::new);
    }

    protected Map<String, Object> map;
    /** The list of sibling maps this element was read from (the metadata's Items), if any. */
    private List<Map<String, Object>> owner;

    protected AbstractElement() {
        map = new LinkedHashMap<>();
        map.put("_Type_", getClass().getSimpleName());
    }

    /**
     * The view of a designer map: the class registered for its "_Type_", else by the type's name a
     * container or a control (a type ending in "Ap"), else the given default, else an entity item.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractElement> T wrap(Map<String, Object> map, Supplier<? extends AbstractElement> fallback) {
        String type = String.valueOf(map.get("_Type_"));
        Supplier<? extends AbstractElement> supplier = TYPES.get(type);
        if (supplier == null) {
            supplier = type.matches(".*(Panel|Tab|Container|Fieldset|Toolbar|Bar|AdvCon|CardEntry).*Ap") ? ContainerAp::new
                : type.endsWith("Ap") ? ControlAp::new : fallback != null ? fallback : EntityItem::new;
        }
        AbstractElement element = supplier.get();
        element.map = map;
        return (T) element;
    }

    /** The view of a designer map as the given class, whatever its "_Type_". */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractElement> T as(Map<String, Object> map, Supplier<? extends AbstractElement> view,
        List<Map<String, Object>> owner) {
        AbstractElement element = view.get();
        element.map = map;
        element.owner = owner;
        return (T) element;
    }

    /** The element's own map, as stored (used by the stand-in's serializers and DAOs). */
    public Map<String, Object> getMap() {
        return map;
    }

    public String getId() {
        return str("Id");
    }

    public void setId(String id) {
        map.put("Id", id);
    }

    public String getKey() {
        return str("Key");
    }

    public void setKey(String key) {
        map.put("Key", key);
    }

    /** The name in the current language (a LocaleString without text when the element has none). */
    public LocaleString getName() {
        return new LocaleString(text(map.get("Name")));
    }

    public void setName(LocaleString name) {
        map.put("Name", name == null ? null : name.getLocaleValue());
    }

    public String getParentId() {
        return str("ParentId");
    }

    public void setParentId(String parentId) {
        map.put("ParentId", parentId);
    }

    /** The element id used by extensions: PkId when stored, else the Id. */
    public String getPkId() {
        String pkId = str("PkId");
        return pkId == null || pkId.isEmpty() ? getId() : pkId;
    }

    /** The developer (ISV) that added this element. */
    public String getIsv() {
        return str("IsvFlag");
    }

    protected String str(String key) {
        Object value = map.get(key);
        return value == null ? null : text(value);
    }

    protected boolean bool(String key) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /** A text value: a plain string, or of a map per language the current language's. */
    public static String text(Object value) {
        if (value instanceof Map) {
            Object local = ((Map<?, ?>) value).get(Lang.get().name());
            return local == null ? null : local.toString();
        }
        return value == null ? null : value.toString();
    }

    /** The child elements kept under a key of this element's map, as a live list. */
    protected <T extends AbstractElement> List<T> list(String key, Supplier<? extends AbstractElement> fallback) {
        return new ElementList<>(map, key, fallback);
    }

    /** A nested element kept under a key of this element's map, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends AbstractElement> T child(String key, Supplier<? extends AbstractElement> fallback) {
        Object value = map.get(key);
        return value instanceof Map ? wrap((Map<String, Object>) value, fallback) : null;
    }

    /** The elements whose ParentId is this element's Id, among the maps it was read from. */
    protected <T extends AbstractElement> List<T> children(Supplier<? extends AbstractElement> fallback) {
        List<T> children = new ArrayList<>();
        if (owner != null && getId() != null) {
            for (Map<String, Object> sibling : owner) {
                if (getId().equalsIgnoreCase(String.valueOf(sibling.get("ParentId")))) {
                    T child = wrap(sibling, fallback);
                    ((AbstractElement) child).owner = owner;
                    children.add(child);
                }
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * A live list of elements over a list of maps kept in a parent map under a key: reading wraps
     * the maps, writing writes the maps (the list is put in the parent map on the first write).
     */
    public static class ElementList<T extends AbstractElement> extends AbstractList<T> {
        private final Map<String, Object> parent;
        private final String key;
        private final Supplier<? extends AbstractElement> fallback;

        public ElementList(Map<String, Object> parent, String key, Supplier<? extends AbstractElement> fallback) {
            this.parent = parent;
            this.key = key;
            this.fallback = fallback;
        }

        @SuppressWarnings("unchecked")
        private List<Map<String, Object>> maps(boolean create) {
            Object value = parent.get(key);
            if (!(value instanceof List)) {
                if (!create) {
                    return new ArrayList<>();
                }
                value = new ArrayList<>();
                parent.put(key, value);
            }
            return (List<Map<String, Object>>) value;
        }

        @Override
        public T get(int index) {
            List<Map<String, Object>> maps = maps(false);
            T element = wrap(maps.get(index), fallback);
            ((AbstractElement) element).owner = maps;
            return element;
        }

        @Override
        public int size() {
            return maps(false).size();
        }

        @Override
        public T set(int index, T element) {
            T old = get(index);
            maps(true).set(index, element.getMap());
            return old;
        }

        @Override
        public void add(int index, T element) {
            maps(true).add(index, element.getMap());
        }

        @Override
        public T remove(int index) {
            T old = get(index);
            maps(true).remove(index);
            return old;
        }
    }
}
