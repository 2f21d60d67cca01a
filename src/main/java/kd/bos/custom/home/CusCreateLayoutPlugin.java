/*
 * Drives a form that creates a PC or mobile layout for an existing entity inside a chosen business
 * app and function group. Startup parameters may preset and lock the app, the group and the
 * entity. Picking an app fills the group from the app's MainPage function packet. The group id
 * lives in the page cache under bizFunUnitId, where the Next click and the field-selection
 * callback read it. Next goes ahead only once an app and a group are set. The field-selection
 * form's close callback then validates, optionally checks in with DCS, creates the layout and
 * checks the new form in.
 */
package kd.bos.custom.home;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.newdevportal.page.CreateLayoutPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class CusCreateLayoutPlugin extends CreateLayoutPlugin {

    private static final String NAME = "name";
    private static final String APP = "app";
    private static final String BIZAPP = "bizapp";
    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";
    private static final String UNIT = "unit";
    private static final String ENTITY = "entity";
    private static final String NUMBER = "number";
    private static final String NEXT = "next";
    /**
     * Page-cache key for the selected function group id: written on startup, on app change and on
     * group selection, and read when Next is clicked and when the layout is created.
     */
    private static final String KET_BIZ_FUN_UNIT_ID = "bizFunUnitId";

    /**
     * Number of the function packet used as the default group whenever the app changes.
     */
    protected static final String Key_MainPage = "MainPage";
    private static final String AUTO_CRE_LIST = "autocrelist";

    /**
     * Action id of the group picker's close callback, matched in closedCallBack to store the
     * chosen group.
     */
    private static final String FUN_GROUP_INFO_CALL_BACK = "funGroupInfoCallBack";

    // 国际化资源文件位置
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first so this class only adds its own controls on top.
        super.registerListener(e);

        // The unit field gets a click listener because the group is chosen in a modal picker
        // rather than typed.
        this.addClickListeners(UNIT);
        BasedataEdit bizAppEdit = (BasedataEdit) this.getView().getControl(BIZAPP);
        bizAppEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String bizAppId = (String)showParameter.getCustomParam("bizAppId");
        String bizUnitId = (String)showParameter.getCustomParam("bizUnitId");
        // A caller-supplied app is written and its control disabled so the layout cannot be moved
        // to another app; a bizUnitId is applied only together with an app, because its display
        // name is looked up within that app.
        if (StringUtils.isNotBlank(bizAppId)) {
            this.getModel().setValue(BIZAPP, bizAppId);
            if (StringUtils.isNotBlank(bizUnitId)) {
                this.getPageCache().put(KET_BIZ_FUN_UNIT_ID, bizUnitId);
                String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
                this.getModel().setValue(UNIT, bizUnitName);
            }

            this.getView().setEnable(false, BIZAPP);
        } else {
            this.getView().setEnable(true, BIZAPP);
        }
        // The auto-create-list flag defaults to on for every new page.
        this.getModel().setValue(AUTO_CRE_LIST, true);
        this.getModel().setValue("textareafield", this.getView().getFormShowParameter().getCustomParam("description"));
        // The description and image url are copied straight from the show parameters for display.
        IImage image = (IImage) this.getControl("imageUrl");
        image.setUrl((String) this.getView().getFormShowParameter().getCustomParam("imageUrl"));
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        // The entity id is turned into its number before being written to the entity field, and
        // the field is then locked.
        if (StringUtils.isNotBlank(entityId)) {
            String entityNumber = MetadataDao.getNumberById(entityId);
            this.getModel().setValue(ENTITY, entityNumber);
            this.getView().setEnable(false, ENTITY);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        // The app check runs before the switch, so both Next and the group button are refused with
        // a tip until an app is chosen.
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(BIZAPP);
        if (bizApp == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择所属应用。", "ByPublicTemplateCreateNextPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        switch (key) {
        case NEXT:
            // An empty string counts as blank, so an app whose MainPage packet is missing
            // (propertyChanged then caches "") still blocks Next.
            String unitId = this.getPageCache().get(KET_BIZ_FUN_UNIT_ID);
            if (StringUtils.isBlank(unitId)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择功能分组。", "ByPublicTemplateCreateNextPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }
        	next();
            break;
        case UNIT:
        	// The app's id is passed to the group picker as its APP custom parameter.
        	getFunctionUnit(bizApp.getString("id"));
            break;
        default:
            break;
        }
    }

    /**
     * Opens the group picker modally; its result comes back through closedCallBack under
     * funGroupInfoCallBack.
     */
    private void getFunctionUnit(String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_fungroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(APP, bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, FUN_GROUP_INFO_CALL_BACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        // Return data is a map; isBack set to true means the user stepped back, so nothing is
        // created.
        if ("layoutPageFieldSelectClose".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                boolean isCancel = Boolean.parseBoolean(String.valueOf(((Map) returnData).get("isBack")));
                if (isCancel) {
                    return;
                }
                // 选择完字段后支持下一步,支持切换PC/移动端
                DynamicObject bizApp = (DynamicObject) getModel().getValue(BIZAPP);
                String bizAppId = bizApp == null ? null : bizApp.getString("id");
                String bizUnitId = getPageCache().get(KET_BIZ_FUN_UNIT_ID);
                final String modelType = ((DynamicObject)getModel().getValue(ENTITY)).getString("modelType");
                String layoutNumber = getModel().getValue(NUMBER).toString();
                // The number goes through autoIsvNumber before validation, so the name/number
                // check, the DCS checks and the later form lookup all use the final number.
                layoutNumber = DevportalUtil.autoIsvNumber(layoutNumber);
                final ILocaleString layoutName = (ILocaleString) getModel().getValue(NAME);
                // Ownership of the app is checked before any validation or write.
                if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                    getView().showTipNotification(DevportalUtil.getNoPermissionTip());
                    return;
                }
                StringBuilder errorMsg = PageBuilder.validateNameAndNumber(layoutNumber, layoutName, false);
                if (StringUtils.isNotBlank(errorMsg)) {
                    getView().showTipNotification(errorMsg.toString());
                    return;
                }
                // In DCS mode the number must first be allowed for check-in; if not, the method
                // returns and no layout is created.
                boolean dcsMode = DCSApiHandleUtil.checkDcsEnable();
                if (dcsMode) {
                    boolean canCheckIn = DCSFormCreatePluginProxy.proxy(CusCreateLayoutPlugin.this)
                            .canCheckInDcsAndShowTips(layoutNumber, bizAppId);
                    if (!canCheckIn)
                        return;
                }
                String srcId = (String) ((Map) returnData).get("srcId");
                final List<String> fieldIds = (List)((Map)returnData).get("fieldIds");
                // The option carries the entity id and the field ids as JSON; only the PC branch
                // receives it.
                OperateOption option = OperateOption.create();
                String entityId = ((DynamicObject)getModel().getValue(ENTITY)).getString("dentityid");
                option.setVariableValue("entityId", entityId);
                option.setVariableValue("fieldIds", SerializationUtils.toJsonString(fieldIds));
                // The modelType show parameter picks the branch; any other value creates nothing.
                String terminalType = getView().getFormShowParameter().getCustomParam("modelType").toString();
                if ("layoutmobile".equals(terminalType)) {// 移动端
                    newMobileLayout(bizAppId, layoutName, entityId, layoutNumber, bizUnitId, fieldIds, ((Map)returnData).get("mobileInfo"));
                } else if ("layoutpc".equals(terminalType)) {// PC端
                    newPCLayout(fieldIds, srcId, option, layoutName, layoutNumber, entityId, bizAppId, modelType, bizUnitId);
                }
                // After creation the form id is looked up by number; an empty id means no form
                // exists under that number, and check-in is skipped.
                if (dcsMode) {
                    String formId = MetadataDao.getIdByNumber(layoutNumber, MetaCategory.Form);
                    if (StringUtils.isNotEmpty(formId)) {
                        DCSFormCreatePluginProxy.proxy(CusCreateLayoutPlugin.this).checkInNewForm(formId, layoutNumber,
                            bizAppId);
                    }
                }
            }
        } else if (FUN_GROUP_INFO_CALL_BACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>)e.getReturnData();
            // Null return data means the picker closed without a choice, so the current group is
            // kept.
            if (data != null) {
                Map<String, Object> dataMap = (Map<String, Object>)data.get("selectFunUnit");
                String unitId = (String)dataMap.get("id");
                String unitName = (String)dataMap.get("name");
                getModel().setValue(UNIT, unitName);
                getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, unitId);
            }
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the DCS pull confirmation is handled; other message box callbacks are ignored.
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(CusCreateLayoutPlugin.this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }

    /**
     * Adjusts the selection lists for two fields: the app list is narrowed, and the entity list
     * gets the current app as its starting node.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        if (BIZAPP.equals(evt.getProperty().getName())) {
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter)showParameter;
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                if (listFilterParameter != null) {
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    if (qFilters != null) {
                        // Restricts the app list to apps of the current developer by adding an isv
                        // filter to the existing filter list in place.
                        String isv = ISVServiceHelper.getISVInfo().getId();
                        // 只显示当前开发商的应用
                        qFilters.add(new QFilter("isv", "=", isv));
                        listShowParameter.setListFilterParameter(listFilterParameter);
                    }
                }
                // 按有权限的云过滤
                if (DevportalUtil.isVerifyPermission()) {
                    Set<String> cloudIds = CustomAppUtil.getPermissionCloudIds();
                    if (cloudIds == null || cloudIds.isEmpty()) {
                        String notification = ResManager.loadKDString("没有符合条件的结果，请检查过滤条件设置。", "AppTreeListPlugin_0",
                            "bos-devportal-plugin");
                        this.getView().showTipNotification(notification);
                        evt.setCancel(true);
                        return;
                    }
                    listShowParameter.setCustomParam("bizcloudids", cloudIds);
                }

                // Extra hide filters, when present, are appended to the same filter list.
                List<QFilter> hideFilters = CustomAppUtil.buildHideFilters();
                if (hideFilters != null) {
                    List<QFilter> listQFilter = listShowParameter.getListFilterParameter().getQFilters();
                    listQFilter.addAll(hideFilters);
                }
            }
        } else if (ENTITY.equals(evt.getProperty().getName())) {
            // 处理选择实体父子业务应用规则
            String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
            if (StringUtils.isNotBlank(bizAppId)) {
                bizAppId = getOriBizAppId(bizAppId);
                if (showParameter instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter)showParameter;
                    listShowParameter.setCustomParam("currentNodeId", bizAppId);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing the app resets the group to that app's MainPage packet; for example, an app
        // without such a packet sets UNIT to "" and caches "", so Next asks for a group again.
        // Clearing the app leaves both unchanged.
        if (BIZAPP.equals(e.getProperty().getName())) {
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue(BIZAPP);
            if (bizApp != null) {
                AppFunctionPacketElement mainPage = this.getMainPageFunc(bizApp.getString("id"));
                String unitName = "";
                String unitId = "";
                if (mainPage != null) {
                    unitName = mainPage.getName() == null ? "" : mainPage.getName().getDefaultItem();
                    unitId = mainPage.getId();
                }
                this.getModel().setValue(UNIT, unitName);
                this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, unitId);
            }
        }
    }

    /**
     * Returns the first function packet numbered MainPage from the cached app metadata, or null
     * when the metadata, its packet list or such a packet is missing.
     */
    private AppFunctionPacketElement getMainPageFunc(String bizAppId) {
        AppMetadata appMeta = (AppMetadata)AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMeta != null && appMeta.getAppFunctionPackets() != null) {
            for (AppFunctionPacketElement function : appMeta.getAppFunctionPackets()) {
                if (Key_MainPage.equals(function.getNumber())) {
                    return function;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Overrides the base class's next-step form id with a fixed form number.
     */
    protected String getNextFormId() {
        return "bos_cdp_fieldsel";
    }

}
