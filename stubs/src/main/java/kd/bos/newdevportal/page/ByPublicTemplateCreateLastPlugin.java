/*
 * Stand-in for the platform's ByPublicTemplateCreateLastPlugin, the pick of a public template:
 * the public templates are the template forms (t_meta_entitydesign.fistemplate '1') that belong to
 * no app. The grid entryentity (fields id, number, name, modeltype) lists those of the business
 * object model types (pageType "0" or none: initBusinessObjListBox) or of the page model types of
 * the terminal (initPageListBox); setPageTemplate(type) lists and picks the templates of one
 * creation type (bill, basedata, logmodel, dynamicform, card, report, parameter). A row click picks
 * its template; next (no template: a tip) opens getNextFormId() with the template, the app and
 * group, and setCustomParam adds more. A map that form returns goes on to this
 * page's opener, and this page closes.
 */
package kd.bos.newdevportal.page;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class ByPublicTemplateCreateLastPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRY = "entryentity";
    private static final String TEMPLATE = "templateid";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("next");
        EntryGrid grid = getControl(ENTRY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");
        if (pageType == null || pageType.isEmpty() || "0".equals(pageType)) {
            initBusinessObjListBox();
        } else {
            initPageListBox((String) getView().getFormShowParameter().getCustomParam("pcOrMobile"));
        }
    }

    /** Lists the templates of business objects. */
    protected void initBusinessObjListBox() {
        showTemplates(List.of("BillFormModel", "BaseFormModel", "LogBillFormModel"));
    }

    /** Lists the templates of pages of a terminal ("mobile", else PC). */
    protected void initPageListBox(String terminalType) {
        showTemplates("mobile".equals(terminalType) ? List.of("MobileFormModel")
                : List.of("DynamicFormModel", "CardModel", "ReportFormModel", "ParameterFormModel"));
    }

    /** Lists the templates of one creation type and picks the first. */
    protected void setPageTemplate(String type) {
        String terminal = (String) getView().getFormShowParameter().getCustomParam("pcOrMobile");
        showTemplates(Collections.singletonList(modelType(type, terminal)));
        if (getModel().getEntryRowCount(ENTRY) > 0) {
            getPageCache().put(TEMPLATE, (String) getModel().getValue("id", 0));
        }
    }

    private static String modelType(String type, String terminal) {
        switch (type) {
            case "bill":
                return "BillFormModel";
            case "basedata":
                return "BaseFormModel";
            case "logmodel":
                return "LogBillFormModel";
            case "dynamicform":
                return "mobile".equals(terminal) ? "MobileFormModel" : "DynamicFormModel";
            case "card":
                return "CardModel";
            case "report":
                return "ReportFormModel";
            case "parameter":
                return "ParameterFormModel";
            default:
                return type;
        }
    }

    /**
     * Host side, shared with QuickLayoutTemplateSelectPlugin: the public templates of the model
     * types (fid, fnumber, fname, fmodeltype), by number.
     */
    static List<Map<String, Object>> templates(List<String> modelTypes) {
        Object[] params = new Object[modelTypes.size() + 1];
        params[0] = Lang.get().name();
        for (int i = 0; i < modelTypes.size(); i++) {
            params[i + 1] = modelTypes.get(i);
        }
        return Host.query("select f.fid, f.fnumber, l.fname, f.fmodeltype from t_meta_formdesign f"
                + " inner join t_meta_entitydesign e on e.fnumber = f.fnumber"
                + " left join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ?"
                + " where e.fistemplate = '1' and (f.fbizappid is null or trim(f.fbizappid) = '') and f.fmodeltype in ("
                + String.join(", ", Collections.nCopies(modelTypes.size(), "?")) + ") order by f.fnumber", params);
    }

    private void showTemplates(List<String> modelTypes) {
        getPageCache().remove(TEMPLATE);
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        rows.clear();
        for (Map<String, Object> template : templates(modelTypes)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", template.get("fid"));
            row.set("number", template.get("fnumber"));
            row.set("name", template.get("fname"));
            row.set("modeltype", template.get("fmodeltype"));
            rows.add(row);
        }
        getView().updateView(ENTRY);
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        if (e.getRow() >= 0) {
            getPageCache().put(TEMPLATE, (String) getModel().getValue("id", e.getRow()));
        }
    }

    @Override
    public void click(EventObject e) {
        if (!"next".equalsIgnoreCase(((Control) e.getSource()).getKey())) {
            return;
        }
        String templateId = getPageCache().get(TEMPLATE);
        if (templateId == null || templateId.isEmpty()) {
            getView().showTipNotification("请选择一个模板。");
            return;
        }
        FormShowParameter caller = getView().getFormShowParameter();
        List<Map<String, Object>> rows = Host.query("select fnumber, fmodeltype from t_meta_formdesign where fid = ?", templateId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getNextFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("templateNumber", rows.isEmpty() ? null : rows.get(0).get("fnumber"));
        parameter.setCustomParam("modeltype", rows.isEmpty() ? null : rows.get(0).get("fmodeltype"));
        parameter.setCustomParam("app", caller.getCustomParam("app"));
        parameter.setCustomParam("fungroup", caller.getCustomParam("fungroup"));
        setCustomParam(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "nextCloseCallBack"));
        getView().showForm(parameter);
    }

    /** The form that creates the page from the template. */
    protected String getNextFormId() {
        return "bos_devpn_pubtplnext";
    }

    /** Hook: further parameters for the next form. */
    protected void setCustomParam(FormShowParameter parameter) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() instanceof Map) {
            getView().returnDataToParent(e.getReturnData());
            getView().close();
        }
    }
}
