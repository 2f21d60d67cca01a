/*
 * Stand-in for the platform's DevportalUtil: the code management settings (the saved parameters
 * that DevportalCommonUtil reads); the isolation filter of app lists (with the parameter dev_permission on, a user who
 * is no admin sees only the apps granted to them or lying in clouds granted to them); the groups
 * of an app (its function packets); numbers for new pages; page extension counts; deleting a page
 * from the database; and, beyond this host, locating a resource in the portal and the older page
 * designer, which are printed or opened as a form.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class DevportalUtil {

    public static String getCodeManageType() {
        return DevportalCommonUtil.getCodeManageType();
    }

    public static boolean isGitManageType() {
        return DevportalCommonUtil.isGitManageType();
    }

    public static String getGitCommonRemoteUrl() {
        return DevportalCommonUtil.parameter("git_url");
    }

    /** Whether app lists are narrowed to the user's grants: dev_permission on and no admin. */
    public static boolean isVerifyPermission() {
        return Host.flag("param.dev_permission") && !PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        if (!isVerifyPermission()) {
            return filters;
        }
        long userId = RequestContext.get().getCurrUserId();
        Set<String> appIds = new HashSet<>(DevVerifyServiceHelper.getPermissionAppByUser(userId));
        for (String cloudId : DevVerifyServiceHelper.getPermissionCloudByUser(userId)) {
            for (Map<String, Object> row : Host.query("select fid from t_meta_bizapp where fbizcloudid = ?", cloudId)) {
                appIds.add((String) row.get("fid"));
            }
        }
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("id", "in", appIds));
        return all.toArray(new QFilter[0]);
    }

    public static String getNoPermissionTip() {
        return DevportalVerify.getNoPermissionTip();
    }

    /** The apps of a cloud that the user may see, each with whether the user keeps it as a favourite. */
    public static Object getAppsInfoByCloudId(String bizCloudId, IFormView view) {
        QFilter[] filters = getPermissionListFilter(new QFilter[] {new QFilter("bizcloud", "=", bizCloudId)});
        JSONArray apps = new JSONArray();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,image,isv", filters)) {
            JSONObject item = new JSONObject(true);
            item.put("id", app.getString("id"));
            item.put("number", app.getString("number"));
            item.put("name", app.getString("name"));
            item.put("image", app.getString("image"));
            item.put("bizcloudid", bizCloudId);
            item.put("iscollected", !Host.query("select 1 from t_meta_shortcut where fuserid = ? and fbizappid = ?"
                    + " and fbizpageid = ' '", RequestContext.get().getCurrUserId(), app.getString("id")).isEmpty());
            apps.add(item);
        }
        return apps;
    }

    /**
     * The groups (function packets) of an app, in order: id, number, name, parentid. An extension
     * app (dev type 2) lists its master's groups first, then its own ones, marked unittype "3".
     */
    public static JSONArray getUnitListData(String bizAppId) {
        JSONArray units = new JSONArray();
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (app == null || app.getAppFunctionPackets() == null) {
            return units;
        }
        boolean isExtApp = "2".equals(app.getDevType()) && app.getMasterId() != null;
        if (isExtApp) {
            units.addAll(getUnitListData(app.getMasterId()));
        }
        for (AppFunctionPacketElement packet : app.getAppFunctionPackets()) {
            JSONObject unit = new JSONObject(true);
            unit.put("id", packet.getId());
            unit.put("number", packet.getNumber());
            unit.put("name", packet.getName() == null ? "" : packet.getName().getLocaleValue());
            unit.put("parentid", packet.getParentId());
            if (isExtApp) {
                unit.put("unittype", "3");
            }
            units.add(unit);
        }
        return units;
    }

    /** The name of a group of an app; a missing app or group is a NullPointerException. */
    public static String getBizUnitNameById(String bizAppId, String bizUnitId) {
        AppFunctionPacketElement packet = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (packet == null) {
            throw new NullPointerException("app " + bizAppId + " has no group " + bizUnitId);
        }
        return packet.getName() == null ? "" : packet.getName().getLocaleValue();
    }

    /** The developer's prefix "<isv>_" put before a number that lacks it. */
    public static String autoIsvNumber(String number) {
        String isv = AppUtils.getDeveloperInfo();
        if (number == null || number.trim().isEmpty() || isv.isEmpty() || number.toLowerCase().startsWith(isv.toLowerCase() + "_")) {
            return number;
        }
        return isv + "_" + number;
    }

    /** number + suffix, with a counter added until no form holds that number (with or without the prefix). */
    public static String autoFormNumber(String number, String suffix) {
        String candidate = number + suffix;
        for (int i = 1; formExists(candidate) || formExists(autoIsvNumber(candidate)); i++) {
            candidate = number + suffix + i;
        }
        return candidate;
    }

    /** Whether a form holds the number (ignoring case). */
    static boolean formExists(String number) {
        return !Host.query("select 1 from t_meta_formdesign where lower(fnumber) = lower(?)", number).isEmpty();
    }

    /** Whether the form so numbered is a template, which may not be extended (a tip says so). */
    public static boolean isSystemTemplate(IFormView view, String number) {
        if (Host.query("select 1 from t_meta_entitydesign where fnumber = ? and fistemplate = '1'", number).isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format("“%s”是系统模板，不能扩展。", number));
        return true;
    }

    /** How many extensions of the form the current developer has, light extensions left out. */
    public static String getParallelExtCountExcludeLightExt(String formId) {
        int count = 0;
        for (Map<String, Object> row : Host.query("select fid from t_meta_formdesign where fparentid = ? and ftype = '2'"
                + " and lower(fisv) = lower(?)", formId, AppUtils.getDeveloperInfo())) {
            count += LightExtUtil.isLightExt((String) row.get("fid")) ? 0 : 1;
        }
        return String.valueOf(count);
    }

    /** Locating a resource in the portal's tree is the client's part: printed. */
    public static void locateResourcePos(JSONObject data, IFormView view, String type) {
        Host.print(view.getFormShowParameter().getFormId(), "locate " + type + " " + data.toJSONString());
    }

    /** Opens the older page designer (the platform's form bos_designer) on a page. */
    public static void gotoPageDesinger(IFormView view, String id, String permissionEntity) {
        FormShowParameter designer = new FormShowParameter();
        designer.setFormId("bos_designer");
        designer.getOpenStyle().setShowType(ShowType.NewWindow);
        designer.setCustomParam("id", id);
        designer.setCustomParam("permissionEntity", permissionEntity);
        view.showForm(designer);
    }

    /**
     * Deletes a page from a group: its link to the group, and, when no other group links it, its
     * form metadata (and its entity metadata unless another form shares it) and every favourite of
     * it; a collected page loses the user's favourites in any case. Answers {success, message}.
     */
    public static Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId, String appType,
            String pageType, String entity) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> forms = Host.query("select fnumber, fentityid from t_meta_formdesign where fid = ?", formId);
        if (forms.isEmpty()) {
            result.put("success", false);
            result.put("message", "页面不存在或已被删除。");
            return result;
        }
        QFilter form = new QFilter("form", "=", formId);
        DeleteServiceHelper.delete("bos_devportal_unitrelform",
                new QFilter[] {form, new QFilter("bizunit", "=", bizUnitId)});
        boolean linked = QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] {form});
        if (!linked) {
            String entityId = (String) forms.get(0).get("fentityid");
            Host.update("delete from t_meta_formdesign_l where fid = ?", formId);
            Host.update("delete from t_meta_formdesign where fid = ?", formId);
            if (entityId != null && Host.query("select 1 from t_meta_formdesign where fentityid = ?", entityId).isEmpty()) {
                Host.update("delete from t_meta_entitydesign_l where fid = ?", entityId);
                Host.update("delete from t_meta_entitydesign where fid = ?", entityId);
            }
        }
        if (!linked || isCollection) {
            Host.update("delete from t_meta_shortcut where fbizpageid = ?" + (linked ? " and fuserid = ?" : ""),
                    linked ? new Object[] {formId, RequestContext.get().getCurrUserId()} : new Object[] {formId});
        }
        result.put("success", true);
        result.put("message", "删除成功。");
        return result;
    }
}
