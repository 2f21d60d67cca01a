/*
 * Stand-in for the platform's IPluginProxyUtil: makes the proxy through which a page calls the
 * extension plugins registered for an interface.
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

public interface IPluginProxyUtil {
    <T> PluginProxy<T> create(Object context, Class<T> type);
}
