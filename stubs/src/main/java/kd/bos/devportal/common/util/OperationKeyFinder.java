/*
 * Stand-in for the platform's OperationKeyFinder: where the layouts of a form's entity (the form
 * and every other form bound to the same entity) use an operation: the controls whose OperationKey
 * is the key (ignoring case), as "name(key)" per layout "name(number)"; layouts that use it not
 * are left out.
 */
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class OperationKeyFinder {

    public static Map<String, List<String>> findOperationsByKey(FormMetadata formMetadata, String opKey) {
        List<FormMetadata> layouts = new ArrayList<>();
        layouts.add(formMetadata);
        for (Map<String, Object> row : Host.query("select fid from t_meta_formdesign where fentityid = ? and fid <> ?",
                formMetadata.getEntityId(), formMetadata.getId())) {
            layouts.add((FormMetadata) MetadataDao.readMeta((String) row.get("fid"), MetaCategory.Form));
        }
        Map<String, List<String>> uses = new LinkedHashMap<>();
        for (FormMetadata layout : layouts) {
            List<String> controls = new ArrayList<>();
            for (ControlAp<?> control : layout.getItems()) {
                Object key = control.getMap().get("OperationKey");
                if (key != null && key.toString().equalsIgnoreCase(opKey)) {
                    controls.add(control.getName() + "(" + control.getKey() + ")");
                }
            }
            if (!controls.isEmpty()) {
                uses.put(layout.getName() + "(" + layout.getKey() + ")", controls);
            }
        }
        return uses;
    }
}
