/*
 * Stand-in for the platform's DCSAppSavePluginProxy: the DCS side of saving an app. DCS lies
 * beyond this host: the check is printed on the plugin's form and the number is always free there.
 */
package kd.bos.designer.dcs.plugin;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class DCSAppSavePluginProxy {
    private final AbstractFormPlugin plugin;

    private DCSAppSavePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSAppSavePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSAppSavePluginProxy(plugin);
    }

    public boolean checkAppNumber(String number, String id, LocaleString name, String bizCloudNumber) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "dcs check app number " + number + " (" + id + ", " + name
                + ") in cloud " + bizCloudNumber);
        return true;
    }
}
