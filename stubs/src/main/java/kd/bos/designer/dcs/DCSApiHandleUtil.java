/*
 * Stand-in for the platform's DCSApiHandleUtil. DCS lies beyond this host: whether it is enabled
 * comes from the setting dcs.enabled, and the git login from dcs.git.email; with no login, the
 * DCS login dialog (id chosen here: dcs_gitlogin) opens, its result going to the plugin's
 * dcsGitLoginCallback. Asked for the DCS project of an app, or whether the DCS repository holds
 * versions of an app that differ from this environment, it prints the question and knows none.
 */
package kd.bos.designer.dcs;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class DCSApiHandleUtil {

    public static boolean checkDcsEnable() {
        return Host.flag("dcs.enabled");
    }

    public static Map<String, Object> getLoginInfoOrShow(AbstractFormPlugin plugin) {
        String email = Host.setting("dcs.git.email");
        if (email.isEmpty()) {
            FormShowParameter login = new FormShowParameter();
            login.setFormId("dcs_gitlogin");
            login.getOpenStyle().setShowType(ShowType.Modal);
            login.setCloseCallBack(new CloseCallBack(plugin, "dcsGitLoginCallback"));
            plugin.getView().showForm(login);
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("gitEmail", email);
        return info;
    }

    /** The DCS project of a resource: DCS lies beyond this host, so none is known (null). */
    public static Map<String, Object> getProjectInfo(String number, String type, String cloudNumber) {
        Host.print("dcs", "project of " + type + " " + number + " in cloud " + cloudNumber + ": none known");
        return null;
    }

    /** Whether DCS holds versions of the app that differ from this environment: beyond this host, none known (false). */
    public static boolean hasDiffVersion(String cloudNumber, String appNumber) {
        Host.print("dcs", "versions of app " + appNumber + " in cloud " + cloudNumber + " differing from this environment: none known");
        return false;
    }
}
