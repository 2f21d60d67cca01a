/*
 * Runs the second step of creating a page that inherits a business object. It works out which
 * business app the new page belongs to, lets the developer pick among apps that the current ISV
 * inherits from it, and on OK creates the page metadata and links it to a function group.
 * afterCreateNewData either fixes the app from a passed extension app id or lets initBizApp derive
 * the candidates, which are kept in the page cache together with a flag saying a new extension app
 * is needed. The selection dialog's callback fills in the app and its main function group. ok()
 * then reads those model values and cache entries, extends the app first when flagged, and saves
 * inside one transaction.
 */
package kd.bos.custom.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.newdevportal.page.InheritBusinessObject2Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CusInheritCreateNextPlugin extends InheritBusinessObject2Plugin{

    private static final String BOS_DEVPORTAL_BIZ_APP = "bos_devportal_bizapp";
    /**
     * 回调操作标识
     */
    private static final String SELECT_APP_CALL_BACK = "selectAppCallBack";

    /**
     * This page cache key holds the JSON list of app ids offered in the selection dialog.
     */
    private static final String SelectedAppIds = "selectedAppIds";

    /**
     * This page cache key is set to the string true when the app belongs to another ISV and the
     * current ISV has not inherited it yet. In that case ok() creates the extension app before
     * saving the page.
     */
    private static final String BizAppNeedExt = "bizAppNeedExt";

    /**
     * This page cache key holds the id that the new extension app will inherit from directly.
     */
    private static final String BizAppExtParentId = "bizAppExtParentId";

    private static final String BIZAPPID = "bizappid";

    private static final String APPTIPS = "apptips";

    /**
     * When this custom show parameter is present, the app is fixed to it and cannot be chosen.
     */
    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the app field opens the selection dialog; the app is not typed in.
        this.addClickListeners("app");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field starts blank and the hint starts hidden; the code below may fill in or show
        // both.
        this.getModel().setValue("app",null);
        this.getView().setVisible(Boolean.FALSE,APPTIPS);

        String bizExtAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        // A passed extension app id takes priority: its name is shown, its id stored and the field
        // locked, so initBizApp never runs.
        if(StringUtils.isNotBlank(bizExtAppId)){
            DynamicObject currentApp = BusinessDataServiceHelper.loadSingle(bizExtAppId,BOS_DEVPORTAL_BIZ_APP);
            // An id that loads nothing leaves the app field blank.
            if (currentApp==null) {
                return;
            }
            String appName = currentApp.getString("name");
            this.getModel().setValue("app", appName);
            this.getModel().setValue(BIZAPPID, bizExtAppId);
            this.getView().setEnable(Boolean.FALSE, "app");
        }else{
            initBizApp();
        }
    }

    /**
     * Decides, from the app passed as custom param app, where the page goes. It can go into that
     * app directly, into one of the current ISV's apps that inherit from it, or into a new
     * extension app created on OK.
     */
    private void initBizApp() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String bizAppId = (String)showParameter.getCustomParam("app");//业务应用id
        if(StringUtil.isBlank(bizAppId)) {
            return;
        }
        //业务应用
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZ_APP);
        if (bizApp==null) {
            return;
        }

        String isv = ISVService.getISVInfo().getId();
        String masterId = bizApp.getString("masterid");//主应用ID
        String appIsv = bizApp.getString("isv");//应用的isv
        String appName = bizApp.getString("name");

        // An app without a master id is its own master. Every app that shares that master and
        // belongs to the current ISV is loaded, sorted by inherit path.
        String qMasterId = StringUtil.isBlank(masterId)? bizAppId:masterId;
        QFilter isvFilter = new QFilter("isv", "=", isv);
        QFilter parentFilter = new QFilter("masterid", "=", qMasterId);
        QFilter[] filters = {parentFilter, isvFilter};
        String selectFields = "id,number,isv,inheritpath,masterid";
        Map<Object,DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZ_APP, selectFields, filters, "inheritpath asc");
        //获取自身isv下继承的子应用
        List<String> childrenAppIds = getChildrenApp(extMap,bizAppId,isv,true);

        int childCount = childrenAppIds.size();
        List<String> selectedAppIds = new ArrayList<>(childCount);

        String extAppId = "";
        //是否需要选择应用
        boolean needSelect = false;
        // The passed app already belongs to the current ISV, so it is written to the model at
        // once.
        if (isv.equals(appIsv)) {//传进来的是自身isv下的外部应用
            this.getModel().setValue(BIZAPPID, bizAppId);
            this.getModel().setValue("app", appName);
            // With no inheriting children there is nothing to choose, so the field is locked.
            if (childCount == 0) {
                this.getView().setEnable(Boolean.FALSE, "app");
            }else {
                needSelect = true;
                //待选择应用中，保留自身应用
                selectedAppIds.add(bizAppId);
            }
        }else { //传进来的是其他isv的应用，需要在自身isv中继承一个该应用
            if (childCount==0) {
                //要在自身isv中继承该应用，且没有继承过： 则保存所直接依赖的应用，生成扩展应用
                this.getPageCache().put(BizAppNeedExt,"true");
                this.getView().setVisible(Boolean.TRUE,APPTIPS);
                //默认直接父应用为这个原始应用
                String parentId = bizAppId;
                // This search skips the owner check; its last match, if any, becomes the direct
                // parent instead of the original app.
                List<String> children = getChildrenApp(extMap,bizAppId,isv,false);
                if(!children.isEmpty()){
                    parentId = children.get(children.size()-1);
                }
                //保存需要继承应用的直接父应用id
                this.getPageCache().put(BizAppExtParentId,parentId);
            }else {
                //已经继承过该应用，需要选择应用
                needSelect = true;
            }
        }
        // Candidates are cached as a JSON string, and the click on app reads them back. For
        // example, own app A with children B and C gives [A, B, C], while a foreign app already
        // inherited as B gives [B].
        if (needSelect) {
            //待选择的应用集合
            selectedAppIds.addAll(childrenAppIds);
            this.getView().setEnable(Boolean.TRUE, "app");
            this.getPageCache().put(SelectedAppIds, SerializationUtils.toJsonString(selectedAppIds));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // super.click is not called, so only the keys listed here react and all others are
        // ignored.
        if ("ok".equals(key)) {
            ok();
        }
        else if ("fungroup".equals(key)) {
            String bizAppId = (String)this.getModel().getValue("bizappid");
            this.getFunctionUnit(bizAppId);
        }
        else if ("last".equals(key)) { //上一步
            // Returns the marker last to the parent, which can use it to step back to the previous
            // page.
            this.getView().returnDataToParent("last");
            this.getView().close();
        }
        else if ("app".equals(key)) {
            String extAppIds = this.getPageCache().get(SelectedAppIds);
            List<String> selectAppIds = new ArrayList<>(1);
            // With nothing cached, the dialog opens with an empty candidate list.
            if(StringUtils.isNotBlank(extAppIds)){
                selectAppIds = SerializationUtils.fromJsonString(extAppIds,List.class);
            }
            getSelectApp(selectAppIds);
        }
    }

    private void getSelectApp(List<String> selectAppIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cdp_belongapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("extAppIds", selectAppIds);
        // This action id must match the string checked in closedCallBack, or the choice is never
        // applied.
        parameter.setCloseCallBack(new CloseCallBack(this, "selectAppCallBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A dialog closed without a choice returns null and leaves the fields unchanged.
        if (event.getReturnData() == null) {
            return;
        }
        String actionId = event.getActionId();
        if ("selectAppCallBack".equals(actionId)){
            if(event.getReturnData() instanceof  Map) {
                Map<String, Object> data = (Map<String, Object>) event.getReturnData();
                if(data != null && data.get("selectApp") instanceof Map){
                    Map<String, Object> selectApp = (Map<String, Object>) data.get("selectApp");
                    String bizAppId = (String)selectApp.get("id");
                    if(StringUtils.isNotBlank(bizAppId)){
                        //设置业务应用及默认功能分组
                        this.getModel().setValue("bizappid",bizAppId);
                        this.getModel().setValue("app",selectApp.get("name"));
                        // Picking an app also resets the function group to that app's main group,
                        // so the group always belongs to the selected app.
                        Map<String,String> mainPage = getMainPageId(bizAppId);
                        String unitId = mainPage.get("id");
                        String unitName = mainPage.get("name");
                        this.getModel().setValue("fungroup", unitName);
                        this.getView().getPageCache().put("bizUnitId", unitId);
                    }
                }
            }
        }
    }


    /**
     * Returns the id and localized name of the packet numbered MainPage, or of the first packet
     * when none has that number. An app with no metadata or no packets gives empty strings for
     * both, and ok() then rejects the blank function group.
     */
    private Map<String,String> getMainPageId(String bizAppId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String mainPageId = "";
        String mainPageName = "";
        if (appMetadata!=null && appMetadata.getAppFunctionPackets()!=null && !appMetadata.getAppFunctionPackets().isEmpty()) {

            for(AppFunctionPacketElement appFunctionPacket:appMetadata.getAppFunctionPackets()){
                if ("MainPage".equals( appFunctionPacket.getNumber())) {
                    mainPageId = appFunctionPacket.getId();
                    mainPageName = appFunctionPacket.getName().getLocaleValue();
                    break;
                }
            }
            if (StringUtils.isBlank(mainPageId)) {
                AppFunctionPacketElement firstAppFun = appMetadata.getAppFunctionPackets().get(0);
                mainPageId = firstAppFun.getId();
                mainPageName = firstAppFun.getName().getLocaleValue();
            }
        }
        Map<String,String> mainPage = new HashMap<>();
        mainPage.put("id",mainPageId);
        mainPage.put("name",mainPageName);
        return mainPage;
    }

    /**
     * Checks run in order: name and number, then function group, then app. All of them come before
     * any app extension or write, so a rejected form leaves nothing behind.
     */
    private void ok() {
        //业务应用
        String bizAppId = (String)this.getModel().getValue(BIZAPPID);
        String bizAppNeedExt = this.getPageCache().get(BizAppNeedExt);

        ILocaleString formName = (ILocaleString)this.getModel().getValue("name");
        String formNumber = (String)this.getModel().getValue("number");

        // The number gets the ISV prefix before validation. This adjusted number is the one the
        // page is created and checked in with.
        formNumber = DevportalUtil.autoIsvNumber(formNumber);
        StringBuilder errorMsg = PageBuilder.validateNameAndNumber(formNumber, formName, false);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg.toString());
            return;
        }

        String value = (String)this.getModel().getValue("fungroup");
        if (StringUtils.isBlank(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择功能分组。", "InheritBusinessObject2Plugin_3", "bos-devportal-new-plugin", new Object[0]));
            return;
        }

        // The app may stay blank only when an extension app is about to be created.
        if(!"true".equals(bizAppNeedExt) && StringUtils.isBlank(bizAppId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "CusInheritCreateNextPlugin_0", "bos-devportal-new-plugin", new Object[0]));
            return;
        }
        boolean dcsMode = DCSApiHandleUtil.checkDcsEnable();
        if("true".equals(bizAppNeedExt)){
            String oriAppId = (String) this.getView().getFormShowParameter().getCustomParam("app");
            String parentId = this.getPageCache().get(BizAppExtParentId);
            // Extends the original app from the cached parent. On failure it returns without any
            // tip from this method; on success the new app id replaces the blank one.
            Map<String, Object> data = CusCreateUtil.extendApp(oriAppId, parentId, dcsMode, this);
            if (data.get("success")==null || !(Boolean)data.get("success")){
                return;
            }
            bizAppId = (String)data.get("bizAppId");
        }

        // The permission check runs on the final app, so it also covers a newly created extension
        // app.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        if (dcsMode) {
            boolean canCheckIn = DCSFormCreatePluginProxy.proxy(this).canCheckInDcsAndShowTips(formNumber, bizAppId);

            if (!canCheckIn) {
                return;
            }
        }

        this.getModel().setDataChanged(false);
        Map<String, Object> map = new HashMap(6);
        String bizunitid = this.getPageCache().get("bizUnitId");
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modeltype");
        String parentId = (String)this.getView().getFormShowParameter().getCustomParam("parentId");
        map.put(BIZAPPID, bizAppId);
        map.put("bizunitid", bizunitid);
        map.put("modelType", modelType);
        map.put("id", formNumber);
        map.put("name", formName);
        map.put("parentId", parentId);
        String pageType=(String)getView().getFormShowParameter().getCustomParam("pageType");
        // For page type 5, the creation map also gets the id of the parent form's basedatafield
        // entity and the layout flag.
        if("5".equals(pageType)){
            DynamicObject parentFormObject = BusinessDataServiceHelper.loadSingle(parentId, "bos_formmeta");
            DynamicObject parentEntityObject = parentFormObject.getDynamicObject("basedatafield");
            String parentEntityId = parentEntityObject.getString("id");
            map.put("entityId", parentEntityId);
            map.put("islayout",Boolean.TRUE);
        }
        Map<String, Object> message = new HashMap();
        Map<String, Object> save = new HashMap();
        String srcFormId = "";
        this.getModel().setDataChanged(false);
        String formId;
        // The metadata save, the removal of the old link and the new link row all share one
        // transaction. Any exception marks it for rollback, so no page is left half linked.
        try (TXHandle tx = TX.required("cdp_InheritBusinessObject2Plugin_btnok")) {
            try {
                Map<String, Object> content = new HashMap<>(16);
                Object layoutCreationMethod = this.getView().getFormShowParameter().getCustomParam("layoutCreationMethod");

                // Layout creation method 2 copies the parent form's metadata under the new number.
                // Any other method builds a blank model from the map.
                if ("2".equals(layoutCreationMethod)) {
                    srcFormId = (String) this.getView().getFormShowParameter().getCustomParam("parentId");
                    FormMetadata metadata = null;

                    metadata = LayoutTemplateUtil.copyFormMeta(srcFormId, formNumber, formName.getLocaleValue(), bizAppId);
                    metadata.setSrcBizObjId((String) this.getView().getFormShowParameter().getCustomParam("formid"));
                    MetadataWriter write = new MetadataWriter(metadata.getModelType());
                    save = write.save(new AbstractMetadata[]{metadata});
                    srcFormId = metadata.getId();
                } else {
                    MetaDataUtil metaDataUtil = new MetaDataUtil();
                    map.put("resetTableName", true);
                    content = metaDataUtil.createBlankModel(map);
                    save = metaDataUtil.save(content);
                }

                // A failed save is turned into an exception so that the catch block rolls back and
                // reports the save's first error.
                if (save.get("success") != null && !(boolean) save.get("success")) {
                    throw new RuntimeException();
                }

                // In the copy branch content stays empty, so the form id falls back to the copied
                // metadata's id.
                formId = (String) content.get("id");
                if (StringUtils.isBlank(formId)) {
                    formId = srcFormId;
                }

                QFilter q1 = new QFilter("form", "=", formId);
                QFilter q2 = new QFilter("bizunit", "=", bizunitid);
                QFilter[] filters = {q1, q2};
                // Any earlier link between this form and this group is deleted first, so only one
                // row exists per form and group.
                DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set("bizapp", bizAppId);
                dObject.set("bizunit", bizunitid);
                dObject.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[]{dObject});
            } catch (Exception ex) {
                tx.markRollback();
                message.put("success", Boolean.FALSE);
                // Reports the first save error when the save itself failed. Otherwise it reports
                // the exception message inside the localized failure text.
                if (save.get("success") != null && !(boolean) save.get("success") && save.get("errors") != null) {
                    message.put("message", ((ErrorInfo) ((ArrayList) save.get("errors")).get(0)).getError());
                } else {
                    message.put("message", String.format(ResManager.loadKDString("创建失败。%s", "InheritBusinessObject2Plugin_4", "bos-devportal-new-plugin", new Object[0]), ex.getMessage()));
                }

                // Failure is also sent to the parent, with success set to false, and the dialog
                // closes.
                this.getView().returnDataToParent(message);
                this.getView().close();
                return;
            }
        }

        message.put("success", Boolean.TRUE);
        message.put(BIZAPPID, bizAppId);
        message.put("bizunitid", bizunitid);
        message.put("bizpageid", formId);
        this.getView().returnDataToParent(message);
        this.getView().close();
        // Check-in runs only after the transaction has finished and the view has closed, and it
        // uses the ISV-prefixed number.
        if (dcsMode){
            DCSFormCreatePluginProxy.proxy(this).checkInNewForm(formId, formNumber, bizAppId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the dcsNewFormPull confirmation is passed to the proxy; other message box callbacks
        // are ignored.
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }

    /**
     * 获取下级应用
     * @param dynamicObjectMap 应用集合
     * @param bizAppId 主应用ID
     * @param isv 过滤的应用的ISV
     * @param sameIsv 是否只取ISV与isv相同的应用
     * @return 返回下级应用ID列表
     */
    private List<String> getChildrenApp(Map<Object,DynamicObject> dynamicObjectMap,
                                        String bizAppId,
                                        String isv,boolean sameIsv){
        if (dynamicObjectMap == null || StringUtil.isBlank(bizAppId)) {
            return new ArrayList<>(0);
        }
        List<String> childrenAppIds = new ArrayList<>(10);
        for(Map.Entry<Object,DynamicObject> entry: dynamicObjectMap.entrySet()){
            DynamicObject app = entry.getValue();
            if(app==null){
                continue;
            }
            String inheritPath = app.getString("inheritpath");
            String appIsv = app.getString("isv");
            String id = app.getString("id");
            // Matching is a plain substring test on the inherit path. An app counts as a child
            // whenever its path contains the given id; with sameIsv false, the owner check is
            // skipped.
            if (StringUtils.isNotBlank(inheritPath) && inheritPath.contains(bizAppId)
                &&(!sameIsv||StringUtils.equals(isv,appIsv))) {
                childrenAppIds.add(id);
            }
        }
        return childrenAppIds;
    }
}
