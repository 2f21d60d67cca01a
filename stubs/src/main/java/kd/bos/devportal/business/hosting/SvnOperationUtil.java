/*
 * Stand-in for the platform's SvnOperationUtil: svn operations on a page or group. Svn lies beyond
 * this host: an operation is printed on the plugin's form as asked. One that must be confirmed
 * first keeps its arguments in the page cache (svninfo) and asks Yes/No (callback
 * svnOperateCallBack), whose Yes brings the plugin back to beforeSvnOperate.
 */
package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class SvnOperationUtil {

    public static void beforeSvnOperate(String operateKey, String id, String type, String sessionId, boolean confirmed,
            AbstractFormPlugin plugin) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "svn " + operateKey + " " + type + " " + id);
    }

    public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        JSONObject info = new JSONObject(true);
        info.put("svnoperateid", id);
        info.put("svnoperatetype", type);
        info.put("svnoperatekey", operateKey);
        info.put("svnoperatesessionid", sessionId);
        plugin.getPageCache().put("svninfo", info.toJSONString());
        plugin.getView().showConfirm(String.format("确定要执行svn操作“%s”吗？", operateKey), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("svnOperateCallBack"));
    }
}
