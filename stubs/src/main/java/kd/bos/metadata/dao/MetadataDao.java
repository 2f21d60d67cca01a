/*
 * Stand-in for the platform's MetadataDao: reads metadata from the design tables. Each row of
 * t_meta_formdesign / t_meta_entitydesign holds the designer's map as JSON in fdata (the one stored
 * form of metadata); its columns (fnumber, fmodeltype, ftype, fisv, ...) are what the SQL reads and
 * win over the map for the values they hold, and the name comes from the _l table in the current
 * language. A row without fdata reads as a metadata of its columns with no items. An extension
 * ("2") is read from its parent and its own elements: an element that both hold keeps each property
 * of the parent's that the extension's lacks (root matched to root, others by Id, nested too).
 * Rebuilding runtime metadata lies beyond this host: it is printed.
 */
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Host;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** Map keys and the columns that hold them. */
    private static final String[][] COLUMNS = {{"Key", "fnumber"}, {"ModelType", "fmodeltype"}, {"DevType", "ftype"},
        {"Isv", "fisv"}, {"BizappId", "fbizappid"}, {"ParentId", "fparentid"}, {"MasterId", "fmasterid"},
        {"InheritPath", "finheritpath"}, {"EntityId", "fentityid"}};

    /** The design row of a metadata id (lower-case column names), or null. */
    static Map<String, Object> row(MetaCategory category, String id) {
        if (id == null) {
            return null;
        }
        List<Map<String, Object>> rows = Host.query("select * from " + category.getTable() + " where fid = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The designer map of a design row: its fdata (an extension's laid over its parent's) with the row's columns and name. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(MetaCategory category, Map<String, Object> row) {
        Object data = row.get("fdata");
        Map<String, Object> map = data == null || data.toString().trim().isEmpty() ? new LinkedHashMap<>()
            : JSON.parseObject(data.toString(), LinkedHashMap.class, Feature.OrderedField);
        Map<String, Object> parent = "2".equals(String.valueOf(row.get("ftype")).trim())
            ? row(category, (String) row.get("fparentid")) : null;
        if (parent != null && map.get("Items") instanceof List) {
            List<Object> items = (List<Object>) map.get("Items");
            Object parentItems = toMap(category, parent).get("Items");
            if (!items.isEmpty() && parentItems instanceof List && !((List<Object>) parentItems).isEmpty()) {
                inherit(items.get(0), ((List<Object>) parentItems).get(0));
                inherit(items.subList(1, items.size()), parentItems);
            }
        }
        map.put("Id", row.get("fid"));
        for (String[] column : COLUMNS) {
            if (row.containsKey(column[1]) && row.get(column[1]) != null) {
                map.put(column[0], row.get(column[1]).toString().trim());
            }
        }
        List<Map<String, Object>> names = Host.query("select fname from " + category.getTable() + "_l where fid = ? and flocaleid = ?",
            row.get("fid"), Lang.get().name());
        if (!names.isEmpty() && names.get(0).get("fname") != null) {
            map.put("Name", names.get(0).get("fname"));
        }
        return map;
    }

    /**
     * Lays the parent's value under the extension's: elements (maps with an Id) of two lists are
     * matched by Id, two maps key by key; a key that only the parent holds is added.
     */
    @SuppressWarnings("unchecked")
    private static void inherit(Object extension, Object parent) {
        if (extension instanceof Map && parent instanceof Map) {
            Map<String, Object> own = (Map<String, Object>) extension;
            ((Map<String, Object>) parent).forEach((key, value) -> {
                if (own.containsKey(key)) {
                    inherit(own.get(key), value);
                } else if (!"Id".equals(key) && !"ParentId".equals(key)) {
                    own.put(key, value);
                }
            });
        } else if (extension instanceof List && parent instanceof List) {
            for (Object item : (List<Object>) extension) {
                for (Object old : (List<Object>) parent) {
                    if (item instanceof Map && old instanceof Map && ((Map<String, Object>) item).get("Id") != null
                        && ((Map<String, Object>) item).get("Id").equals(((Map<String, Object>) old).get("Id"))) {
                        inherit(item, old);
                    }
                }
            }
        }
    }

    /** The metadata of an id: a FormMetadata or an EntityMetadata by category, or null. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> row = row(category, id);
        if (row == null) {
            return null;
        }
        Map<String, Object> map = toMap(category, row);
        return category == MetaCategory.Form ? new FormMetadata(map) : new EntityMetadata(map);
    }

    /** The runtime metadata of an id: as read for the designer. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        List<Map<String, Object>> rows = Host.query("select fid from " + category.getTable() + " where fnumber = ?", number);
        return rows.isEmpty() ? null : (String) rows.get(0).get("fid");
    }

    /** The number of a form or, when no form has that id, of an entity. */
    public static String getNumberById(String id) {
        for (MetaCategory category : MetaCategory.values()) {
            Map<String, Object> row = row(category, id);
            if (row != null) {
                return (String) row.get("fnumber");
            }
        }
        return null;
    }

    /** The app of a form (its fbizappid). */
    public static String getAppIdByFormId(String formId) {
        Map<String, Object> row = row(MetaCategory.Form, formId);
        return row == null ? null : (String) row.get("fbizappid");
    }

    /**
     * The design-time rows of a page: "formmeta" and "entitymeta" (each present when that table has
     * the id), each with its DataXml (the extension's changes, column fdataxml); null when neither
     * exists.
     */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (MetaCategory category : MetaCategory.values()) {
            Map<String, Object> row = row(category, id);
            if (row != null) {
                Map<String, Object> design = new LinkedHashMap<>();
                design.put("DataXml", row.get("fdataxml") == null ? null : row.get("fdataxml").toString());
                result.put(category == MetaCategory.Form ? "formmeta" : "entitymeta", design);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** Rebuilding the runtime metadata is the platform's: printed. */
    public static void rebuildRuntimeMetaById(String id) {
        Host.print("metadata", "rebuild runtime metadata of " + id + " (" + getNumberById(id) + ")");
    }
}
