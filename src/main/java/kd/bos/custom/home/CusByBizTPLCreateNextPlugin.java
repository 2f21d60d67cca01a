/*
 * Narrows F7 choices when creating from a business template. Every F7 selection on this form is
 * limited to the cloud passed as "cloudId" and to the current ISV, is shown through bos_listf7 in
 * lookup mode, and gets the extra hide filters from CustomAppUtil when there are any. Message-box
 * callbacks with id "dcsNewFormPull" go to the DCS form-create proxy; all other callbacks are
 * ignored.
 */
package kd.bos.custom.home;

import java.util.List;

import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.newdevportal.page.ThroughBusinessTemplateCreatePlugin;
import kd.bos.orm.query.QFilter;

public class CusByBizTPLCreateNextPlugin extends ThroughBusinessTemplateCreatePlugin {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String currentIsv = ISVService.getISVInfo().getId();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cloudId = (String) showParameter.getCustomParam("cloudId");
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The filters are added to the list's existing filter list, so both conditions hold
        // together.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("bizcloud", "=", cloudId));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isv", "=", currentIsv));
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(true);
        //隐藏常用APP  过滤参数
        List<QFilter> hideFilters = CustomAppUtil.buildHideFilters();
        // A null result adds nothing; an empty list has the same effect.
        if (hideFilters != null) {
            List<QFilter> listQFilter = listShowParameter.getListFilterParameter().getQFilters();
            listQFilter.addAll(hideFilters);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Other callback ids are neither handled here nor passed to the superclass.
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }
}
