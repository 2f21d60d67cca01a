/*
 * Stand-in for the platform's MetadataWriter: saves metadata into the design tables. Each
 * metadata's designer map goes as JSON into fdata of t_meta_formdesign (a FormMetadata) or
 * t_meta_entitydesign (an EntityMetadata), and the columns that the SQL reads are derived from it:
 * number, model type, dev type, ISV (default: this tenant's developer), app, parent, master
 * (default for an extension: its parent's master, else its parent), inherit path (default: the
 * parent's path and the parent), entity (a form's, default its own id); the name goes into the _l
 * table in the current language. The flag columns keep their values (new rows: extendable,
 * inheritable, no template, enabled) unless the map sets IsExtended, IsInherit, IsTemplate or
 * Enabled. The root element (the first item) takes the metadata's id, and the elements that hung on
 * it follow. An extension ("2") gets in fdataxml its changes to its stored parent, as the designer's
 * data XML: new elements whole, changed ones as action="edit" oid=Id with the changed properties,
 * removed ones as action="remove"; its root is matched to the parent's root (and named by that one's
 * Id), the other elements by Id. A property that the parent lacks and that holds its default (empty
 * text or list, false, an element with no property) is no change.
 */
package kd.bos.metadata.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.host.Host;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public class MetadataWriter {
    private static final String[][] FLAGS = {{"IsExtended", "fisextended", "1"}, {"IsInherit", "fisinherit", "1"},
        {"IsTemplate", "fistemplate", "0"}, {"Enabled", "fenabled", "1"}};

    public MetadataWriter(String modelType) {
    }

    /**
     * Saves each metadata; returns {success, ids} or {success: false, errors: [ErrorInfo]} when a
     * metadata has no number or its number belongs to another metadata (then nothing is saved).
     */
    public Map<String, Object> save(AbstractMetadata[] metadatas) {
        Map<String, Object> result = new LinkedHashMap<>();
        ArrayList<ErrorInfo> errors = new ArrayList<>();
        for (AbstractMetadata metadata : metadatas) {
            MetaCategory category = metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
            if (metadata.getId() == null || metadata.getId().trim().isEmpty()) {
                metadata.setId(Uuid16.create().toString());
            }
            String number = metadata.getKey();
            if (number == null || number.trim().isEmpty()) {
                errors.add(new ErrorInfo("元数据编码不能为空。"));
            } else if (!Host.query("select fid from " + category.getTable() + " where fnumber = ? and fid <> ?", number,
                metadata.getId()).isEmpty()) {
                errors.add(new ErrorInfo(String.format("编码“%s”已被其他元数据使用。", number)));
            }
        }
        if (!errors.isEmpty()) {
            result.put("success", false);
            result.put("errors", errors);
            return result;
        }
        List<String> ids = new ArrayList<>();
        for (AbstractMetadata metadata : metadatas) {
            write(metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form, metadata);
            ids.add(metadata.getId());
        }
        result.put("success", true);
        result.put("ids", ids);
        return result;
    }

    private static void write(MetaCategory category, AbstractMetadata metadata) {
        Map<String, Object> map = metadata.getMap();
        String id = metadata.getId();
        reRoot(map, id);
        Map<String, Object> old = MetadataDao.row(category, id);
        Map<String, Object> parent = MetadataDao.row(category, metadata.getParentId());
        if (metadata.getIsv() == null) {
            metadata.setIsv(ISVService.getISVInfo().getId());
        }
        if (parent != null && blank(metadata.getMasterId()) && "2".equals(metadata.getDevType())) {
            metadata.setMasterId(blank(parent.get("fmasterid")) ? metadata.getParentId() : (String) parent.get("fmasterid"));
        }
        if (parent != null && blank(metadata.getInheritPath())) {
            metadata.setInheritPath((blank(parent.get("finheritpath")) ? "" : parent.get("finheritpath") + ",") + metadata.getParentId());
        }
        if (metadata instanceof FormMetadata && blank(((FormMetadata) metadata).getEntityId())) {
            ((FormMetadata) metadata).setEntityId(id);
        }
        List<Object> values = new ArrayList<>();
        List<String> columns = new ArrayList<>(List.of("fnumber", "fmodeltype", "ftype", "fisv", "fbizappid", "fparentid",
            "fmasterid", "finheritpath"));
        values.addAll(java.util.Arrays.asList(metadata.getKey(), metadata.getModelType(), metadata.getDevType(),
            metadata.getIsv(), metadata.getBizappId(), metadata.getParentId(), metadata.getMasterId(), metadata.getInheritPath()));
        if (metadata instanceof FormMetadata) {
            columns.add("fentityid");
            values.add(((FormMetadata) metadata).getEntityId());
        }
        for (String[] flag : FLAGS) {
            Object value = map.remove(flag[0]);
            columns.add(flag[1]);
            values.add(value != null ? (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()) ? "1" : "0")
                : old != null && old.get(flag[1]) != null ? old.get(flag[1]) : flag[2]);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        columns.addAll(List.of("fversion", "fmodifydate", "fmodifierid", "fcreatedate", "fdata", "fdataxml"));
        Map<String, Object> parentMap = parent == null ? null : MetadataDao.toMap(category, parent);
        values.addAll(java.util.Arrays.asList(now.getTime(), now, RequestContext.get().getCurrUserId(),
            old != null && old.get("fcreatedate") != null ? old.get("fcreatedate") : now, JSON.toJSONString(map),
            "2".equals(metadata.getDevType()) && parentMap != null
                ? dataXml(category == MetaCategory.Form ? "FormMetadata" : "EntityMetadata", copy(map), copy(parentMap))
                : old == null ? null : old.get("fdataxml")));
        values.add(id);
        if (old == null) {
            Host.update("insert into " + category.getTable() + " (" + String.join(", ", columns) + ", fid) values ("
                + "?, ".repeat(columns.size()) + "?)", values.toArray());
        } else {
            Host.update("update " + category.getTable() + " set " + String.join(" = ?, ", columns) + " = ? where fid = ?",
                values.toArray());
        }
        String name = metadata.getName() == null ? null : metadata.getName().getLocaleValue();
        Host.update("delete from " + category.getTable() + "_l where fid = ? and flocaleid = ?", id, Lang.get().name());
        if (category == MetaCategory.Entity) {
            Host.update("insert into t_meta_entitydesign_l (fid, flocaleid, fname, fnumber) values (?, ?, ?, ?)", id,
                Lang.get().name(), name, metadata.getKey());
        } else {
            Host.update("insert into t_meta_formdesign_l (fid, flocaleid, fname) values (?, ?, ?)", id, Lang.get().name(), name);
        }
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        return JSON.parseObject(JSON.toJSONString(map), LinkedHashMap.class, Feature.OrderedField);
    }

    /** Gives the root element (the first item) the id given; the elements that hung on the root follow it. */
    @SuppressWarnings("unchecked")
    private static void reRoot(Map<String, Object> map, Object id) {
        List<Object> items = map.get("Items") instanceof List ? (List<Object>) map.get("Items") : new ArrayList<>();
        if (items.isEmpty() || !(items.get(0) instanceof Map)) {
            return;
        }
        Object rootId = ((Map<String, Object>) items.get(0)).put("Id", id);
        for (Object item : items.subList(1, items.size())) {
            if (item instanceof Map && rootId != null && rootId.equals(((Map<String, Object>) item).get("ParentId"))) {
                ((Map<String, Object>) item).put("ParentId", id);
            }
        }
    }

    /**
     * The designer data XML of an extension: its items compared with its parent's, root to root; the
     * items of a metadata nested in the root (a form's list and mobile layouts) follow as items of
     * their own.
     */
    @SuppressWarnings("unchecked")
    private static String dataXml(String root, Map<String, Object> extension, Map<String, Object> parent) {
        boolean form = "FormMetadata".equals(root);
        List<Object> parentItems = parent.get("Items") instanceof List ? (List<Object>) parent.get("Items") : new ArrayList<>();
        List<Object> items = extension.get("Items") instanceof List ? (List<Object>) extension.get("Items") : new ArrayList<>();
        StringBuilder nested = new StringBuilder();
        if (!parentItems.isEmpty() && parentItems.get(0) instanceof Map) {
            Map<String, Object> parentRoot = (Map<String, Object>) parentItems.get(0);
            reRoot(extension, parentRoot.get("Id"));
            Map<String, Object> ownRoot = !items.isEmpty() && items.get(0) instanceof Map ? (Map<String, Object>) items.get(0) : Map.of();
            for (Object key : ownRoot.keySet().toArray()) {
                Object value = ownRoot.get(key);
                if (value instanceof Map && ((Map<String, Object>) value).get("Items") instanceof List) {
                    Object old = parentRoot.remove(key);
                    ownRoot.remove(key);
                    nested.append(listXml("Items", ((Map<String, Object>) value).get("Items"),
                        old instanceof Map ? ((Map<String, Object>) old).get("Items") : null, form));
                }
            }
        }
        return "<" + root + "><Items>" + listXml("Items", items, parentItems, form) + nested + "</Items></" + root + ">";
    }

    /** The changes of a list: elements (maps with an Id) matched by Id, anything else compared whole. */
    @SuppressWarnings("unchecked")
    private static String listXml(String key, Object extension, Object parent, boolean form) {
        StringBuilder xml = new StringBuilder();
        List<Object> items = extension instanceof List ? (List<Object>) extension : new ArrayList<>();
        List<Object> olds = parent instanceof List ? (List<Object>) parent : new ArrayList<>();
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Object old : olds) {
            if (old instanceof Map && ((Map<String, Object>) old).get("Id") != null) {
                byId.put(((Map<String, Object>) old).get("Id"), (Map<String, Object>) old);
            }
        }
        for (Object item : items) {
            if (!(item instanceof Map) || ((Map<String, Object>) item).get("Id") == null) {
                xml.append(valueXml(tag(key, null, form), item, form));
                continue;
            }
            Map<String, Object> element = (Map<String, Object>) item;
            String tag = tag(key, element, form);
            Map<String, Object> old = byId.remove(element.get("Id"));
            if (old == null) {
                xml.append(valueXml(tag, element, form));
            } else {
                String changes = mapXml(element, old, form);
                if (!changes.isEmpty()) {
                    xml.append("<").append(tag).append(" action=\"edit\" oid=\"").append(escape(element.get("Id"))).append("\">")
                        .append(changes).append("</").append(tag).append(">");
                }
            }
        }
        for (Map<String, Object> removed : byId.values()) {
            xml.append("<").append(tag(key, removed, form)).append(" action=\"remove\" oid=\"").append(escape(removed.get("Id")))
                .append("\"/>");
        }
        return xml.toString();
    }

    /** The changed properties of an element (or of a nested map). */
    @SuppressWarnings("unchecked")
    private static String mapXml(Map<String, Object> extension, Map<String, Object> parent, boolean form) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, Object> entry : extension.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object old = parent.get(key);
            if ("_Type_".equals(key) || "Id".equals(key) || Objects.equals(value, old) || old == null && ("".equals(value)
                || Boolean.FALSE.equals(value) || value instanceof List && ((List<Object>) value).isEmpty()
                || value instanceof Map && ((Map<String, Object>) value).keySet().stream().allMatch("_Type_"::equals))) {
                continue;
            }
            String changes = value instanceof List ? listXml(key, value, old, form)
                : value instanceof Map && old instanceof Map ? mapXml((Map<String, Object>) value, (Map<String, Object>) old, form)
                : null;
            xml.append(changes == null ? valueXml(key, value, form) : changes.isEmpty() ? "" : "<" + key + ">" + changes + "</" + key + ">");
        }
        return xml.toString();
    }

    /** A value whole: a map as its properties (Id first), a list as its items, else its text. */
    @SuppressWarnings("unchecked")
    private static String valueXml(String tag, Object value, boolean form) {
        StringBuilder xml = new StringBuilder("<").append(tag).append(">");
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.containsKey("Id")) {
                xml.append("<Id>").append(escape(map.get("Id"))).append("</Id>");
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!"Id".equals(entry.getKey()) && !"_Type_".equals(entry.getKey()) && entry.getValue() != null) {
                    xml.append(valueXml(entry.getKey(), entry.getValue(), form));
                }
            }
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                xml.append(valueXml(tag(tag, item instanceof Map ? (Map<String, Object>) item : null, form), item, form));
            }
        } else if (value != null) {
            xml.append(escape(value));
        }
        return xml.append("</").append(tag).append(">").toString();
    }

    /** The tag of a list's item: its _Type_, else named after the list. */
    private static String tag(String listKey, Map<String, Object> element, boolean form) {
        if (element != null && element.get("_Type_") != null) {
            return element.get("_Type_").toString();
        }
        switch (listKey) {
            case "Rules":
                return form ? "FormRule" : "BizRule";
            case "ClientRules":
                return "FormRule";
            case "NetworkControl":
                return "NetCtrlOperation";
            case "RefreshFields":
                return "FieldId";
            case "Items":
                return "Item";
            default:
                return listKey.endsWith("s") ? listKey.substring(0, listKey.length() - 1) : listKey + "Item";
        }
    }

    private static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
