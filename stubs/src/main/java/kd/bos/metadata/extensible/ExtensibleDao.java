/*
 * Stand-in for the platform's ExtensibleDao: the extension locks of a metadata's elements. A
 * metadata declares locks in its "ExtElements" ({Type, Items: [{Id, Props: [{Number,
 * LockType}]}]}, an empty Number locking the element as a whole); an extension is held to the
 * locks of its own map first, then of its stored parents up the ParentId chain. The root element
 * is matched under the ids of every metadata of the chain (metadata id, root Id, root PkId), so a
 * lock on the root may be asked for by any of them (the extension's, its parent's, its master's). A lock
 * does not hold for the developer of the original (oriIsv equal to the metadata's ISV). Nothing
 * declared: defaults.
 */
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;

public class ExtensibleDao {

    public static ExtLockTypeEnum getExtLockType(AbstractMetadata metadata, String type, String modelType, String elementId,
        String propName) {
        return getExtLockType(metadata, type, modelType, elementId, propName, null);
    }

    public static ExtLockTypeEnum getExtLockType(AbstractMetadata metadata, String type, String modelType, String elementId,
        String propName, String oriIsv) {
        if (metadata == null || oriIsv != null && !oriIsv.isEmpty() && oriIsv.equals(metadata.getIsv())) {
            return ExtLockTypeEnum.defaults;
        }
        List<AbstractMetadata> chain = chain(metadata);
        Set<String> roots = new HashSet<>();
        for (AbstractMetadata meta : chain) {
            roots.addAll(rootIds(meta));
        }
        Set<String> ids = roots.contains(elementId) ? roots : Collections.singleton(elementId);
        for (AbstractMetadata meta : chain) {
            ExtLockTypeEnum lock = find(meta, type, ids, propName);
            if (lock != null) {
                return lock;
            }
        }
        return ExtLockTypeEnum.defaults;
    }

    /** The lock of an operation's property, else of that property for its operation type. */
    public static ExtLockTypeEnum getOperationExtLockType(AbstractMetadata metadata, String type, String modelType, String opId,
        String opType, String propName) {
        ExtLockTypeEnum lock = getExtLockType(metadata, type, modelType, opId, propName);
        return lock == ExtLockTypeEnum.defaults && opType != null ? getExtLockType(metadata, type, modelType, opType, propName) : lock;
    }

    /** The lock of an other setting (an item of that Id, or a property of that Number). */
    public static ExtLockTypeEnum getExtOtherConfigLockType(AbstractMetadata metadata, String type, String modelType, String configKey) {
        for (AbstractMetadata meta : chain(metadata)) {
            for (ExtElement element : meta.getExtElements()) {
                if (!type.equalsIgnoreCase(element.getType())) {
                    continue;
                }
                for (Item item : element.getItems()) {
                    for (Prop prop : item.getProps()) {
                        if (configKey.equals(item.getId()) || configKey.equals(prop.getNumber())) {
                            return prop.getLockType();
                        }
                    }
                }
            }
        }
        return ExtLockTypeEnum.defaults;
    }

    /**
     * The ids that the parent's (base) copy of an operation holds in a property (the Ids of a list's
     * items, or the value itself), cached in the page cache; empty when the entity has no parent.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getBaseOperationPropIds(IPageCache pageCache, String entityId, String opId, String propName) {
        String cacheKey = "baseOperationProp_" + entityId + "_" + opId + "_" + propName;
        String cached = pageCache == null ? null : pageCache.get(cacheKey);
        if (cached != null) {
            return new LinkedHashSet<>(JSON.parseArray(cached, String.class));
        }
        Set<String> ids = new LinkedHashSet<>();
        AbstractMetadata metadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
        AbstractMetadata base = metadata == null ? null : getBaseMetadata(metadata.getParentId(), MetaCategory.Entity);
        MainEntity root = base instanceof EntityMetadata ? ((EntityMetadata) base).getRootEntity() : null;
        if (root != null) {
            for (Operation operation : root.getOperations()) {
                if (operation.getId() != null && operation.getId().equals(opId)) {
                    Object value = operation.getMap().get(propName);
                    if (value instanceof List) {
                        for (Object item : (List<Object>) value) {
                            ids.add(item instanceof Map ? String.valueOf(((Map<String, Object>) item).get("Id")) : String.valueOf(item));
                        }
                    } else if (value instanceof Map) {
                        ids.add(String.valueOf(((Map<String, Object>) value).get("ItemId")));
                    } else if (value != null && !value.toString().isEmpty()) {
                        ids.add(value.toString());
                    }
                }
            }
        }
        if (pageCache != null) {
            pageCache.put(cacheKey, JSON.toJSONString(ids));
        }
        return ids;
    }

    /** The metadata an extension is based on (its parent), or null. */
    public static AbstractMetadata getBaseMetadata(String id, MetaCategory category) {
        return MetadataDao.readMeta(id, category);
    }

    /** The metadata and its stored parents, nearest first. */
    private static List<AbstractMetadata> chain(AbstractMetadata metadata) {
        List<AbstractMetadata> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        MetaCategory category = metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
        for (AbstractMetadata meta = metadata; meta != null && seen.add(String.valueOf(meta.getId()));
            meta = meta.getParentId() == null || meta.getParentId().isEmpty() ? null : MetadataDao.readMeta(meta.getParentId(), category)) {
            chain.add(meta);
        }
        return chain;
    }

    /** The ids of a metadata's root: its own id and its first item's Id and PkId. */
    private static Set<String> rootIds(AbstractMetadata metadata) {
        Set<String> ids = new HashSet<>();
        ids.add(metadata.getId());
        List<? extends AbstractElement> items = metadata.getItems();
        if (!items.isEmpty()) {
            ids.add(items.get(0).getId());
            ids.add(items.get(0).getPkId());
        }
        ids.remove(null);
        return ids;
    }

    private static ExtLockTypeEnum find(AbstractMetadata metadata, String type, Set<String> ids, String propName) {
        String number = propName == null ? "" : propName;
        for (ExtElement element : metadata.getExtElements()) {
            if (!type.equalsIgnoreCase(element.getType())) {
                continue;
            }
            for (Item item : element.getItems()) {
                if (!ids.contains(item.getId())) {
                    continue;
                }
                for (Prop prop : item.getProps()) {
                    if (number.equalsIgnoreCase(prop.getNumber() == null ? "" : prop.getNumber())) {
                        return prop.getLockType();
                    }
                }
            }
        }
        return null;
    }
}
