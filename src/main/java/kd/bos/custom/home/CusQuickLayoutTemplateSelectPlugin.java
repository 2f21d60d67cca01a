/*
 * Reuses the inherited quick layout template selection unchanged under its own class.
 */
package kd.bos.custom.home;

import kd.bos.newdevportal.page.QuickLayoutTemplateSelectPlugin;

public class CusQuickLayoutTemplateSelectPlugin extends QuickLayoutTemplateSelectPlugin {
}
