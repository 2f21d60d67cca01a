/*
 * Stand-in for the platform's MobBillDesignerPlugin, the mobile layout designer. loadData makes the
 * mobile layout of a bill from [form items, entity items]: a MobileBillFormAp root named after the
 * form, and for each entry a card entry (CardEntryAp) with its row (CardEntryRowAp); it answers
 * {"formmeta": that layout}. mergeMobMeta does nothing here: the project's subclass overrides it,
 * and only that override is called.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;

public class MobBillDesignerPlugin extends AbstractFormPlugin {

    public void setViewNoModelListener(IFormView view) {
        setView(view);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> loadData(Object metaContent, List<?> context, String propertyName, Object params, String lcid) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> formItems = context == null || context.isEmpty() ? null : (List<Map<String, Object>>) context.get(0);
        List<Map<String, Object>> entityItems = context == null || context.size() < 2 ? null : (List<Map<String, Object>>) context.get(1);
        if (entityItems == null || entityItems.isEmpty()) {
            return result;
        }
        Map<String, Object> rootEntity = entityItems.get(0);
        Object name = formItems == null || formItems.isEmpty() ? rootEntity.get("Name") : formItems.get(0).get("Name");
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> root = BillListCDWDesignerPlugin.element("MobileBillFormAp", rootEntity.get("Key") + "_mob", name, null);
        root.put("Rules", new ArrayList<>());
        items.add(root);
        for (Map<String, Object> item : entityItems) {
            if (item != rootEntity && AbstractElement.wrap(item, EntityItem::new) instanceof EntryEntity) {
                Map<String, Object> cardEntry = BillListCDWDesignerPlugin.element("CardEntryAp", item.get("Key"), item.get("Name"), root.get("Id"));
                cardEntry.put("EntryId", item.get("Id"));
                cardEntry.put("Rules", new ArrayList<>());
                items.add(cardEntry);
                Map<String, Object> row = BillListCDWDesignerPlugin.element("CardEntryRowAp", item.get("Key") + "_row", item.get("Name"),
                    cardEntry.get("Id"));
                row.put("ClientRules", new ArrayList<>());
                items.add(row);
            }
        }
        Map<String, Object> formMeta = new LinkedHashMap<>();
        formMeta.put("Id", Uuid16.create().toString());
        formMeta.put("Key", root.get("Key"));
        formMeta.put("ModelType", "MobileBillFormModel");
        formMeta.put("Items", items);
        result.put("formmeta", formMeta);
        return result;
    }

    protected void mergeMobMeta(CustomDesigner designer) {
    }
}
