/*
 * Stand-in for the platform's MobListBillDesignerPlugin, the mobile list layout designer (its layout
 * is made by BillListCDWDesignerPlugin for "MobListMeta"). mergeMobListMeta does nothing here: the
 * project's subclass overrides it, and only that override is called.
 */
package kd.bos.newdevportal.form.designer;

import kd.bos.form.control.CustomDesigner;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MobListBillDesignerPlugin extends AbstractFormPlugin {

    protected void mergeMobListMeta(CustomDesigner designer) {
    }
}
