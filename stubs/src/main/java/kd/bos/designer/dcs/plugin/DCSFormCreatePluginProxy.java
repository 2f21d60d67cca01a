/*
 * Stand-in for the platform's DCSFormCreatePluginProxy: the DCS side of creating a form. DCS lies
 * beyond this host: each request is printed on the plugin's form, a new number is always free
 * there, and the answer to a pull confirm is only printed.
 */
package kd.bos.designer.dcs.plugin;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class DCSFormCreatePluginProxy {
    private final AbstractFormPlugin plugin;

    private DCSFormCreatePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSFormCreatePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSFormCreatePluginProxy(plugin);
    }

    private void print(String text) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "dcs " + text);
    }

    public boolean canCheckInDcsAndShowTips(String number, String bizAppId) {
        print("may check in " + number + " of app " + bizAppId);
        return true;
    }

    public void checkInNewForm(String formId, String number, String bizAppId) {
        print("check in new form " + number + " (" + formId + ") of app " + bizAppId);
    }

    public void handlePullFormConfirmCallback(MessageBoxClosedEvent e) {
        print("pull form answered " + e.getResult());
    }
}
