/*
 * Tests the inherit list, whose title follows the page type and the new type. It lists an app's
 * inheritable pages by number descending, narrowed by tree node or search. In layout mode the list
 * keeps to the layouts of one entity. A number link opens the designer. Next passes the row's page
 * to the next step after checking again that the page may still be inherited. A successful result
 * goes back to the opener and closes the list, a failed one shows its message and keeps the list
 * open, and a plain close closes both.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The inherit list bos_cdp_inheritobj. */
class CusInheritCreatePluginTest extends HostTestSupport {

    /**
     * Prefix of the lines printed by the inherit list.
     */
    private static final String LIST = "bos_cdp_inheritobj ";
    /** The developer's app detail, its base data group focused, and its inherit list. */
    private static final String[] FROM_DETAIL = {"open bos_cdp_appdetail bizappid=DEMOAPP01", "node treeviewap DEMOUNITBASE",
        "item toolbarap inheritobj"};

    @Test
    void theTitleNamesWhatIsInherited() {
        // pageType=2 gives the report title; pageType=5 with newType=2 gives the copy-layout
        // title.
        assertPrinted(run("open bos_cdp_inheritobj pageType=2"), LIST + "text title = 继承报表");
        assertPrinted(run("open bos_cdp_inheritobj pageType=5 newType=2"), LIST + "text title = 复制布局");
    }

    @Test
    void theAppsInheritablePagesAreListedByNumberDescending() {
        run(FROM_DETAIL);
        // Five pages of the developer's app, in descending number order.
        assertEquals(List.of("demo_salereport", "demo_purorder", "demo_param", "demo_material", "demo_dynform"),
                rows("bos_cdp_inheritobj", "entryentity", "number"));
    }

    @Test
    void aNodeOrASearchChoosesThePagesAndLayoutsKeepToTheirEntity() {
        run("open bos_cdp_inheritobj", "node treeviewap OTHERAPP01");
        // other_noext may not be inherited, demoisv_other_material_ext is an extension
        assertEquals(List.of("other_material", "other_bill"), rows("bos_cdp_inheritobj", "entryentity", "number"));
        run("search searchap 合作单据");
        // Search matches names and again sorts descending, so other_bill2 comes before other_bill.
        assertEquals(List.of("other_bill2", "other_bill"), rows("bos_cdp_inheritobj", "entryentity", "number"));

        // an extension app lists its parent's pages; a layout list the layouts of its entity
        run("open bos_cdp_inheritobj bizAppId=STDAPP01 bizExtAppId=STDAPP01EXT pageType=5 newType=2 entityId=STDBILL01");
        // Each row is read as number and layouttype joined by a colon, still in descending number
        // order, and all three belong to STDBILL01.
        assertEquals(List.of("std_bill_layout:BillFormModel", "std_bill:BillFormModel", "demoisv_std_bill_layout:BillFormModel"),
                rows("bos_cdp_inheritobj", "entryentity", "number", "layouttype"));
    }

    @Test
    void aPagesLinkOpensItsDesigner() {
        run(FROM_DETAIL);
        // Row 0 is demo_salereport, so its link opens the designer for DEMOSALERPT01 in a new
        // window.
        assertEquals(List.of("bos_designer opened NewWindow of bos_cdp_inheritobj {id=DEMOSALERPT01, permissionEntity=bos_devportal_bizpagelist}"),
                run("link entryentity number 0"));
    }

    @Test
    void nextWantsARowOfAnInheritablePage() {
        run(FROM_DETAIL);
        assertEquals(List.of(LIST + "tip 请选择一条数据。"), run("click next"));
        // Row 1, demo_purorder, is passed both as formid and as parentId, with the group of the
        // focused tree node as bizUnitId.
        assertPrinted(run("row entryentity 1", "click next"), "bos_cdp_inheritobjnext opened Modal of bos_cdp_inheritobj \"继承对象\" "
                + "{formid=DEMOPURORDER01, parentId=DEMOPURORDER01, app=DEMOAPP01, bizExtAppId=DEMOAPP01, number=demo_purorder, name=采购订单, "
                + "modeltype=BillFormModel, layoutCreationMethod=null, bizUnitId=DEMOUNITBASE, pageType=null}");

        // the other developer stops the inheritance of a page while the list shows it
        run("open bos_cdp_inheritobj", "node treeviewap OTHERAPP01", "row entryentity 1");
        // The flag is changed after the rows were listed, so the tip proves next reads the page
        // again instead of trusting the grid.
        Host.update("update t_meta_formdesign set fisinherit = '0' where fid = 'OTHERBILL01'");
        assertEquals(List.of(LIST + "tip 本页面不允许被继承。"), run("click next"));
    }

    @Test
    void theCreatedPageGoesBackToTheAppDetail() {
        run(FROM_DETAIL);
        run("row entryentity 3", "click next", "set number material2", "set name 物料二");
        List<String> lines = run("click ok");
        // The ids of the created page are returned by the list in camelCase and the list then
        // closes.
        assertPrinted(lines, LIST + "returns {\"bizPageId\":\"" + form("demoisv_material2").get("fid") + "\",\"bizAppId\":\"DEMOAPP01\",\"bizUnitId\":\"DEMOUNITBASE\"}");
        assertPrinted(lines, LIST + "closed");
    }

    @Test
    void aFailedCreationShowsItsErrorAndAClosedOneClosesTheList() {
        run(FROM_DETAIL);
        run("row entryentity 1", "click next");
        // A failed result is passed through: the child returns and closes, and the list shows the
        // message as an error but stays open, which is why next works again below.
        assertEquals(List.of("bos_cdp_inheritobjnext returns {\"success\":false,\"message\":\"创建失败。\"}", "bos_cdp_inheritobjnext closed",
                LIST + "error 创建失败。"), run("close {\"success\":false,\"message\":\"创建失败。\"}"));
        run("click next");
        // Closing the child without a result closes the list too.
        assertEquals(List.of("bos_cdp_inheritobjnext closed", LIST + "closed"), run("close"));
    }
}
