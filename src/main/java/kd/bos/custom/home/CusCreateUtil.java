/*
 * Creates an extension app from an existing business app by reusing the parent's record under a
 * new id and number and saving it as app metadata. It reports the outcome in a result map instead
 * of throwing. The single static method runs inside a trace span and a required transaction.
 * Callers read success, message, bizAppId and bizCloudId from the map. In DCS mode the calling
 * form plugin is passed so the new number can be checked before saving.
 */
package kd.bos.custom.home;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dcs.plugin.DCSAppSavePluginProxy;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CusCreateUtil {
    private static Log LOGGER = LogFactory.getLog(CusCreateUtil.class);
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final String SPAN_TYPE = "cuscreateutil";

    private static final String EXTENDAPP = "extendApp";
    private static final String BIZAPPID = "bizAppId";
    private static final String PARENTID = "parentId";


    /**
     * The map is empty when bizAppId is blank. On success it holds the new bizAppId, bizCloudId,
     * message and success=true. A DCS rejection gives only success=false, and any exception gives
     * success=false with a formatted message.
     */
    protected static Map<String, Object> extendApp(String bizAppId, String parentId,boolean dcsMode, AbstractFormPlugin plugin) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, EXTENDAPP)) {
            // Tags are added only for realtime spans, so ordinary calls skip the extra work.
            if (span.isRealtime()) {
                span.addTag(BIZAPPID, bizAppId);
                span.addLocaleTag(PARENTID, parentId);
            }
            Map<String, Object> data = new HashMap<>(16);
            // 应用扩展直接新增一个应用
            String extBizAppId = "";
            if (StringUtils.isBlank(bizAppId)) {
                return data;
            }
            Object message = ResManager.loadKDString("应用扩展成功。", "CusCreateUtil_0",
                BOS_CUSTOM_DEVPORTAL_PLUGIN);
            try (TXHandle tx = TX.required("mdl_CusCreateUtil_saveFormAndBindForm")) {
                // A blank parentId means the app named by bizAppId is itself the parent.
                if (StringUtils.isBlank(parentId)) {
                    parentId = bizAppId;
                }
                // The loaded parent object becomes the new record: its id, number, parent and path
                // fields are overwritten below before it is converted to metadata.
                DynamicObject parentApp = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bos_devportal_bizapp");
                String parentAppCloudId = parentApp.getString("bizcloud_id");
                String extBizAppNumber = parentApp.getString("number");
                // The new number comes in two steps: the parent's number goes through
                // autoExtendedNumber, then through autoAppNumber with the parent's cloud id and
                // the _ext suffix.
                extBizAppNumber = AppUtils.autoExtendedNumber(extBizAppNumber);
                extBizAppNumber = AppUtils.autoAppNumber(parentAppCloudId, extBizAppNumber, "_ext");
                extBizAppId = DBServiceHelper.genStringId();
                parentApp.set("parentid", parentId);
                // masterid keeps the root of the chain: the parent's masterid if set, otherwise
                // the parent's id.
                parentApp.set("masterid", StringUtils.isBlank(parentApp.get("masterid")) ? parentId : parentApp.get("masterid"));
                String prefixValue = "";
                // The path grows by one entry per level; for example, a parent with inheritpath
                // "A,B" and id C gives "A,B,C", and one with no path gives just "C".
                if (StringUtils.isNotBlank(parentApp.get("inheritpath"))) {
                    prefixValue = parentApp.get("inheritpath") + ",";
                }
                parentApp.set("inheritpath", prefixValue + parentId);
                parentApp.set("id", extBizAppId);
                parentApp.set("number", extBizAppNumber);
                // 设置应用类型为扩展应用
                parentApp.set("type", "2");
                AppMetadata appMetadata = AppMetaServiceHelper.getAppMetadata(parentApp);

                // In DCS mode the new number, id, name and cloud number must pass the DCS check,
                // otherwise nothing is saved and success=false is returned.
                if (dcsMode) {
                    DynamicObject bizCloud = parentApp.getDynamicObject("bizcloud");
                    String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
                    if (!DCSAppSavePluginProxy.proxy(plugin).checkAppNumber(extBizAppNumber, extBizAppId, parentApp.getLocaleString("name"), bizCloudNumber)) {
                        data.put("success", false);
                        return data;
                    }
                }
                Map<String, Object> result;
                AppWriter appWrite = new AppWriter();
                result = appWrite.save(appMetadata);
                if (span.isRealtime()) {
                    span.addLocaleTag("result", result);
                }
                boolean success;
                // A failed save becomes a KDBizException, so the catch below builds the failure
                // map with the save's own message.
                if (!"true".equalsIgnoreCase(result.get("success").toString())) {
                    LOGGER.warn("Failed to query or generate the default extended application.Application={}", bizAppId);
                    throw new KDBizException(String.valueOf(result.get("message")));
                }
                // 清除所有用户的应用缓存
                PermissionServiceHelper.clearAllUserAppCache();
                success = true;
                String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(extBizAppId, false).getBizCloudID();
                data.put(BIZAPPID, extBizAppId);
                data.put("bizCloudId", bizCloudId);
                data.put("message", message);
                data.put("success", success);
                return data;
            } catch (Exception ex) {
                message = String.format(ResManager.loadKDString("应用扩展失败：%s。", "CusCreateUtil_1", BOS_CUSTOM_DEVPORTAL_PLUGIN), ex.getMessage());
                LOGGER.error(ex);
                boolean success = false;
                data.put("message", message);
                data.put("success", success);
                return data;
            }
        }
    }

}
