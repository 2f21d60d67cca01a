/*
 * Stand-in for the platform's MetaIsvCheck: checks that what a developer (ISV) added to a form
 * carries the developer's mark. An element is added when its Id is not in the previous version;
 * the added entities and fields of the developer (IsvFlag blank or the developer) must have keys
 * starting "<isv>_" (entityKeyCheck), and their table fields (FieldName) must start "fk_<isv>_"
 * (entityCheck); the added controls must have keys starting "<isv>_" (checkControl). Each finding
 * is put under the element's Id.
 */
package kd.bos.newdevportal.form.designer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetaIsvCheck {

    /** The kind of metadata checked. */
    public enum MetaType {
        Form
    }

    /** One finding: the element (id, key) and what is wrong. */
    public static class IsvCheckResult {
        private final String id;
        private final String key;
        private final String message;

        public IsvCheckResult(String id, String key, String message) {
            this.id = id;
            this.key = key;
            this.message = message;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return id + " " + key + ": " + message;
        }
    }

    /** Whether the text starts with a digit. */
    protected static boolean startWithNumber(String text) {
        return text != null && !text.trim().isEmpty() && Character.isDigit(text.trim().charAt(0));
    }

    protected static void entityKeyCheck(String isv, MetaType type, AbstractMetadata newMeta, AbstractMetadata originMeta,
        Map<String, IsvCheckResult> results) {
        keyCheck(isv, entity(newMeta), entity(originMeta), results);
    }

    protected static void entityCheck(String isv, MetaType type, AbstractMetadata newMeta, AbstractMetadata originMeta,
        Map<String, IsvCheckResult> results) {
        for (AbstractElement item : added(entity(newMeta), entity(originMeta), isv)) {
            Object fieldName = item.getMap().get("FieldName");
            if (fieldName != null && !fieldName.toString().toLowerCase().startsWith(("fk_" + isv + "_").toLowerCase())) {
                results.put(item.getId(), new IsvCheckResult(item.getId(), item.getKey(), String.format("字段名须以“fk_%s_”开头。", isv)));
            }
        }
    }

    protected static void checkControl(String isv, MetaType type, FormMetadata newMeta, FormMetadata originMeta,
        Map<String, IsvCheckResult> results) {
        keyCheck(isv, newMeta, originMeta, results);
    }

    /** The developer's added elements whose keys do not start "<isv>_". */
    private static void keyCheck(String isv, AbstractMetadata newMeta, AbstractMetadata originMeta, Map<String, IsvCheckResult> results) {
        for (AbstractElement item : added(newMeta, originMeta, isv)) {
            if (item.getKey() == null || !item.getKey().toLowerCase().startsWith(isv.toLowerCase() + "_")) {
                results.put(item.getId(), new IsvCheckResult(item.getId(), item.getKey(), String.format("标识须以“%s_”开头。", isv)));
            }
        }
    }

    private static AbstractMetadata entity(AbstractMetadata metadata) {
        return metadata instanceof FormMetadata ? ((FormMetadata) metadata).getEntityMetadata()
            : metadata instanceof EntityMetadata ? metadata : null;
    }

    /** The developer's elements of the new metadata whose Id the origin lacks (the root left out). */
    private static List<AbstractElement> added(AbstractMetadata newMeta, AbstractMetadata originMeta, String isv) {
        List<AbstractElement> added = new java.util.ArrayList<>();
        if (newMeta == null) {
            return added;
        }
        Set<String> old = new HashSet<>();
        if (originMeta != null) {
            for (AbstractElement item : originMeta.getItems()) {
                old.add(item.getId());
            }
        }
        List<? extends AbstractElement> items = newMeta.getItems();
        for (int i = 1; i < items.size(); i++) {
            AbstractElement item = items.get(i);
            String owner = item.getIsv();
            if (!old.contains(item.getId()) && (owner == null || owner.isEmpty() || owner.equals(isv))) {
                added.add(item);
            }
        }
        return added;
    }
}
