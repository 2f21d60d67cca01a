/*
 * Stand-in for the platform's BizAppServiceHelp: apps by number and by the forms linked to them
 * (t_meta_bizapp, bos_devportal_unitrelform and the form metadata), and the tree of clouds and
 * apps that SubSysTreeBuilder builds.
 */
package kd.bos.servicehelper.devportal;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.util.SubSysTreeBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }

    /** The app of a form by its number: the app of its group link, else the app the form belongs to. */
    public static String getAppIdByFormNum(String number) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id,bizappid",
                new QFilter[] {new QFilter("number", "=", number)});
        if (meta == null) {
            return null;
        }
        DynamicObject link = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp",
                new QFilter[] {new QFilter("form", "=", meta.getString("id"))});
        return link != null ? link.getString("bizapp") : meta.getString("bizappid");
    }

    /**
     * The tree of clouds (under the root "rootNode") and their apps (leaf type "app"), narrowed to
     * the named clouds and apps (null: all) and to the apps of the ISV (null: all); deployed and
     * visible apps only where asked. No caller here asks for the apps' groups (withUnits).
     */
    public static TreeNode getSubsysTree(String[] cloudIds, String[] appIds, String isv, String leafType, boolean onlyDeployed,
            boolean onlyVisible, boolean withUnits) {
        SubSysTreeBuilder builder = new SubSysTreeBuilder(list(cloudIds), list(appIds), isv);
        builder.setOnlyDeployed(onlyDeployed);
        builder.setOnlyVisible(onlyVisible);
        return builder.build();
    }

    private static List<String> list(String[] ids) {
        return ids == null ? null : Arrays.asList(ids);
    }
}
