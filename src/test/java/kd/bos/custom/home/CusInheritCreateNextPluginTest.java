/*
 * Tests the last step of inheriting a page. It is reached either from the developer's app detail
 * (OWN) or from an app picked in the inherit list opened without an app (ofApp). For the
 * developer's own app, the app is fixed and the group is preset. For another developer's app, the
 * step tips when no extension exists, offers the developer's extension apps, and on OK creates a
 * missing extension app first. OK checks number, name, group and ownership, then saves the
 * inherited page with its parent, its own entity design and its group link. Copying a layout
 * instead saves a copy bound to the source entity.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The last step of inheriting, bos_cdp_inheritobjnext, with CusCreateUtil's extension app. */
class CusInheritCreateNextPluginTest extends HostTestSupport {

    /**
     * Prefix of the lines printed by the next-step form.
     */
    private static final String NEXT = "bos_cdp_inheritobjnext ";
    /** The next step for a page of the developer's app, from its app detail. */
    private static final String[] OWN = {"open bos_cdp_appdetail bizappid=DEMOAPP01", "node treeviewap DEMOUNITBASE",
        "item toolbarap inheritobj", "row entryentity 1", "click next"};

    /** The next step for row n of an app's list, opened without an app of the developer. */
    private static String[] ofApp(String appId, int row) {
        // Opening the list without an app leaves the app to be picked from the tree node.
        return new String[] {"open bos_cdp_inheritobj", "node treeviewap " + appId, "row entryentity " + row, "click next"};
    }

    @Test
    void theDevelopersAppIsFixedAnotherDevelopersAppNotExtendedYetIsTipped() {
        // From the app detail, the app is shown by name and locked, and the group comes from the
        // focused tree node DEMOUNITBASE.
        List<String> lines = run(OWN);
        assertPrinted(lines, NEXT + "set app = 示例应用");
        assertPrinted(lines, NEXT + "enable false app");
        assertPrinted(lines, NEXT + "set fungroup = 基础资料");
        // OTHERAPP02 has no extension app of this developer, so the tips area shows.
        assertPrinted(run(ofApp("OTHERAPP02", 0)), NEXT + "visible true apptips");
    }

    @Test
    void theAppIsPickedAmongTheDevelopersExtensionsAndTheGroupInTheApp() {
        run(ofApp("OTHERAPP01", 1));
        // The app pick offers the developer's extension OTHERAPP01EXT of OTHERAPP01. Once it is
        // chosen, the group pick is scoped to that extension app.
        assertPrinted(run("click app"), "bos_cdp_belongapp opened Modal of bos_cdp_inheritobjnext {extAppIds=[OTHERAPP01EXT]}");
        run("row entryentity 0", "click ok");
        assertPrinted(run("click fungroup"), "bos_devpn_fungroup opened Modal of bos_cdp_inheritobjnext {app=OTHERAPP01EXT}");
    }

    @Test
    void lastGoesBackToTheList() {
        run(OWN);
        // Last returns the plain string "last" rather than a result object.
        assertEquals(List.of(NEXT + "returns \"last\"", NEXT + "closed"), run("click last"));
    }

    @Test
    void okSavesAnInheritedPageInItsGroup() {
        run(OWN);
        // Both empty-field tips come in one line, number first.
        assertEquals(List.of(NEXT + "tip 编码不能为空。名称不能为空。"), run("click ok"));
        run("set number purorder2", "set name 采购订单二");
        run("click ok");
        Map<String, Object> form = form("demoisv_purorder2");
        // ftype "1" marks the inherited page, and its parent is the source page DEMOPURORDER01.
        assertEquals(List.of("1", "DEMOPURORDER01", "DEMOAPP01", "demoisv"),
                List.of(form.get("ftype"), form.get("fparentid"), form.get("fbizappid"), form.get("fisv")));
        // The inherited page is its own entity: fentityid equals its fid, and its entity design
        // row points back to the parent.
        assertEquals(form.get("fid"), form.get("fentityid"));
        assertEquals("DEMOPURORDER01", Host.query("select fparentid from t_meta_entitydesign where fid = ?", form.get("fid")).get(0).get("fparentid"));
        assertEquals(1, Host.query("select 1 from t_meta_bizunitrelform where fformid = ? and fbizunitid = 'DEMOUNITBASE'"
                + " and fbizappid = 'DEMOAPP01'", form.get("fid")).size());
    }

