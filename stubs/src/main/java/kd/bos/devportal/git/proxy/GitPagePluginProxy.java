/*
 * Stand-in for the platform's GitPagePluginProxy: the git operations of a page list. Git lies
 * beyond this host: each operation is printed on the plugin's form as asked.
 */
package kd.bos.devportal.git.proxy;

import java.util.Arrays;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class GitPagePluginProxy {
    private final AbstractFormPlugin plugin;

    private GitPagePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static GitPagePluginProxy getProxy(AbstractFormPlugin plugin) {
        return new GitPagePluginProxy(plugin);
    }

    public void invoke(String method, Object[] args) {
        Host.print(plugin.getView().getFormShowParameter().getFormId(), "git " + method + " " + Arrays.toString(args));
    }
}
