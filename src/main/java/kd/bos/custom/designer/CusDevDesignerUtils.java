/*
 * Provides static helpers for the custom designer. openDesigner uses a form number to choose
 * between the new "custom_designer" page and the older page designer, based on the form's model
 * type and on the ISV of the form or, for type "2" forms, of its master form. convertTo turns
 * designer content maps into metadata after merging container data from the parent page cache. The
 * remaining methods read the stack-trace public parameter and build or write operation and
 * metadata logs.
 */
package kd.bos.custom.designer;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.isv.ISVService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.ExceptionUtils;

public class CusDevDesignerUtils {
    private static final Log log = LogFactory.getLog(CusDevDesignerUtils.class);

    /**
     * 业务操作键：测试保存。
     */
    private static final String TEST_SAVE = "testsave";
    /**
     * 业务操作键：测试部署；
     */
    private static final String TEST_DEPLOY = "testdeploy";

    /**
     * Built once when the class loads: the standard ISVs plus "test". Forms whose checked ISV is
     * not in this set open in the older designer.
     */
    private static final Set<String> standardIsv;
    static {
        Set<String> set = new HashSet<>(ISVService.getStandardIsvs());
        set.add("test");
        standardIsv = set;
    }

    public static void openDesigner(IFormView formView, String formNumber) {
        String id = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        QFilter qFormId = new QFilter("form", "=", id);
        // Loads the relation row linking the form to its business app; its bizapp value becomes
        // the app id passed to the new designer.
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[]{qFormId});

        // 没有对应的信息
        if (StringUtils.isBlank(pageRelInfo)) {
            // With no relation row, the user gets a tip naming the form number and nothing opens.
            formView.showTipNotification(String.format(ResManager.loadKDString("页面跳转失败，编码为“%s”。", "CusDevDesignerUtils_0", "bos-custom-devportal-plugin", new Object[0]),formNumber));
            return;
        }

        String appId = pageRelInfo.getString("bizapp");
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        // Any model type rejected by isSupport falls back to the older page designer before the
        // ISV is checked.
        String modelType = (String) pageInfo.get("modeltype");
        //不支持的模型类型直接跳转旧版设计器
        if (!isSupport(modelType)) {
            gotoPageDesinger(formView, id);
            return;
        }


        String pageType = pageInfo.getString("type");
        String checkedIsv = pageInfo.getString("isv");
        //扩展单据取基础单据的isv，决定是否跳转旧元数据页面
        if ("2".equals(pageType)) {
            String masterId = pageInfo.getString("masterid");
            if (StringUtils.isNotBlank(masterId)) {
                DynamicObject masterPage = BusinessDataServiceHelper.loadSingleFromCache(masterId, "bos_formmeta");
                if (masterPage != null) {
                    checkedIsv = masterPage.getString("isv");
                }
            }
        }

        // A blank ISV skips the check and continues to the new designer.
        if (StringUtils.isNotBlank(checkedIsv)) {
            //非标准isv跳转旧版设计器
            if (!standardIsv.contains(checkedIsv)) {
                gotoPageDesinger(formView, id);
                return;
            }
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("custom_designer");
        fsp.setCustomParam("openformnumber", formNumber);
        fsp.getOpenStyle().setShowType(ShowType.NewWindow);
        fsp.setClientParam("customdesigner", "true");
        // bizext is always false on this path.
        fsp.setCustomParam("bizext", false);

        fsp.setCustomParam("id", id);
        fsp.setCustomParam("bizappid", appId);
        fsp.setClientParam("modelver", DomainModelType.getVersion());
        // The ext flags depend on the form's own ISV, not the master's. For example, a type "2"
        // form whose own ISV is "kdxk" gets no ext flag even when its master is standard.
        if ("2".equals(pageInfo.getString("type"))) {
            String isv = pageInfo.getString("isv");
            if (!"kdxk".equals(isv)) {
                fsp.setClientParam("ext", "true");
                fsp.setCustomParam("ext", "true");
            }
        }
        formView.showForm(fsp);
    }


    /**
     * Only these eight model type names are supported; every other name returns false.
     */
    private static boolean isSupport(String modelType){
        switch(modelType) {
            case "BaseFormModel":
            case "BillFormModel":
            case "DynamicFormModel":
            case "UserGuideFormModel":
            case "CardModel":
            case "WidgetFormModel":
            case "MobileBillFormModel":
            case "MobileFormModel":
                return true;
            default: return false;
        }
    }


    private static void gotoPageDesinger(IFormView view, String id) {
        DevportalUtil.gotoPageDesinger(view, id, "bos_devportal_bizpagelist");
    }


    public static AbstractMetadata convertTo(String modelType, Map<String, Object> content, IFormView mainDesignerView) {
        // Container data is stored as JSON under "metaContainerData". Its "entitymeta" and
        // "formmeta" entries are removed so the content's own copies survive, while any other key
        // overwrites the same key in the caller's content map.
        if(StringUtils.isNotBlank(mainDesignerView.getPageCache().get("metaContainerData"))) {
            Map<String, Object> metaContainerData = (Map<String, Object>) SerializationUtils.fromJsonString(mainDesignerView.getPageCache().get("metaContainerData"), Map.class);
            metaContainerData.remove("entitymeta");
            metaContainerData.remove("formmeta");
            content.putAll(metaContainerData);
        }

        AbstractMetadata metadata = new DesignerData().convertTo(content, modelType);
        // Only form metadata gets its root language, taken from the content's "language" entry.
        if (metadata instanceof FormMetadata) {
            ((FormMetadata) metadata).getRootAp().setLanguage((String) content.get("language"));
        }
        return metadata;
    }

    /**
     * Returns the "showstacktrace" public parameter. It returns false when the cache is empty or
     * the key is absent, and true when reading fails, including when the cast of a non-Boolean
     * value throws inside the try.
     */
    public static boolean isShowStackTrace() {
        try {
            Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
            if (cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    return (Boolean) isShowStackTrace;
                }
            }
        } catch (Throwable ex) {
            log.error("获取公共参数失败.", ex);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds, but does not write, an operation log entry for a successful form metadata save. The
     * user, org, client type and IP come from the request context, the app id comes from the app
     * numbered "ide", and formId is used as both the business object and the keyword.
     */
    public static OpLogAppInfo buildSaveMetaLog(String formId) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        MultiLangEnumBridge formDesignerSave = new MultiLangEnumBridge("保存表单元数据", "CusDevDesignerUtils_1","bos-custom-devportal-plugin");
        MultiLangEnumBridge desc = new MultiLangEnumBridge("表单元数据保存成功", "CusDevDesignerUtils_2","bos-custom-devportal-plugin");
        logInfo.setOpName("saveFormMeta", formDesignerSave);
        logInfo.setStatus("1");
        logInfo.setKeyWord(formId);
        logInfo.setOpDesc(desc, new String[0]);
        return logInfo;
    }


    /**
     * Each call takes a new global id. For extension forms the operation key chooses between the
     * extension save and deploy log types, and any other key writes nothing; for other forms the
     * form-design type is always used. Failures are only logged, so the caller never sees an
     * exception.
     */
    public static void writeMetaServiceLog(String formId, String formNumber, boolean bizExt, String bizOperateKey) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if (bizExt) {
                if (TEST_SAVE.equals(bizOperateKey)) {
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(), fid, MetaType.Form.getValue());
                } else if (TEST_DEPLOY.equals(bizOperateKey)) {
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtDeploy.getValue(), fid, MetaType.Form.getValue());
                }
            } else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
            }
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
