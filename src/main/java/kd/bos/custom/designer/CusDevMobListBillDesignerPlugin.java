/*
 * Copies the designer's "moblistmeta" map under "MobListMeta" into the first entry of the form
 * metadata's "Items" list, read from the "customdesigner" control. It returns without changes when
 * the list meta is missing or empty.
 */
package kd.bos.custom.designer;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.CustomDesigner;
import kd.bos.newdevportal.form.designer.MobListBillDesignerPlugin;

public class CusDevMobListBillDesignerPlugin extends MobListBillDesignerPlugin {
    @Override
    protected void mergeMobListMeta(CustomDesigner designer) {
        Map<String, Object> metaContent = designer.getMetaContent();
        Map<String, Object> moblistmeta = (Map<String, Object>)metaContent.get("moblistmeta");
        if (moblistmeta == null || moblistmeta.isEmpty()) {
            return;
        }

        Map<String, Object> formMeta = (Map<String, Object>)metaContent.get("formmeta");
        List<Map<String,Object>> items = (List<Map<String,Object>>)formMeta.get("Items");
        // Calling get(0) needs a non-empty Items list under "formmeta", or it throws
        // IndexOutOfBoundsException.
        Map<String, Object> mobListMetaItem = items.get(0);
        mobListMetaItem.put("MobListMeta", moblistmeta);
    }

    protected String getDesignerKey() {
        return "customdesigner";
    }
}
