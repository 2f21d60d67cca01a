/*
 * Stand-in for the platform's BillListCDWDesignerPlugin, the list layout designer. loadData makes
 * the list layout of a bill from its entity items: a BillListAp root, a grid (ListGridViewAp) or
 * for the mobile list a card row panel (CardRowPanelAp), and a column for each field of the root
 * entity; it answers {"formmeta": that layout}. A click on a designer property opens its editor,
 * which lies beyond this host: it is printed after beforeShowPropertyEdit has filled its parameter.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class BillListCDWDesignerPlugin extends AbstractFormPlugin {

    public void setViewNoModelListener(IFormView view) {
        setView(view);
    }

    /** The list layout ("ListMeta", or "MobListMeta" for the mobile list) of the entity items. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> loadData(Object metaContent, List<?> context, String propertyName, Object params, String lcid) {
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) context;
        Map<String, Object> result = new LinkedHashMap<>();
        if (entityItems == null || entityItems.isEmpty()) {
            return result;
        }
        Map<String, Object> root = entityItems.get(0);
        boolean mobile = "MobListMeta".equals(propertyName);
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> listAp = element(mobile ? "MobileListFormAp" : "BillListAp", root.get("Key") + "_list", root.get("Name"), null);
        items.add(listAp);
        Map<String, Object> view = element(mobile ? "CardRowPanelAp" : "ListGridViewAp", mobile ? "cardrowpanelap" : "gridview",
            root.get("Name"), listAp.get("Id"));
        view.put("ClientRules", new ArrayList<>());
        items.add(view);
        for (Map<String, Object> item : entityItems) {
            boolean field = item != root && !(AbstractElement.wrap(item, EntityItem::new) instanceof Entity);
            Object parentId = item.get("ParentId");
            if (field && (parentId == null || parentId.equals(root.get("Id")))) {
                Map<String, Object> column = element(mobile ? "ListFieldAp" : "ListColumnAp", item.get("Key"), item.get("Name"), view.get("Id"));
                column.put("ListFieldId", item.get("Key"));
                items.add(column);
            }
        }
        Map<String, Object> formMeta = new LinkedHashMap<>();
        formMeta.put("Id", Uuid16.create().toString());
        formMeta.put("Key", listAp.get("Key"));
        formMeta.put("ModelType", mobile ? "MobileListModel" : "BillListModel");
        formMeta.put("Items", items);
        result.put("formmeta", formMeta);
        return result;
    }

    static Map<String, Object> element(String type, Object key, Object name, Object parentId) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("_Type_", type);
        element.put("Id", Uuid16.create().toString());
        element.put("Key", key);
        element.put("Name", AbstractElement.text(name));
        if (parentId != null) {
            element.put("ParentId", parentId);
        }
        return element;
    }

    /** Opens the editor of a clicked designer property (printed). */
    protected void callSupperClick(PropertyEvent e) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("itemId", e.getItemId());
        parameter.setCustomParam("metaType", e.getMetaType());
        parameter.setCustomParam("propertyName", e.getPropertyName());
        beforeShowPropertyEdit(e, parameter);
        Host.print(getView().getFormShowParameter().getFormId(), "property edit " + e.getMetaType() + " " + e.getItemId() + " "
            + e.getPropertyName() + " " + parameter.getCustomParams());
    }

    /** Fills the property editor's parameter with the event's parameters. */
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        if (e.getParams() != null) {
            for (Map.Entry<String, Object> param : e.getParams().entrySet()) {
                showParameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
    }
}
