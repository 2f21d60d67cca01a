/*
 * Stand-in for the platform's AppUtils: the developer identity, page permissions of the current
 * user, whether an ISV is one of the platform's standard developers (host setting isv.standard),
 * ownership and deletability of resources, free numbers for new apps, and the operation log,
 * which lies beyond this host and is printed.
 */
package kd.bos.devportal.common.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppUtils {

    /** The developer (ISV) id, or "" when none can be read. */
    public static String getDeveloperInfo() {
        try {
            return ISVService.getISVInfo().getId();
        } catch (KDException e) {
            return "";
        }
    }

    public static boolean checkPagePermission(String entity, String permItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, null, entity, permItem) == 1;
    }

    public static boolean isKingdeeIsv(String isv) {
        return ISVService.hasStandardRule(isv);
    }

    /** Whether the app belongs to the current developer (its ISV is the developer's). */
    public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
        if (bizAppId == null || bizAppId.trim().isEmpty()) {
            return false;
        }
        for (Map<String, Object> row : Host.query("select fisv from t_meta_bizapp where fid = ?", bizAppId)) {
            String isv = (String) row.get("fisv");
            return isv != null && isv.trim().equalsIgnoreCase(getDeveloperInfo());
        }
        return false;
    }

    /**
     * Whether a page may be deleted: not while another page inherits or extends it (a tip tells
     * so on the view).
     */
    public static boolean checkDeleteResource(String formId, String bizAppId, IFormView view, String type, String from) {
        StringBuilder users = new StringBuilder();
        for (Map<String, Object> row : Host.query("select fnumber from t_meta_formdesign where fid <> ?"
                + " and (fparentid = ? or fmasterid = ?)", formId, formId, formId)) {
            users.append(users.length() == 0 ? "" : "、").append(row.get("fnumber"));
        }
        if (users.length() > 0) {
            view.showTipNotification(String.format("页面已被“%s”继承或扩展，不能删除。", users));
            return false;
        }
        return true;
    }

    /** The number for an extension of something numbered so: the current developer's prefix taken off. */
    public static String autoExtendedNumber(String number) {
        String prefix = getDeveloperInfo() + "_";
        return number != null && number.toLowerCase().startsWith(prefix.toLowerCase()) ? number.substring(prefix.length()) : number;
    }

    /** number + suffix, with a counter added until no app holds that number. */
    public static String autoAppNumber(String bizCloudId, String number, String suffix) {
        String candidate = number + suffix;
        for (int i = 1; !Host.query("select 1 from t_meta_bizapp where lower(fnumber) = lower(?)", candidate).isEmpty(); i++) {
            candidate = number + suffix + i;
        }
        return candidate;
    }

    /** The operation log lies beyond this host: printed. */
    public static void addOpLog(String entity, String opKey, String logEntity, String appId, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, String... args) {
        Host.print("oplog", entity + " " + opKey + " " + opName.loadKDString() + ": " + opDesc.loadKDString());
    }
}
