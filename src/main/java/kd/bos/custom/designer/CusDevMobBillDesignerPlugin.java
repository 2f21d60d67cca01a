/*
 * Extends the mobile bill designer to read from the "customdesigner" control. When merging, it
 * copies the designer's "mobmeta" map into the first entry of the form metadata's "Items" list
 * under "MobMeta". If the mobile meta is missing or empty, it returns and leaves the form meta
 * untouched.
 */
package kd.bos.custom.designer;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.CustomDesigner;
import kd.bos.newdevportal.form.designer.MobBillDesignerPlugin;

public class CusDevMobBillDesignerPlugin extends MobBillDesignerPlugin {
@Override
    protected void mergeMobMeta(CustomDesigner designer) {
        Map<String, Object> metaContent = designer.getMetaContent();
        Map<String, Object> mobmeta = (Map<String, Object>)metaContent.get("mobmeta");
        if (mobmeta == null || mobmeta.isEmpty()) {
            return;
        }

        Map<String, Object> formMeta = (Map<String, Object>)metaContent.get("formmeta");
        List<Map<String,Object>> items = (List<Map<String,Object>>)formMeta.get("Items");
        // The first Items entry takes the mobile meta, so "formmeta" must contain a non-empty
        // Items list.
        Map<String, Object> mobMetaItem = items.get(0);
        mobMetaItem.put("MobMeta", mobmeta);
    }

    protected String getDesignerKey() {
        return "customdesigner";
    }
}
