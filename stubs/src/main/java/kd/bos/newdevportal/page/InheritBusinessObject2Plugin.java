/*
 * Stand-in for the platform's InheritBusinessObject2Plugin, the last step of inheriting a page: it
 * listens to the clicks of ok, last and fungroup. afterCreateNewData shows the group passed as
 * bizUnitId (its name in the field fungroup, its id in the page cache under bizUnitId);
 * getFunctionUnit opens the group pick bos_devpn_fungroup of an app (none given: of the parameter
 * app, the app the inherited page comes from, whose groups an extension app made of it lists too),
 * and closedCallBack puts the group picked ({selectFunUnit: {id, name}}) in the same places.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InheritBusinessObject2Plugin extends AbstractFormPlugin {
    private static final String UNIT = "bizUnitId";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("ok", "last", "fungroup");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object unitId = getView().getFormShowParameter().getCustomParam(UNIT);
        DynamicObject unit = StringUtils.isBlank(unitId) ? null : BusinessDataServiceHelper.loadSingle(unitId, "bos_devportal_bizunit", "id,name");
        if (unit != null) {
            showGroup(unit.getString("id"), unit.getString("name"));
        }
    }

    protected void getFunctionUnit(String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_fungroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("app", StringUtils.isBlank(bizAppId) ? getView().getFormShowParameter().getCustomParam("app") : bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, "funGroupCallBack"));
        getView().showForm(parameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("funGroupCallBack".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> unit = (Map<String, Object>) ((Map<String, Object>) e.getReturnData()).get("selectFunUnit");
            if (unit != null) {
                showGroup((String) unit.get("id"), (String) unit.get("name"));
            }
        }
    }

    private void showGroup(String unitId, String name) {
        getPageCache().put(UNIT, unitId);
        getModel().setValue("fungroup", name);
    }
}
