/*
 * Stand-in for the platform's DCSIconOperatePluginProxy. DCS lies beyond this host: each operation
 * is printed on the plugin's form as asked.
 */
package kd.bos.designer.dcs.plugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class DCSIconOperatePluginProxy {
    private final AbstractFormPlugin plugin;

    private DCSIconOperatePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSIconOperatePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSIconOperatePluginProxy(plugin);
    }

    private void print(String text) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "dcs " + text);
    }

    public void loadDcsProjectInfo() {
        print("load project info");
    }

    public void handleDCSGitLoginCallback(ClosedCallBackEvent e) {
        print("git login returned " + e.getReturnData());
    }

    public void formIconOperate(JSONObject arg) {
        print("form operation " + arg.toJSONString());
    }

    public void handlePullCallback(ClosedCallBackEvent e) {
        print("pull returned " + e.getReturnData());
    }
}
