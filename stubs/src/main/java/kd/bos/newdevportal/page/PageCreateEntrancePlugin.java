/*
 * Stand-in for the platform's PageCreateEntrancePlugin, the entrance of page creation: it lists the
 * ways to create (entry entryentity, fields name and description: for pageType "5" a new, inherited
 * or copied layout, else from a public template, from a business template or by inheriting) and
 * listens to the rows' clicks; gotoTypePage opens the chosen way's form with the app, group and
 * page type (and the page cache's newType for the inherit form); what a child form returns is
 * handed on to this page's opener, and this page closes (an empty map only closes it).
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PageCreateEntrancePlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = getControl(ENTRY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean layout = "5".equals(getView().getFormShowParameter().getCustomParam("pageType"));
        List<String[]> ways = layout
                ? List.of(new String[] {"新建布局", "选择字段，新建一个布局"}, new String[] {"继承布局", "继承已有的布局"},
                        new String[] {"复制布局", "复制已有的布局"})
                : List.of(new String[] {"通用模板", "通过通用模板新建"}, new String[] {"业务模板", "通过业务模板新建"},
                        new String[] {"继承", "继承已有的业务对象"});
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (String[] way : ways) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("name", way[0]);
            row.set("description", way[1]);
            rows.add(row);
        }
    }

    /** Opens the form of a way to create, modal, its result coming back to closedCallBack. */
    protected void gotoTypePage(String formId) {
        FormShowParameter caller = getView().getFormShowParameter();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pageType", caller.getCustomParam("pageType"));
        parameter.setCustomParam("app", caller.getCustomParam("app"));
        parameter.setCustomParam("bizAppId", caller.getCustomParam("app"));
        parameter.setCustomParam("fungroup", caller.getCustomParam("fungroup"));
        parameter.setCustomParam("pcOrMobile", getPageCache().get("pcOrMobile"));
        if (formId.equals(getInheritFormId())) {
            parameter.setCustomParam("newType", getPageCache().get("newType"));
        }
        setCustomParams(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "typePageCloseCallBack"));
        getView().showForm(parameter);
    }

    /** Hook: further parameters for the form that gotoTypePage opens. */
    protected void setCustomParams(FormShowParameter parameter) {
    }

    /** The form of inheriting. */
    protected String getInheritFormId() {
        return "bos_devpn_inheritobj";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map && ((Map<?, ?>) data).isEmpty())) {
            getView().returnDataToParent(data);
        }
        getView().close();
    }
}
