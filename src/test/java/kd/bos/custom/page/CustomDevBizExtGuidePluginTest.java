package kd.bos.custom.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** The extend-object guide (bos_cusdev_extguide): EXTGUIDE-1 … EXTGUIDE-3. */
class CustomDevBizExtGuidePluginTest extends HostTestSupport {

    private static final String GUIDE = "bos_cusdev_extguide ";
    /** The app detail of the developer's extension of the other developer's app, and its extobj. */
    private static final String DETAIL = "open bos_cdp_appdetail bizappid=OTHERAPP01EXT";
    private static final String EXTOBJ = "item toolbarap extobj";

    private static List<String> rows() {
        return treeRows("bos_cusdev_extguide", "treeentryentity", "number");
    }

    /** EXTGUIDE-1: the master app's pages that may be extended, the developer's extensions nested; a search within the app. */
    @Test
    void listsThePagesOfTheMasterAppWithTheirExtensionsNested() {
        assertPrinted(run(DETAIL, EXTOBJ), GUIDE + "opened Modal of bos_cdp_appdetail {bizAppId=OTHERAPP01, bizExtAppId=OTHERAPP01EXT}");
        assertEquals(List.of("1:other_bill", "2:other_material", "3:demoisv_other_material_ext<2"), rows());
        run("search searchap 物料");
        assertEquals(List.of("4:other_material", "5:demoisv_other_material_ext<4"), rows());
    }

    /** EXTGUIDE-1: without an app, the first cloud's apps, a clicked app's pages, a search over all apps; in layout mode an entity's layouts. */
    @Test
    void theTreePicksTheAppsAndTheLayoutModeTheEntitysLayouts() {
        List<String> lines = run("open bos_cusdev_extguide");
        assertPrinted(lines, GUIDE + "tree treeviewap focus DEMOCLOUD01");
        assertEquals("demo_material", rows().get(0).split(":")[1]);
        run("node treeviewap OTHERAPP02");
        assertEquals(List.of("other_bill2", "other_bill2_layout"), rows().stream().map(row -> row.split(":")[1]).sorted().toList());
        assertPrinted(run("search searchap other_bill2_layout"), GUIDE + "tree treeviewap focus rootNode");
        assertEquals("other_bill2_layout", rows().get(0).split(":")[1]);

        run("open bos_cusdev_extguide entityId=STDBILL01 pageType=5");
        assertEquals(List.of("1:std_bill_layout", "2:demoisv_std_bill_layout_ext<1", "3:demoisv_std_bill_layout"), rows());
        assertEquals("PCLayout", Host.current().getModel().getValue("type", 0));
    }

    /** EXTGUIDE-2: no row, the developer's own page, a page already extended, a template: tips; else the creation opens. */
    @Test
    void nextRefusesWithATipOrOpensTheCreation() {
        run(DETAIL, EXTOBJ);
        assertEquals(List.of(GUIDE + "tip CustomDevBizExtGuidePlugin_0"), run("click next"));
        assertEquals(List.of(GUIDE + "tip CustomDevBizExtGuidePlugin_4"), run("row treeentryentity 2", "click next"));
        assertEquals(List.of(GUIDE + "tip CustomDevBizExtGuidePlugin_2"), run("row treeentryentity 1", "click next"));
        assertPrinted(run("row treeentryentity 0", "click next"), "bos_cusdev_extobj opened Modal of bos_cusdev_extguide {formid=OTHERBILL01,"
                + " app=OTHERAPP01, number=other_bill, name=合作单据, type=BillFormModel, entityId=OTHERBILL01, parentId=OTHERBILL01,"
                + " bizExtAppId=OTHERAPP01EXT}");

        run("close", "open bos_cdp_appdetail bizappid=STDAPP01EXT", "item toolbarap extobj");
        int template = rows().stream().map(row -> row.split(":")[1]).toList().indexOf("std_billtpl");
        assertEquals(List.of(GUIDE + "tip “std_billtpl”是系统模板，不能扩展。"), run("row treeentryentity " + template, "click next"));
    }

    /** EXTGUIDE-2: a page closed to extension after the guide listed it. */
    @Test
    void aPageClosedToExtensionMeanwhileIsRefused() {
        run(DETAIL, EXTOBJ, "row treeentryentity 0");
        Host.update("update t_meta_formdesign set fisextended = '0' where fid = 'OTHERBILL01'");
        assertEquals(List.of(GUIDE + "tip CustomDevBizExtGuidePlugin_1"), run("click next"));
    }

    /** EXTGUIDE-3: a made extension goes back to the app detail; a failure is shown, a cancel closes the guide. */
    @Test
    void theResultGoesBackOrIsShownAndACancelCloses() {
        run(DETAIL, EXTOBJ, "row treeentryentity 0", "click next");
        assertEquals(List.of("bos_cusdev_extobj returns {\"success\":false,\"message\":\"扩展失败\"}", "bos_cusdev_extobj closed",
                GUIDE + "error 扩展失败"), run("close {\"success\":false,\"message\":\"扩展失败\"}"));
        run("click next");
        assertEquals(List.of("bos_cusdev_extobj closed", GUIDE + "closed"), run("close"));
        assertNull(Host.find("bos_cusdev_extguide"));

        List<String> lines = run(EXTOBJ, "row treeentryentity 0", "click next", "click ok");
        String id = (String) form("demoisv_other_bill_ext").get("fid");
        assertPrinted(lines, GUIDE + "returns {\"bizAppId\":\"OTHERAPP01EXT\",\"bizUnitId\":\"OTHERUNITMAIN\",\"isExtend\":\"yes\",\"bizPageId\":\"" + id + "\"}");
    }
}
