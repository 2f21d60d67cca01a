/*
 * Stand-in for the platform's ByPublicTemplateCreateNextPlugin, the creation of a page from a
 * public template (parameters templateNumber, modeltype, app, fungroup): the fields app (an F7 of
 * apps, whose listeners it registers), fungroup (the group's name; a click opens the group pick
 * bos_devpn_fungroup of the app), number and name. ok checks app, group, number and name (the
 * number gets the developer's prefix) and that the app is the developer's, then saves the page as
 * an inheritor of the template (with tables of its own), links it to the group, returns
 * {bizAppId, bizPageId, bizUnitId} and closes; with DCS on it asks DCS before and checks the new
 * form in after. last closes.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class ByPublicTemplateCreateNextPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String UNIT = "bizunitid";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("ok", "last", "fungroup");
        BasedataEdit app = getControl("app");
        app.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String appId = (String) getView().getFormShowParameter().getCustomParam("app");
        String unitId = (String) getView().getFormShowParameter().getCustomParam("fungroup");
        if (appId != null && !appId.isEmpty()) {
            getModel().setValue("app", appId);
            try {
                getModel().setValue("fungroup", DevportalUtil.getBizUnitNameById(appId, unitId));
                getPageCache().put(UNIT, unitId);
            } catch (NullPointerException unknownGroup) {
                // no such group of the app: the group stays to be picked
            }
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey().toLowerCase();
        DynamicObject app = (DynamicObject) getModel().getValue("app");
        if ("last".equals(key)) {
            getView().close();
        } else if (app == null) {
            getView().showTipNotification("请先选择所属应用。");
        } else if ("fungroup".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devpn_fungroup");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("app", app.getString("id"));
            parameter.setCloseCallBack(new CloseCallBack(this, "funGroupCallBack"));
            getView().showForm(parameter);
        } else if ("ok".equals(key)) {
            create(app.getString("id"));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("funGroupCallBack".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> unit = (Map<String, Object>) ((Map<String, Object>) e.getReturnData()).get("selectFunUnit");
            getPageCache().put(UNIT, (String) unit.get("id"));
            getModel().setValue("fungroup", unit.get("name"));
        }
    }

    private void create(String appId) {
        String unitId = getPageCache().get(UNIT);
        if (unitId == null || unitId.isEmpty()) {
            getView().showTipNotification("请先选择功能分组。");
            return;
        }
        String number = DevportalUtil.autoIsvNumber((String) getModel().getValue("number"));
        ILocaleString name = (ILocaleString) getModel().getValue("name");
        StringBuilder errors = PageBuilder.validateNameAndNumber(number, name, false);
        if (errors.length() > 0) {
            getView().showTipNotification(errors.toString());
            return;
        }
        if (!AppUtils.checkResourceBelongsToCurDeveloper(appId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        boolean dcs = DCSApiHandleUtil.checkDcsEnable();
        if (dcs && !DCSFormCreatePluginProxy.proxy(this).canCheckInDcsAndShowTips(number, appId)) {
            return;
        }
        Map<String, Object> blank = new HashMap<>();
        blank.put("bizappid", appId);
        blank.put("bizunitid", unitId);
        blank.put("name", name);
        blank.put("id", number);
        blank.put("modelType", getView().getFormShowParameter().getCustomParam("modeltype"));
        blank.put("resetTableName", true);
        String templateNumber = (String) getView().getFormShowParameter().getCustomParam("templateNumber");
        blank.put("parentId", MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form));
        String formId = CreateLayoutPlugin.savePage(this, new MetaDataUtil().createBlankModel(blank), appId, unitId, "页面保存失败。");
        if (dcs && formId != null) {
            DCSFormCreatePluginProxy.proxy(this).checkInNewForm(formId, number, appId);
        }
    }
}
