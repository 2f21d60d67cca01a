package kd.bos.custom.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** Extending a page (bos_cusdev_extobj): EXTOBJ-1 … EXTOBJ-3. */
class CusDevExtendObjectPluginTest extends HostTestSupport {

    private static final String EXTOBJ = "bos_cusdev_extobj ";
    /** The other developer's bill, extended from the app detail of the developer's extension app. */
    private static final String[] BILL = {"open bos_cdp_appdetail bizappid=OTHERAPP01EXT", "item toolbarap extobj", "row treeentryentity 0",
        "click next"};
    /** The other developer's layout, extended from the designer's related layouts: no extension app is given. */
    private static final String[] LAYOUT = {open("OTHERBILL02", "other_bill2", "OTHERAPP02"), nav("morelayout", "custom"), "click extlayout",
        "row treeentryentity 0", "click next"};

    private static String value(String key) {
        return value("bos_cusdev_extobj", key);
    }

    /** EXTOBJ-1: the given extension app, locked; the number prefixed and "_ext"; the name; the group of the original. */
    @Test
    void defaultsComeFromTheOriginalAndTheExtensionApp() {
        List<String> lines = run(BILL);
        assertPrinted(lines, EXTOBJ + "enable false app");
        assertEquals(List.of("OTHERAPP01EXT", "合作应用扩展", "demoisv_other_bill_ext", "合作单据", "主页面", "OTHERUNITMAIN"),
                List.of(value("appid"), value("app"), value("number"), value("name"), value("fungroup"), value("bizfununitid")));
        assertEquals(List.of(EXTOBJ + "set number = bill_ext2", EXTOBJ + "set number = demoisv_bill_ext2"), run("set number bill_ext2"));
    }

    /** EXTOBJ-1: without a given app and none of the developer's: a tip, the app left blank and locked. */
    @Test
    void withoutAnExtensionAppOfTheOriginalsTheAppIsLeftBlank() {
        assertPrinted(run(LAYOUT), EXTOBJ + "visible true apptips");
        assertEquals("", value("appid"));
        assertEquals(List.of(EXTOBJ + "click app refused: disabled or hidden"), run("click app"));
    }

    /** EXTOBJ-2: of several extension apps the nearest is taken; the picker gets them all and sets the one picked; last goes back. */
    @Test
    void theAppPickerSetsTheAppAndLastGoesBack() {
        Host.update("insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fmasterid, finheritpath, ftype) values"
                + " ('OTHERAPP01EXT2', 'other_app_ext2', 'OTHERCLOUD01', 'demoisv', 'OTHERAPP01', 'OTHERAPP01,OTHERAPP01EXT', '2')");
        Host.update("insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('OTHERAPP01EXT2', 'zh_CN', '合作应用扩展二')");
        run("open bos_cusdev_extobj formid=OTHERBILL01 app=OTHERAPP01 number=other_bill name=合作单据 type=BillFormModel"
                + " entityId=OTHERBILL01 parentId=OTHERBILL01");
        assertEquals("OTHERAPP01EXT", value("appid"));
        assertEquals("bos_cdp_belongapp opened Modal of bos_cusdev_extobj {extAppIds=[OTHERAPP01EXT, OTHERAPP01EXT2]}", line(run("click app"),
                "bos_cdp_belongapp opened "));
        run("row entryentity 1", "click ok");
        assertEquals(List.of("OTHERAPP01EXT2", "合作应用扩展二"), List.of(value("appid"), value("app")));

        run("click app");
        assertEquals(List.of("bos_cdp_belongapp closed"), run("close"));
        assertEquals("OTHERAPP01EXT2", value("appid"));
        assertEquals(List.of(EXTOBJ + "returns \"last\"", EXTOBJ + "closed"), run("click last"));
    }

