/*
 * Stand-in for the platform's PluginProxy: the extension plugins of an extension point, each
 * called in turn. The host registers no extension plugins unless the proxy is made with some.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    /** Host side: a proxy over these plugins. */
    public PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Calls each plugin and returns their answers in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
