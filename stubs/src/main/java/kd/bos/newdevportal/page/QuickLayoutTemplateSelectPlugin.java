/*
 * Stand-in for the platform's QuickLayoutTemplateSelectPlugin, the pick of a layout template: the
 * grid entryentity (fields id, number, name) lists the template forms (t_meta_entitydesign.fistemplate
 * '1', belonging to no app) of the parameter modelType; btnok returns the selected row's
 * {id, number, name} and closes (no row: a tip), btncancel closes.
 */
package kd.bos.newdevportal.page;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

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
        for (Map<String, Object> template : ByPublicTemplateCreateLastPlugin.templates(Collections.singletonList(modelType))) {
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
