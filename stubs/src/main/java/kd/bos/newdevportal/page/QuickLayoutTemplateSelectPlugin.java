/*
 * Stand-in for the platform's QuickLayoutTemplateSelectPlugin, the pick of a layout template: the
 * grid entryentity (fields id, number, name) lists the template forms (t_meta_entitydesign.fistemplate
 * '1', belonging to no app) of the parameter modelType; btnok returns the selected row's
 * {id, number, name} and closes (no row: a tip), btncancel closes.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class QuickLayoutTemplateSelectPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String modelType = (String) getView().getFormShowParameter().getCustomParam("modelType");
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (Map<String, Object> template : Host.query("select f.fid, f.fnumber, l.fname from t_meta_formdesign f"
                + " inner join t_meta_entitydesign e on e.fnumber = f.fnumber"
                + " left join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ?"
                + " where e.fistemplate = '1' and (f.fbizappid is null or trim(f.fbizappid) = '') and f.fmodeltype = ?"
                + " order by f.fnumber",
                Lang.get().name(), modelType)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", template.get("fid"));
            row.set("number", template.get("fnumber"));
            row.set("name", template.get("fname"));
            rows.add(row);
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else if ("btnok".equalsIgnoreCase(key)) {
            EntryGrid grid = getControl(ENTRY);
            int[] rows = grid.getEntryState().getSelectedRows();
            if (rows == null || rows.length == 0) {
                getView().showTipNotification("请选择一个模板。");
                return;
            }
            Map<String, Object> template = new HashMap<>();
            for (String field : new String[] {"id", "number", "name"}) {
                template.put(field, getModel().getValue(field, rows[0]));
            }
            getView().returnDataToParent(template);
            getView().close();
        }
    }
}
