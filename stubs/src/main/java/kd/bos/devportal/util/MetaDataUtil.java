/*
 * Stand-in for the platform's MetaDataUtil: makes the designer content of a new page and saves it.
 * createBlankModel takes {bizappid, bizunitid, name, id (the new number), modelType, parentId,
 * devType ("2": an extension, else with a parent: inherited), entityId, srcBizObjId, islayout,
 * resetTableName} and gives {id (the number until saved), formmeta, entitymeta (none for a
 * layout, which binds entityId; a layout's child is a layout)} in the one stored form: a blank
 * page has only its root control and root entity; a page with a parent starts as a copy of the
 * parent's elements, its root renamed and its path (ParentId, MasterId, InheritPath) below the
 * parent. save writes both through MetadataWriter under a new id, shared by form and entity (and
 * taken by their roots), which it puts in the content's id; it answers MetadataWriter's {success, errors}.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class MetaDataUtil {

    @SuppressWarnings("unchecked")
    public Map<String, Object> createBlankModel(Map<String, Object> map) {
        String number = (String) map.get("id");
        Object name = map.get("name");
        String nameText = name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue()
                : name == null ? null : name.toString();
        String modelType = (String) map.get("modelType");
        String parentId = (String) map.get("parentId");
        boolean hasParent = parentId != null && !parentId.trim().isEmpty();
        FormMetadata parent = hasParent ? (FormMetadata) MetadataDao.readMeta(parentId, MetaCategory.Form) : null;
        boolean layout = Boolean.TRUE.equals(map.get("islayout")) || parent != null && !parent.getId().equals(parent.getEntityId());
        String entityId = (String) map.get("entityId");
        if ((entityId == null || entityId.isEmpty()) && parent != null) {
            entityId = parent.getEntityId();
        }

        Map<String, Object> form = header(number, nameText, modelType, map, parent);
        form.put("Items", parent == null ? root(rootType(modelType, "Ap"), number, nameText)
                : renamed(copy(parent.getMap().get("Items")), number, nameText, false));
        if (map.get("srcBizObjId") != null) {
            form.put("SrcBizObjId", map.get("srcBizObjId"));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", number);
        content.put("bizappid", map.get("bizappid"));
        content.put("bizunitid", map.get("bizunitid"));
        content.put("formmeta", form);
        if (layout) {
            form.put("EntityId", entityId);
            return content;
        }
        EntityMetadata parentEntity = parent == null || entityId == null ? null
                : (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        Map<String, Object> entity = header(number, nameText, modelType, map, parentEntity);
        entity.put("Items", parentEntity == null ? root(rootType(modelType, "Entity"), number, nameText)
                : renamed(copy(parentEntity.getMap().get("Items")), number, nameText, Boolean.TRUE.equals(map.get("resetTableName"))));
        content.put("entitymeta", entity);
        return content;
    }

    /** The model's own properties: number, name, type, app, developer and, below a parent, its path. */
    private static Map<String, Object> header(String number, String name, String modelType, Map<String, Object> map,
            AbstractMetadata parent) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("Key", number);
        meta.put("Name", name);
        meta.put("ModelType", modelType);
        meta.put("Isv", AppUtils.getDeveloperInfo());
        meta.put("BizappId", map.get("bizappid"));
        if (parent != null) {
            String devType = (String) map.get("devType");
            meta.put("DevType", "2".equals(devType) ? "2" : "1");
            meta.put("ParentId", parent.getId());
            String masterId = parent.getMasterId();
            meta.put("MasterId", masterId == null || masterId.isEmpty() ? parent.getId() : masterId);
            String path = parent.getInheritPath();
            meta.put("InheritPath", path == null || path.isEmpty() ? parent.getId() : path + "," + parent.getId());
        } else {
            meta.put("DevType", "0");
        }
        return meta;
    }

    /** The root element's type: BillFormAp/BillEntity, BasedataFormAp/BaseEntity, else FormAp/MainEntity. */
    private static String rootType(String modelType, String kind) {
        String prefix = "BillFormModel".equals(modelType) ? "Bill" : "BaseFormModel".equals(modelType) ? "Base" : "";
        if ("Ap".equals(kind)) {
            return prefix.isEmpty() ? "FormAp" : "Base".equals(prefix) ? "BasedataFormAp" : "BillFormAp";
        }
        return prefix.isEmpty() ? "MainEntity" : prefix + "Entity";
    }

    private static List<Map<String, Object>> root(String type, String number, String name) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("_Type_", type);
        root.put("Id", DBServiceHelper.genStringId());
        root.put("Key", number);
        root.put("Name", name);
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(root);
        return items;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> copy(Object items) {
        return items == null ? new ArrayList<>() : (List<Map<String, Object>>) JSON.parse(JSON.toJSONString(items));
    }

    /** The copied elements with the root renamed; with resetTableName each entity gets a table of its own. */
    private static List<Map<String, Object>> renamed(List<Map<String, Object>> items, String number, String name,
            boolean resetTableName) {
        if (!items.isEmpty()) {
            items.get(0).put("Key", number);
            items.get(0).put("Name", name);
        }
        for (int i = 0; resetTableName && i < items.size(); i++) {
            if (items.get(i).containsKey("TableName")) {
                items.get(i).put("TableName", "tk_" + number + (i == 0 ? "" : "_" + items.get(i).get("Key")));
            }
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        String id = DBServiceHelper.genStringId();
        Map<String, Object> form = (Map<String, Object>) content.get("formmeta");
        Map<String, Object> entity = (Map<String, Object>) content.get("entitymeta");
        List<AbstractMetadata> metas = new ArrayList<>();
        form.put("Id", id);
        if (entity != null) {
            entity.put("Id", id);
            form.put("EntityId", id);
            metas.add(new EntityMetadata(entity));
        }
        metas.add(new FormMetadata(form));
        Map<String, Object> result = new MetadataWriter((String) form.get("ModelType")).save(metas.toArray(new AbstractMetadata[0]));
        if (!Boolean.FALSE.equals(result.get("success"))) {
            content.put("id", id);
        }
        return result;
    }
}