    /** EXTOBJ-3: the extension saved in the extension app: form and entity below the original, linked to its group. */
    @Test
    void okSavesTheExtensionAndLinksItToTheOriginalsGroup() {
        run(BILL);
        List<String> lines = run("click ok");
        Map<String, Object> form = form("demoisv_other_bill_ext");
        String id = (String) form.get("fid");
        assertPrinted(lines, EXTOBJ + "returns {\"bizpageid\":\"" + id + "\",\"data\":{\"bizpageid\":\"" + id + "\",\"bizappid\":\"OTHERAPP01EXT\","
                + "\"bizcloudid\":\"OTHERCLOUD01\",\"bizunitid\":\"OTHERUNITMAIN\"},\"bizappid\":\"OTHERAPP01EXT\",\"success\":true,"
                + "\"message\":\"CusDevExtendObjectPlugin_3\",\"bizunitid\":\"OTHERUNITMAIN\"}");
        assertEquals(List.of("2", "demoisv", "OTHERAPP01EXT", "OTHERBILL01", "OTHERBILL01", id), List.of(form.get("ftype"), form.get("fisv"),
                form.get("fbizappid"), form.get("fparentid"), form.get("fmasterid"), form.get("fentityid")));
        assertEquals("OTHERBILL01", Host.query("select fparentid from t_meta_entitydesign where fid = ?", id).get(0).get("fparentid"));
        assertEquals(1, Host.query("select 1 from t_meta_bizunitrelform where fformid = ? and fbizappid = 'OTHERAPP01EXT'"
                + " and fbizunitid = 'OTHERUNITMAIN'", id).size());
    }

    /** EXTOBJ-3: with no extension app of the original's, the developer's "_ext" app is made first; a layout's extension binds its entity. */
    @Test
    void withoutAnExtensionAppTheExtAppIsMadeFirst() {
        run(LAYOUT);
        run("click ok");
        Map<String, Object> app = Host.query("select * from t_meta_bizapp where fnumber = 'other_app2_ext'").get(0);
        assertEquals(List.of("demoisv", "OTHERAPP02", "OTHERAPP02", "OTHERAPP02", "2", "OTHERCLOUD01"), List.of(app.get("fisv"),
                app.get("fmasterid"), app.get("fparentid"), app.get("finheritpath"), app.get("ftype"), app.get("fbizcloudid")));
        Map<String, Object> form = form("demoisv_other_bill2_layout_ext");
        assertEquals(List.of(app.get("fid"), "OTHERBILL2LAYOUT01", "OTHERBILL02"), List.of(form.get("fbizappid"), form.get("fparentid"),
                form.get("fentityid")));
        assertEquals(1, Host.query("select 1 from t_meta_bizunitrelform where fformid = ? and fbizappid = ? and fbizunitid = 'OTHER2UNITMAIN'",
                form.get("fid"), app.get("fid")).size());
    }

    /** EXTOBJ-3: the original closed to or extended meanwhile, a bad number: a tip, nothing saved; DCS is asked. */
    @Test
    void okRefusesWhatMayNotBeSavedAndAsksDcs() {
        run(BILL);
        Host.update("update t_meta_formdesign set fisextended = '0' where fid = 'OTHERBILL01'");
        assertEquals(List.of(EXTOBJ + "tip CusDevExtendObjectPlugin_1"), run("click ok"));
        Host.update("update t_meta_formdesign set fisextended = '1' where fid = 'OTHERBILL01'");
        Host.update("insert into t_meta_formdesign (fid, fnumber, ftype, fisv, fparentid) values"
                + " ('OTHERBILLEXTX', 'demoisv_other_bill_x', '2', 'demoisv', 'OTHERBILL01')");
        assertEquals(List.of(EXTOBJ + "tip CusDevExtendObjectPlugin_2"), run("click ok"));
        Host.update("delete from t_meta_formdesign where fid = 'OTHERBILLEXTX'");
        assertPrinted(run("set number bill-x", "click ok"), EXTOBJ + "tip 编码只能由字母、数字和下划线组成，以字母开头，不超过36个字符。");
        assertTrue(Host.query("select 1 from t_meta_formdesign where fnumber = 'demoisv_other_bill_ext'").isEmpty());

        Host.set("dcs.enabled", "true");
        List<String> lines = run("set number other_bill_ext", "click ok");
        assertPrinted(lines, EXTOBJ + "dcs may check in demoisv_other_bill_ext of app OTHERAPP01EXT");
        line(lines, EXTOBJ + "dcs check in new form demoisv_other_bill_ext (");
    }
}
