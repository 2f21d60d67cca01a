/*
 * Stand-in for the platform's SVNManageUtil: the svn manager of an app. Svn lies beyond this host:
 * the request is printed on the plugin's form.
 */
package kd.bos.devportal.util;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class SVNManageUtil {

    public static void svnManage(String bizAppId, String bizAppNumber, String sessionId, AbstractFormPlugin plugin) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "svn manage app " + bizAppNumber + " (" + bizAppId + ")");
    }
}
