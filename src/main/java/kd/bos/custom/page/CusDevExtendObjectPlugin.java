/*
 * Drives a modal page that creates an extension form for an existing form, placing it in an
 * extension application of that form's application. afterCreateNewData fills the defaults (target
 * app, ISV-normalised number, function unit), with getExtAppId choosing among candidate extension
 * apps and caching the choices for the app picker. Clicking ok runs confirm, which checks the
 * original form, then saveFormAndBindForm. That method creates a default extension app when none
 * is set, calls createBlankModel to build the form and link it to the unit, and hands a result map
 * back to the parent page. The picker and DCS message boxes report back through closedCallBack and
 * confirmCallBack.
 */
package kd.bos.custom.page;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSAppSavePluginProxy;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Extend business object setting plug-in
 */
public class CusDevExtendObjectPlugin extends AbstractFormPlugin {
    /** confirm button */
    private static final String OK = "ok";

    /** id */
    private static final String ID = "id";

    /** Return to the plug-in button */
    private static final String BTN_LAST = "last";

    /** Form No */
    private static final String NUMBER = "number";

    /** form name */
    private static final String NAME = "name";

    /** application */
    private static final String APP = "app";

    // 扩展应用id
    private static final String APP_ID = "appid";

    /** type */
    private static final String TYPE = "type";

    /** Feature group */
    private static final String FUN_GROUP = "fungroup";

    /** describe */
    private static final String DESC = "desc";

    /** form id */
    private static final String FORM_ID = "formid";

    /** Function Unit ID */
    private static final String BIZ_FUN_UNIT_ID = "bizfununitid";

    /** Return the result of success */
    private static final String KEY_SUCCESS = "success";

    /** Return the error type entity list information */
    private static final String KEY_ERRORS = "errors";

    /** Return information */
    private static final String KEY_MESSAGE = "message";

    /** Page type */
    private static final String PAGE_TYPE = "pageType";

    /** Extended application id */
    private static final String KEY_BIZ_EXT_APP_ID = "bizExtAppId";

    /** Select the application callback */
    private static final String SELECT_APP_CALL_BACK = "selectAppCallBack";

    /** Resource project of the localized texts */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";

    /** Log record */
    private static final Log LOGGER = LogFactory.getLog(CusDevExtendObjectPlugin.class);

