/*
 * Stand-in for the platform's IBizPageListExtPlugin: an extension plugin of the page list, told
 * before a page designer opens (it may cancel).
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.GotoPageDesingerEvent;

public interface IBizPageListExtPlugin {
    default void gotoPageDesinger(GotoPageDesingerEvent event) {
    }
}