    @Test
    void copyingALayoutSavesACopyBoundToTheSameEntity() {
        // In the cusdev app detail, row 2 of the new-layout list is copy layout. Row 0 of the
        // following list is the layout to copy.
        run("open bos_cusdev_appdetail bizappid=DEMOAPP01", "set bizunit DEMOUNITPURBILL", "item toolbarap newlayout", "row entryentity 2",
                "row entryentity 0", "click next", "set number pur_copy", "set name 采购订单复制布局", "click ok");
        Map<String, Object> form = form("demoisv_pur_copy");
        // A copy is ftype "0" with no parent, and it keeps the source entity DEMOPURORDER01.
        assertEquals(List.of("0", "DEMOPURORDER01", "DEMOAPP01", "demoisv"),
                List.of(form.get("ftype"), form.get("fentityid"), form.get("fbizappid"), form.get("fisv")));
        assertEquals(null, form.get("fparentid"));
        String data = (String) form.get("fdata");
        // Inside fdata the root element takes the new id, key and name, child elements are
        // reparented to that new id, and SrcBizObjId still names the source.
        assertTrue(data.contains("\"Id\":\"" + form.get("fid") + "\",\"Key\":\"demoisv_pur_copy\",\"Name\":\"采购订单复制布局\""), data);
        assertTrue(data.contains("\"Key\":\"supplier\",\"Name\":\"供应商\",\"ParentId\":\"" + form.get("fid") + "\""), data);
        assertTrue(data.contains("\"SrcBizObjId\":\"DEMOPURORDER01\""), data);
        assertEquals(1, Host.query("select 1 from t_meta_bizunitrelform where fformid = ? and fbizunitid = 'DEMOUNITPURBILL'", form.get("fid")).size());
    }

    @Test
    void anotherDevelopersAppIsExtendedFirst() {
        // OTHERAPP02 has no extension app yet, so OK must create other_app2_ext before it saves
        // the page.
        run(ofApp("OTHERAPP02", 0));
        run("click fungroup", "close {\"selectFunUnit\":{\"id\":\"OTHER2UNITMAIN\",\"name\":\"主页面\"}}", "set number bill2_inherit", "set name 合作单据二继承");
        List<String> lines = run("click ok");
        Map<String, Object> app = Host.query("select fid, fbizcloudid, fisv, fmasterid, fparentid, finheritpath, ftype from t_meta_bizapp"
                + " where fnumber = 'other_app2_ext'").get(0);
        // The new extension app takes the parent's cloud and the developer's isv. Master, parent
        // and inherit path are all OTHERAPP02, and ftype is "2".
        assertEquals(List.of("OTHERCLOUD01", "demoisv", "OTHERAPP02", "OTHERAPP02", "OTHERAPP02", "2"), List.of(app.get("fbizcloudid"),
                app.get("fisv"), app.get("fmasterid"), app.get("fparentid"), app.get("finheritpath"), app.get("ftype")));
        Map<String, Object> form = form("demoisv_bill2_inherit");
        assertEquals(app.get("fid"), form.get("fbizappid"));
        // This result uses lowercase keys and a success flag, unlike the camelCase keys the
        // inherit list returns upward.
        assertPrinted(lines, NEXT + "returns {\"bizpageid\":\"" + form.get("fid") + "\",\"bizappid\":\"" + app.get("fid")
                + "\",\"success\":true,\"bizunitid\":\"OTHER2UNITMAIN\"}");
    }

    @Test
    void okStopsWithoutAGroupOrOnAnAppOfAnotherDeveloper() {
        run(ofApp("OTHERAPP01", 1));
        run("set number bill_inherit", "set name 合作单据继承");
        // Without a group, OK stops at a tip.
        assertEquals(List.of(NEXT + "tip 请先选择功能分组。"), run("click ok"));

        // Here the opener passes OTHERAPP01 itself as the extension app, so the permission check
        // rejects it.
        run("open bos_cdp_inheritobj bizAppId=OTHERAPP01 bizExtAppId=OTHERAPP01 fungroup=OTHERUNITMAIN", "row entryentity 1", "click next",
                "set number bill_inherit", "set name 合作单据继承");
        assertEquals(List.of(NEXT + "tip 没有该应用的操作权限，请联系管理员授权。"), run("click ok"));
        // The refused OK leaves no form row behind.
        assertTrue(Host.query("select 1 from t_meta_formdesign where fnumber = 'demoisv_bill_inherit'").isEmpty());
    }
}
