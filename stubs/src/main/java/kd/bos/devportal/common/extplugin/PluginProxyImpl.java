/*
 * Stand-in for the platform's PluginProxyImpl: the proxy over the extension plugins registered for
 * an interface; this host registers none, so the proxy calls nothing.
 */
package kd.bos.devportal.common.extplugin;

import java.util.ArrayList;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {

    @Override
    public <T> PluginProxy<T> create(Object context, Class<T> type) {
        return new PluginProxy<>(new ArrayList<>());
    }
}