    /**
     * Routes clicks on the ok, app and last controls to click; other controls on the page raise no
     * click handling here.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {OK, APP, BTN_LAST});
    }

    /**
     * Fills the new page from the parent's custom parameters: the name, the parent form id and the
     * application are required here, and the form id must have a bos_devportal_unitrelform record,
     * since the first record is read without a check.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void afterCreateNewData(EventObject e) {
        // Get the parameters passed in by the parent page
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String name = (String) showParameter.getCustomParam(NAME);
        String number = (String) showParameter.getCustomParam(NUMBER);
        String formId = (String) showParameter.getCustomParam("parentId");
        String bizAppId = (String) showParameter.getCustomParam(APP);
        String bizExtAppId = (String) showParameter.getCustomParam(KEY_BIZ_EXT_APP_ID);

        String app = "";
        // An extension app passed in by the parent always wins and locks the app field; otherwise
        // getExtAppId both picks the app and decides whether the field stays editable.
        if (StringUtils.isNotBlank(bizExtAppId)) {
            app = bizExtAppId;
            this.getView().setEnable(Boolean.FALSE, new String[] {APP});
        } else {
            app = getExtAppId(bizAppId);
        }
        // A blank app shows the tip only; confirm still works, because saveFormAndBindForm creates
        // a default extension app when appid is blank.
        if (StringUtils.isBlank(app)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"apptips"});
        }

        // appid holds the id that confirm uses, while the app field only shows the display name
        // set below.
        this.getModel().setValue(APP_ID, app);

        // Generate the default extended form number
        String formDefaultNumber = AppUtils.autoExtendedNumber(number);
        formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_ext");
        // The form number is automatically ISV Number
        formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);

        this.getModel().setValue(NAME, name);
        this.getModel().setValue(NUMBER, formDefaultNumber);
        if (StringUtils.isNotBlank(app)) {
            // Looks up the chosen app's name for display; the id came from the parent or from an
            // existing bizapp record, so one entry is expected.
            QFilter[] qFilter = new QFilter[] {new QFilter(ID, "=", app)};
            Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", NAME, qFilter);
            DynamicObject appInfo = new ArrayList<>(map.values()).get(0);
            this.getModel().setValue(APP, appInfo.get(NAME).toString());
        }
        QFilter[] qFilters = new QFilter[] {new QFilter("form", "=", formId)};
        Map<Object, DynamicObject> mapUnit =
            BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit", qFilters);
        DynamicObject unitInfo = new ArrayList<>(mapUnit.values()).get(0);
        // The unit id comes from the original form's unit relation; the new form is later linked
        // to this same unit.
        String bizUnitId = String.valueOf(unitInfo.get("bizunit"));
        String bizUnitName = "";
        // Fall back to the unit list of the application when the unit name cannot be resolved
        try {
            bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
        } catch (NullPointerException exception) {
            // The flag is set only around getUnitListData and removed in finally, so it never
            // stays on the thread after this call, even when the call throws.
            ThreadCache.put("devportal.isCustomDev", true);
            JSONArray array;
            try {
                array = DevportalUtil.getUnitListData(bizAppId);
            } finally {
                ThreadCache.remove("devportal.isCustomDev");
            }
            // With no units, the page keeps blank fungroup and bizfununitid values, because the
            // return skips the two setValue calls at the end.
            if (array.isEmpty()) {
                return;
            }
            // Matches units by the localized text CusDevExtendObjectPlugin_0; the last match wins,
            // and with no match bizUnitName stays blank while bizUnitId keeps the relation's unit.
            for (Object o : array) {
                if (ResManager.getKDString("CusDevExtendObjectPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0])
                    .equals(((Map)o).get(NAME))) {
                    bizUnitId = (String)((Map)o).get("id");
                    bizUnitName = ResManager.getKDString("CusDevExtendObjectPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]);
                }
            }
        }
        this.getModel().setValue(FUN_GROUP, bizUnitName);
        this.getModel().setValue(BIZ_FUN_UNIT_ID, bizUnitId);

    }

    /**
     * Dispatches by control key: app opens the picker, ok runs confirm, and last hands the string
     * "last" to the parent and closes.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (APP.equals(key)) {
            // extAppIds_cache is written only by getExtAppId when several extension apps exist,
            // the only case in which it enables the app field.
            String extAppIds = this.getPageCache().get("extAppIds_cache");
            List<String> extAppIdsList = SerializationUtils.fromJsonString(extAppIds, List.class);
            getSelectApp(extAppIdsList);
        } else if (OK.equals(key)) {
            confirm();
        } else if (BTN_LAST.equals(key)) {
            this.getView().returnDataToParent(BTN_LAST);
            this.getView().close();
        }
    }

    /**
     * Runs two blocking checks before any write; each failure shows a tip and leaves the page open
     * for another try.
     */
    private void confirm() {
        String extBizAppId = (String)this.getModel().getValue(APP_ID);
        String oriBizUnitId = (String)this.getModel().getValue(BIZ_FUN_UNIT_ID);
        String oriFormId = (String)this.getView().getFormShowParameter().getCustomParam("parentId");
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam(TYPE);

        //Check whether the original form allows extension
        DynamicObject oriForm =
            BusinessDataServiceHelper.loadSingleFromCache(oriFormId, "bos_formmeta", "isextended");
        // A missing metadata row counts as extendable; only an explicit false isextended blocks.
        boolean isExtended = oriForm == null || oriForm.getBoolean("isextended");
        if (!isExtended) {
            this.getView().showTipNotification(ResManager
                .getKDString("CusDevExtendObjectPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        // Number of parallel extensions of the original form, light extensions excluded
        String count = DevportalUtil.getParallelExtCountExcludeLightExt(oriFormId);
        // The count comes back as a string; any value other than "0" blocks the save.
        if (!"0".equals(count)) {
            this.getView().showTipNotification(ResManager
                .getKDString("CusDevExtendObjectPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        saveFormAndBindForm(oriBizUnitId, extBizAppId, oriFormId, modelType);
    }

    /**
     * Returns the extension app to use for bizAppId within the current ISV, or "" when none fits,
     * and sets whether the app field is editable plus the picker's candidate cache.
     */
    private String getExtAppId(String bizAppId) {
        String extAppId = "";
        String isv = ISVService.getISVInfo().getId();
        QFilter isvFilter = new QFilter("isv", "=", isv);
        QFilter parentFilter = new QFilter("masterid", "=", bizAppId);
        QFilter[] filters = {parentFilter, isvFilter};
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
            filters);
        // Locked by default; only the several-candidates branch below unlocks it.
        this.getView().setEnable(Boolean.FALSE, new String[] {APP});
        if (dynamicObjectMap.isEmpty()) {
            // With no child apps, bizAppId itself qualifies when it belongs to the current ISV and
            // its type is "2", the value saveFormAndBindForm gives to the apps it creates.
            QFilter idFilter = new QFilter(ID, "=", bizAppId);
            QFilter[] filters1 = {idFilter, isvFilter};
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", filters1);
            if (dynamicObject != null && "2".equals(dynamicObject.get(TYPE))) {
                return bizAppId;
            }
        } else {
            if (dynamicObjectMap.size() == 1) {
                // A single child app is returned directly, with the field left locked.
                return dynamicObjectMap.keySet().iterator().next().toString();
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {APP});
                List<String> extAppIds = dynamicObjectMap.keySet().stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
                // Stores every candidate id as JSON so that a later click on app can send them to
                // the picker.
                this.getPageCache().put("extAppIds_cache", SerializationUtils.toJsonString(extAppIds));
                // Prefer the extended application with the shortest inheritance path
                String[] inheritPaths = new String[5];
                // The bound starts at 5 entries and drops to each pick's path length, so a path of
                // 5 or more entries never wins. For example, paths "a,b,c" and "a,b" give 3 first,
                // then 2, so the second app wins; on a tie the first one seen stays.
                for (DynamicObject dyn : dynamicObjectMap.values()) {
                    if (dyn.getString("inheritpath").split(",").length < inheritPaths.length) {
                        extAppId = dyn.getString("id");
                        inheritPaths = dyn.getString("inheritpath").split(",");
                    }
                }
            }
        }
        // Still "" when no child qualified or the single-app check failed.
        return extAppId;
    }

    /**
     * Validates, optionally checks DCS, then creates the extension app if needed and the blank
     * form inside one transaction, and always reports the outcome to the parent through
     * messageMap.
     */
    private void saveFormAndBindForm(String oriUnitId, String extBizAppId, String oriFormId, String modelType) {
        String extPageNumber = (String)this.getModel().getValue(NUMBER);
        ILocaleString extPageName = (ILocaleString)this.getModel().getValue(NAME);
        // Generate isv numbers
        extPageNumber = DevportalUtil.autoIsvNumber(extPageNumber);
        // Name number validation
        ILocaleString name = (ILocaleString)this.getModel().getValue(NAME);
        String number = (String)this.getModel().getValue(NUMBER);
        // Validation reads the number straight from the model; propertyChanged has already
        // ISV-normalised it on every edit.
        StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, false);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg.toString());
            return;
        }

        boolean dcsMode = DCSApiHandleUtil.checkDcsEnable();
        // The DCS check runs before the transaction, so a refused number leaves nothing written
        // and the page open.
        if (dcsMode) {
            // 检查新增表单是否有在DCS云上使用，若有则不能创建新表单
            boolean canCheckIn = DCSFormCreatePluginProxy.proxy(this)
                .canCheckInDcsAndShowTips(extPageNumber, extBizAppId);
            if (!canCheckIn) {
                return;
            }
        }
        // Marks the model unchanged before the view is closed further down.
        this.getModel().setDataChanged(false);
        Map<String, Object> messageMap = new HashMap<>(16);
        // create transaction
        String entityId = "";
        String bizpageId = "";
        String bizCloudId = "";
        // Exceptions inside are logged and not rethrown, so control always reaches the result
        // handling below.
        try (TXHandle tx = TX.required("mdl_CusDevExtendObjectPlugin_saveFormAndBindForm")) {
            // No target app: a new extension app is made by reusing the parent app record and
            // overwriting its identity fields.
            if (StringUtils.isBlank(extBizAppId)) {
                // Create a default extended application of the original application
                String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("app");
                DynamicObject parentApp =
                    BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
                // parentId is read before ID is overwritten below; reversing the order would point
                // parentid and inheritpath at the new app's own id.
                String parentId = parentApp.getString(ID);

                String parentAppCloudId = parentApp.getString("bizcloud_id");
                String extBizAppNumber = parentApp.getString("number");

                // Same two-pass scheme as the form number: an extended number, then made unique
                // within the parent's cloud with "_ext".
                extBizAppNumber = AppUtils.autoExtendedNumber(extBizAppNumber);
                extBizAppNumber = AppUtils.autoAppNumber(parentAppCloudId, extBizAppNumber, "_ext");
                extBizAppId = DBServiceHelper.genStringId();
                parentApp.set("parentid", parentId);
                // masterid keeps the root: a parent with blank masterid is the root, so its id is
                // used, otherwise its masterid is carried over.
                parentApp.set("masterid", StringUtils.isBlank(parentApp.get("masterid")) ? parentId
                    : parentApp.get("masterid"));
                String prefixValue = "";
                // The parent's id is appended to its inheritpath. For example, parent P with path
                // "A" gives "A,P", and a blank path gives "P"; getExtAppId compares these lengths.
                if (StringUtils.isNotBlank(parentApp.get("inheritpath"))) {
                    prefixValue = parentApp.get("inheritpath") + ",";
                }
                parentApp.set("inheritpath", prefixValue + parentId);
                parentApp.set("type", "2");
                parentApp.set(ID, extBizAppId);
                parentApp.set(NUMBER, extBizAppNumber);
                parentApp.set(TYPE, "2");
                AppMetadata appMetadata = AppMetaServiceHelper.getAppMetadata(parentApp);

                if (dcsMode) {
                    DynamicObject bizCloud = parentApp.getDynamicObject("bizcloud");
                    String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
                    boolean valid = DCSAppSavePluginProxy.proxy(this)
                        .checkAppNumber(extBizAppNumber, extBizAppId, parentApp.getLocaleString("name"),
                            bizCloudNumber);
                    if (!valid) {
                        // An invalid number in DCS mode stops the method with nothing sent to the
                        // parent, and the page stays open.
                        return;
                    }
                }
                AppWriter appWrite = new AppWriter();
                Map<String, Object> result = appWrite.save(appMetadata);
                // Success is compared as text, case-insensitively, so both a Boolean true and the
                // string "true" pass; a failure throws, is logged and flows to the result
                // handling.
                if (!("true".equalsIgnoreCase(result.get(KEY_SUCCESS).toString()))) {
                    LOGGER.warn(
                        "Failed to query or generate the default extended application."
                            + "Application={}", bizAppId);
                    throw new KDBizException(String.valueOf(result.get(KEY_MESSAGE)));
                }
                // Clears per-user app caches, which were built before the new app existed.
                PermissionServiceHelper.clearAllUserAppCache();
            }
            // The app's cloud id is only used in the data payload sent back on success.
            bizCloudId = AppMetaServiceHelper
                .loadAppMetadataFromCacheById(extBizAppId, false).getBizCloudID();
            entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
            bizpageId = createBlankModel(oriUnitId, extBizAppId, oriFormId, entityId, modelType,
                    extPageName, extPageNumber, messageMap);
        } catch (Exception e) {
            LOGGER.error(e);
            messageMap.put(KEY_SUCCESS, Boolean.FALSE);
            messageMap.put(KEY_MESSAGE, String.format(ResManager
                .getKDString("CusDevExtendObjectPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), extPageName));
        }

        // A message is written only on failure, so a message here means failure, and
        // success is already FALSE.
        if (messageMap.get(KEY_MESSAGE) != null) {
            messageMap.put("bizappid", extBizAppId);
            messageMap.put("bizunitid", oriUnitId);
            messageMap.put("bizpageid", bizpageId);
            this.getView().returnDataToParent(messageMap);
            this.getView().close();
        } else {
            messageMap.put("bizappid", extBizAppId);
            messageMap.put("bizunitid", oriUnitId);
            messageMap.put("bizpageid", bizpageId);
            messageMap.put(KEY_SUCCESS, Boolean.TRUE);
            messageMap.put(KEY_MESSAGE, ResManager
                .getKDString("CusDevExtendObjectPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            JSONObject arg = new JSONObject();
            arg.put("bizcloudid", bizCloudId);
            arg.put("bizappid", extBizAppId);
            arg.put("bizunitid", oriUnitId);
            arg.put("bizpageid", bizpageId);
            messageMap.put("data", arg);
            this.getView().returnDataToParent(messageMap);
            this.getView().close();
            // In DCS mode the check-in dialog for the new form opens after the page has closed.
            if (dcsMode) {
                // 打开DCS检入新表单窗口
                DCSFormCreatePluginProxy.proxy(this).checkInNewForm(bizpageId,
                    extPageNumber, extBizAppId);
            }
        }
    }

    /**
     * Only the dcsNewFormPull message box is handled, by handing it to the DCS proxy; other
     * callbacks are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }

    /**
     * Builds and saves a blank extension model, then links the new form to the original unit in
     * the extension app, and writes failures into message. It returns the new form id, or "" on
     * any failure.
     */
    private String createBlankModel(String oriUnitId, String extBizAppId, String oriFormId, String oriEntityId,
        String modelType, ILocaleString extPageName, String extPageNumber, Map<String, Object> message) {
        // Create a basic data model
        Map<String, Object> map = new HashMap<>(16);
        map.put("bizappid", extBizAppId);
        map.put("bizunitid", oriUnitId);
        map.put(NAME, extPageName);
        // The page number is passed under the id key, and the saved content later yields the new
        // form id from that same key.
        map.put(ID, extPageNumber);
        map.put("modelType", modelType);
        map.put("parentId", oriFormId);
        map.put("devType", "2");

        // Obtain the parent form entity EntityID
        String parentEntityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        // The caller passes this same entityId parameter as oriEntityId, so both keys get one
        // value; they are added only when the entity id differs from the form id, and a missing
        // entityId parameter would throw here.
        if (!(parentEntityId.equals(oriFormId))) {
            map.put("entityId", parentEntityId);
            map.put("srcBizObjId", oriEntityId);
        }

        Map<String, Object> save = new HashMap<>(16);
        String formId = "";
        // create transaction
        try (TXHandle tx = TX.required("mdl_CusDevExtendObjectPlugin_createBlankModel")) {
            try {
                MetaDataUtil metaDataUtil = new MetaDataUtil();
                Map<String, Object> content = metaDataUtil.createBlankModel(map);
                save = metaDataUtil.save(content);

                // A save result whose success key is absent counts as success; a false one reports
                // the first ErrorInfo if errors exist, otherwise message _4 formatted with the
                // page name.
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS)) {
                    message.put(KEY_SUCCESS, Boolean.FALSE);
                    if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS) && save.get(KEY_ERRORS) != null) {
                        message.put(KEY_MESSAGE,
                                ((ErrorInfo)((ArrayList)save.get(KEY_ERRORS)).get(0)).getError());
                    } else {
                        message.put(KEY_MESSAGE, String.format(ResManager
                                        .getKDString("CusDevExtendObjectPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN,
                                                new Object[0]), extPageName));
                    }
                    return formId;
                }
                formId = (String)content.get(ID);
                // The relation record is what links the new form to the original function unit
                // inside the extension app.
                DynamicObject newUnitrelform =
                    BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                newUnitrelform.set("bizapp", extBizAppId);
                newUnitrelform.set("bizunit", oriUnitId);
                newUnitrelform.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[] {newUnitrelform});
            } catch (NullPointerException nullPointerException) {
                tx.markRollback();
                LOGGER.error(nullPointerException);
                message.put(KEY_SUCCESS, Boolean.FALSE);
                message.put(KEY_MESSAGE, ResManager.getKDString("CusDevExtendObjectPlugin_5",
                                        BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                return formId;
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error(ex);
                message.put(KEY_SUCCESS, Boolean.FALSE);
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS) && save.get(KEY_ERRORS) != null) {
                    message.put(KEY_MESSAGE,
                            ((ErrorInfo)((ArrayList)save.get(KEY_ERRORS)).get(0)).getError());
                } else {
                    message.put(KEY_MESSAGE, String.format(ResManager
                                    .getKDString("CusDevExtendObjectPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN,
                                            new Object[0]), extPageName));
                }
                return formId;
            }
        }
        return formId;
    }

    /** Open the form for selecting one of the extended applications */
    private void getSelectApp(List<String> extAppIds) {
        // Opens the app picker modally with the candidate ids; the callback id routes its result
        // to closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cdp_belongapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("extAppIds", extAppIds);
        parameter.setCloseCallBack(new CloseCallBack(this, SELECT_APP_CALL_BACK));
        this.getView().showForm(parameter);
    }

    /**
     * Closing the picker without return data changes nothing; a selection sets both the shown name
     * and the appid used by confirm.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData() == null) {
            return;
        }
        String actionId = event.getActionId();
        if (SELECT_APP_CALL_BACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>)event.getReturnData();
            Map<String, Object> dataMap = (Map<String, Object>)data.get("selectApp");
            String appId = (String)dataMap.get(ID);
            String appName = (String)dataMap.get(NAME);
            this.getModel().setValue(APP, appName);
            this.getModel().setValue(APP_ID, appId);
        }

    }

    /**
     * Re-applies the ISV prefix to every number edit; beginInit and endInit keep the write-back
     * from firing propertyChanged again, which would otherwise recurse.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            String number = (String)e.getChangeSet()[0].getNewValue();
            number = DevportalUtil.autoIsvNumber(number);
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, number);
            this.getModel().endInit();
        }
    }

}
