/*
 * Extends BillListCDWDesignerPlugin, sending property clicks through callSupperClick, keeping the
 * parent's pre-edit handling and working on the designer control keyed "customdesigner".
 */
package kd.bos.custom.designer;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.newdevportal.form.designer.BillListCDWDesignerPlugin;

public class CusDevBillListCDWDesignerPlugin extends BillListCDWDesignerPlugin {


    public void click(PropertyEvent e) {
        callSupperClick(e);
    }

    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        super.beforeShowPropertyEdit(e, showParameter);
    }


    /**
     * When "listmeta" is non-empty, it is attached as "ListMeta" on the first entry of formmeta's
     * Items. This requires "formmeta" to hold at least one item.
     */
    protected void mergeListMeta(CustomDesigner designer) {

        Map<String, Object> metaContent = designer.getMetaContent();

        Map<String, Object> listMeta = (Map<String, Object>) metaContent.get("listmeta");

        if (listMeta == null || listMeta.isEmpty()) {
            return;
        }

        Map<String, Object> formMeta = (Map<String, Object>) metaContent.get("formmeta");

        List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");

        items.get(0).put("ListMeta", listMeta);
    }

    protected String getDesignerKey() {
        return "customdesigner";
    }


}
