/*
 * Extends BizHierarchyPlugin without adding or overriding anything, so it behaves exactly like its
 * parent.
 */
package kd.bos.custom.devportal.plugin;

import kd.bos.devportal.plugin.BizHierarchyPlugin;

public class CusDevHierarchyPlugin extends BizHierarchyPlugin {
}
