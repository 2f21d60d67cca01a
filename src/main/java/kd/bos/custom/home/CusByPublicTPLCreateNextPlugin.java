/*
 * Extends the public-template "next" page with two changes. It limits the app selector to apps the
 * current ISV may use, and it handles the confirmation that follows pulling a new form from DCS.
 */
package kd.bos.custom.home;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.newdevportal.page.ByPublicTemplateCreateNextPlugin;
import kd.bos.orm.query.QFilter;

public class CusByPublicTPLCreateNextPlugin extends ByPublicTemplateCreateNextPlugin {
    /**
     * Only the "app" field is filtered. The list shows apps of the current ISV, and for the
     * platform's own ISV id it also shows apps whose isv is null or a single space.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("app".equals(evt.getProperty().getName())) {
            String currentIsv = ISVService.getISVInfo().getId();
            QFilter qIsv = new QFilter("isv", "=", currentIsv);
            //App包含了ISV是kingdee和没有ISV的应用
            if ("kingdee".equalsIgnoreCase(currentIsv)) {
                QFilter qIsvNull = QFilter.isNull("isv");
                qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
                qIsv = qIsv.or(qIsvNull);
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // checkBizApp is set to "false" for the app list before it opens.
            listShowParameter.setCustomParam("checkBizApp", "false");

            listShowParameter.getListFilterParameter().getQFilters().add(qIsv);
            // When permission checks are on and the user has no permitted cloud, a tip is shown and the selector is cancelled.
            // The handler then returns without the cloud restriction or the hide filters, but the
            // ISV filter has already been added.
            if (DevportalUtil.isVerifyPermission()) {
                Set<String> cloudIds = CustomAppUtil.getPermissionCloudIds();
                if (cloudIds.isEmpty()) {
                    String notification = ResManager.loadKDString("没有符合条件的结果，请检查过滤条件设置。", "AppTreeListPlugin_0", "bos-devportal-plugin", new Object[0]);
                    this.getView().showTipNotification(notification);
                    evt.setCancel(true);
                    return;
                }

                listShowParameter.setCustomParam("bizcloudids", cloudIds);
            }
            List<QFilter> hideFilters = CustomAppUtil.buildHideFilters();
            // Extra hide filters are appended only when CustomAppUtil returns a list.
            if (hideFilters != null) {
                List<QFilter> listQFilter = listShowParameter.getListFilterParameter().getQFilters();
                listQFilter.addAll(hideFilters);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "dcsNewFormPull" confirmation is handled, through the DCS proxy; other callback
        // ids are ignored here and not passed to the parent.
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }
}
