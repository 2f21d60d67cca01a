/*
 * Stand-in for the platform's AbstractMetadata: a form's or an entity's metadata. Here it is a
 * thin view over the designer's map, the one stored form of metadata (JSON in the data column of
 * t_meta_formdesign / t_meta_entitydesign): Id, Key, Name, ModelType, Isv, DevType ("2": an
 * extension), ParentId, MasterId, BizappId, EntityId, InheritPath, ExtElements and the element
 * maps under "Items". Getters and setters read and write that map.
 */
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.extensible.ExtElement;

public abstract class AbstractMetadata {
    protected Map<String, Object> map;

    protected AbstractMetadata(Map<String, Object> map) {
        this.map = map == null ? new LinkedHashMap<>() : map;
    }

    /** The designer map this metadata views (used by the stand-in's serializers and DAOs). */
    public Map<String, Object> getMap() {
        return map;
    }

    /** The elements of this metadata, each a view over its map in "Items". */
    public abstract List<? extends AbstractElement> getItems();

    protected String str(String key) {
        return AbstractElement.text(map.get(key));
    }

    public String getId() {
        return str("Id");
    }

    public void setId(String id) {
        map.put("Id", id);
    }

    /** The number (Key; a map that has only "Number" gives that). */
    public String getKey() {
        String key = str("Key");
        return key == null ? str("Number") : key;
    }

    public void setKey(String key) {
        map.put("Key", key);
    }

    /** The name in the current language (a LocaleString without text when it has none). */
    public LocaleString getName() {
        return new LocaleString(str("Name"));
    }

    public void setName(LocaleString name) {
        map.put("Name", name == null ? null : name.getLocaleValue());
    }

    public String getModelType() {
        return str("ModelType");
    }

    public String getIsv() {
        return str("Isv");
    }

    public void setIsv(String isv) {
        map.put("Isv", isv);
    }

    /** "0" or blank: an original model, "1": inherited, "2": an extension. */
    public String getDevType() {
        String devType = str("DevType");
        return devType == null ? "0" : devType;
    }

    public void setDevType(String devType) {
        map.put("DevType", devType);
    }

    public String getParentId() {
        return str("ParentId");
    }

    public void setParentId(String parentId) {
        map.put("ParentId", parentId);
    }

    public String getMasterId() {
        return str("MasterId");
    }

    public void setMasterId(String masterId) {
        map.put("MasterId", masterId);
    }

    public String getBizappId() {
        return str("BizappId");
    }

    public void setBizappId(String bizappId) {
        map.put("BizappId", bizappId);
    }

    /** The number of the metadata's app, read from the app table. */
    public String getBizappNumber() {
        return AppMetadataCache.getAppNumberById(getBizappId());
    }

    public String getInheritPath() {
        return str("InheritPath");
    }

    public void setInheritPath(String inheritPath) {
        map.put("InheritPath", inheritPath);
    }

    /** Whether extensions of this metadata are held to the global extension limits. */
    public boolean isEnableGlobalExtLimits() {
        Object value = map.get("EnableGlobalExtLimits");
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /** The extension locks this metadata declares (kept under "ExtElements"). */
    public List<ExtElement> getExtElements() {
        return ExtElement.list(map);
    }

    public void setExtElements(List<ExtElement> extElements) {
        ExtElement.put(map, extElements);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
