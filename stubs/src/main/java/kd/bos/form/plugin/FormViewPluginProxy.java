/*
 * Stand-in for the platform's FormViewPluginProxy: the plugins of a page, in the order its form
 * definition lists them.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = Collections.unmodifiableList(new ArrayList<>(plugIns));
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
