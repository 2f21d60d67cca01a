/*
 * Scripts the app detail page bos_cdp_appdetail through the host and checks the lines it prints
 * and the rows it leaves in the database. The tests cover the group tree and the page cards and
 * grid it fills, group and page search, the dialogs opened by toolbar items, tree icons and card
 * actions, and what each dialog's close payload does to the page and the tables. They also cover
 * the gates for production, developer permissions, page locks and apps owned by others. Tests open
 * an app with OPEN or OPEN_EXT and select a row or node before the command that acts on it. Some
 * first change host settings with Host.set or insert rows to reach a branch.
 */
package kd.bos.custom.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** The app detail (bos_cdp_appdetail): DETAIL-1 … DETAIL-25 and their gates. */
class CdpAppDetailPluginTest extends HostTestSupport {

    /**
     * Prefix of the lines this page prints, trailing space included.
     */
    private static final String FORM = "bos_cdp_appdetail ";
    private static final String OPEN = "open bos_cdp_appdetail bizappid=DEMOAPP01";
    private static final String OPEN_EXT = "open bos_cdp_appdetail bizappid=DEMOAPP01EXT";

    /** The page numbers that the entry sent when it last bound. */
    private static List<String> numbers(List<String> lines, String entry) {
        // The grid entry names its number column gridnumber while the card entry uses number, so
        // the field is chosen by entry name.
        return bound(lines, "bos_cdp_appdetail", entry, "gridentryentity".equals(entry) ? "gridnumber" : "number");
    }

    private static String tree(List<String> lines) {
        // The last tree add line holds the whole tree, so tests compare the tree as one string.
        return lastLine(lines, FORM + "tree treeviewap add ");
    }

    @Test
    void opensWithTheGroupTreeAndThePagesOfTheFocusedGroup() {
        // Opening with bizUnitId and bizPageId focuses that group and selects the given page
        // within it. The layout is index 1 of the group's two pages.
        List<String> lines = run(OPEN + " bizUnitId=DEMOUNITPURBILL bizPageId=DEMOPURLAYOUT01");
        String icons = " {codemanage,editunit,deleteunit}";
        // Every group of the own app carries the codemanage, editunit and deleteunit icons. The
        // purchase group is nested under the bill group.
        assertEquals(FORM + "tree treeviewap add all 全部 [DEMOUNITMAIN 主页面" + icons + ", DEMOUNITBASE 基础资料" + icons + ", DEMOUNITBILL 业务单据"
                + icons + " [DEMOUNITPURBILL 采购单据" + icons + "], DEMOUNITREPORT 报表" + icons + ", DEMOUNITEMPTY 待整理" + icons + "]", tree(lines));
        assertPrinted(lines, FORM + "tree treeviewap focus DEMOUNITPURBILL");
        assertEquals(List.of("demo_purorder", "demo_purorder_layout"), numbers(lines, "entryentity"));
        // Cards and grid are bound with the same pages in the same order.
        assertEquals(numbers(lines, "entryentity"), numbers(lines, "gridentryentity"));
        assertPrinted(lines, FORM + "select entryentity [1]");
        // The layout card keeps its modeltype PCLayout in the bound data.
        assertTrue(lastLine(lines, FORM + "bind entryentity ").contains("\"modeltype\":\"PCLayout\""));

        // Without a bizappid, the page refuses with an error instead of loading.
        assertPrinted(run("open bos_cdp_appdetail"), FORM + "error 请先创建应用。");
    }

    @Test
    void cachesTheSessionOfTheClientAndAsksDcsForDifferences() {
        // With dcs.enabled, the page schedules the dcsShowTip client callback and asks dcs which
        // versions of the app differ.
        Host.set("dcs.enabled", "true");
        // The gitmsg callback gives the page session S1, which the commit of the page created
        // later reuses.
        List<String> lines = run(OPEN, "callback gitmsg {\"actonResult\":\"S1\"}", "callback dcsShowTip", "item toolbarap newobj",
                "close {\"bizAppId\":\"DEMOAPP01\",\"bizPageId\":\"DEMOSALERPT01\",\"bizUnitId\":\"DEMOUNITREPORT\"}");
        // The tip is delayed on the client by 100 ms rather than shown during load.
        assertPrinted(lines, FORM + "client callback dcsShowTip after 100 ms");
        assertPrinted(lines, "dcs versions of app demo_app in cloud demo_cloud differing from this environment: none known");
        assertPrinted(lines, "git commit page demo_salereport (DEMOSALERPT01) of app DEMOAPP01 in session S1");
    }

    @Test
    void aGroupShowsItsPages() {
        // Selecting a node lists only the pages of that group.
        assertEquals(List.of("demo_salereport"), numbers(run(OPEN, "node treeviewap DEMOUNITREPORT"), "entryentity"));
    }

    @Test
    void findingAGroupStepsThroughTheMatchesAndABlankTextResets() {
        run(OPEN);
        // The first search focuses the first group whose name matches. Repeating the same text
        // moves to the next match and wraps back to the first after the last one.
        assertPrinted(run("search searchunitap 单据"), FORM + "tree treeviewap focus DEMOUNITBILL");
        List<String> next = run("search searchunitap 单据");
        assertPrinted(next, FORM + "tree treeviewap focus DEMOUNITPURBILL");
        assertEquals(List.of("demo_purorder", "demo_purorder_layout"), numbers(next, "entryentity"));
        assertPrinted(run("search searchunitap 单据"), FORM + "tree treeviewap focus DEMOUNITBILL");
        // A blank search focuses all again and lists all six pages.
        List<String> reset = run("search searchunitap");
        assertPrinted(reset, FORM + "tree treeviewap focus all");
        assertEquals(6, numbers(reset, "entryentity").size());
    }

    @Test
    void searchingPagesFiltersByNumberOrName() {
        run(OPEN);
        // Page search matches the number regardless of case (ORDER finds demo_purorder) or the
        // name, and it filters cards and grid alike.
        assertEquals(List.of("demo_purorder", "demo_purorder_layout"), numbers(run("search searchformap ORDER"), "entryentity"));
        assertEquals(List.of("demo_material"), numbers(run("search searchformap 物料"), "gridentryentity"));
        assertEquals(6, numbers(run("search searchformap"), "entryentity").size());
    }

    @Test
    void switchesBetweenCardsAndGrid() {
        run(OPEN);
        // btngrid hides the cards and shows the grid. gridiconflex prints nothing while the grid
        // is already shown, and cardiconflex switches back.
        List<String> grid = run("click btngrid");
        assertPrinted(grid, FORM + "visible false entryentity");
        assertPrinted(grid, FORM + "visible true gridentryentity");
        assertTrue(run("click gridiconflex").isEmpty());
        assertPrinted(run("click cardiconflex"), FORM + "visible true entryentity");
    }

    @Test
    void editLinkAndDoubleClickOpenTheDesigner() {
        String designer = "bos_designer opened NewWindow of bos_cdp_appdetail {id=DEMOPURORDER01, permissionEntity=bos_devportal_bizpagelist}";
        // Edit with no row selected prints only a tip.
        assertPrinted(run(OPEN, "click edit"), FORM + "tip 请选择一条记录。");
        // Selecting row 3 and clicking edit, clicking the grid name link, and double-clicking the
        // row each open the designer for DEMOPURORDER01 in a new window. switch returns to the app
        // detail page before each next try.
        assertPrinted(run("row entryentity 3", "click edit"), designer);
        assertPrinted(run("switch bos_cdp_appdetail", "link gridentryentity gridname 3"), designer);
        assertPrinted(run("switch bos_cdp_appdetail", "row entryentity 3 double"), designer);
    }

    @Test
    void newObjectOpensTheGuideOnTheFocusedGroupElseTheFirst() {
        // With no node picked, the guide gets the first group, DEMOUNITMAIN, as both bizunitid and
        // fungroup.
        assertPrinted(run(OPEN, "item toolbarap newobj"), "bos_cdp_pagenewguide opened Modal of bos_cdp_appdetail \"新建对象\""
                + " {app=DEMOAPP01, bizExtAppId=DEMOAPP01, bizunitid=DEMOUNITMAIN, fungroup=DEMOUNITMAIN}");
        // close dismisses the guide without a payload. After DEMOUNITBASE is picked, the guide
        // follows the focused group.
        assertPrinted(run("close", "node treeviewap DEMOUNITBASE", "item toolbarap newobj"),
                "bos_cdp_pagenewguide opened Modal of bos_cdp_appdetail \"新建对象\" {app=DEMOAPP01, bizExtAppId=DEMOAPP01,"
                        + " bizunitid=DEMOUNITBASE, fungroup=DEMOUNITBASE}");
    }

    @Test
    void inheritingInAnExtensionAppWorksOnItsMaster() {
        // In the extension app, app and bizAppId carry the master DEMOAPP01 while bizExtAppId
        // keeps the extension, so inheritance works on the master's objects.
        assertPrinted(run(OPEN_EXT, "node treeviewap DEMOEXTUNITMAIN", "item toolbarap inheritobj"), "bos_cdp_inheritobj opened Modal of"
                + " bos_cdp_appdetail \"继承对象\" {app=DEMOAPP01, bizAppId=DEMOAPP01, bizExtAppId=DEMOAPP01EXT, bizunitid=DEMOEXTUNITMAIN,"
                + " fungroup=DEMOEXTUNITMAIN}");
    }

    @Test
    void extendingIsOfferedToTheOwnerOfAnExtensionApp() {
        assertPrinted(run(OPEN_EXT, "item toolbarap extobj"),
                "bos_cusdev_extguide opened Modal of bos_cdp_appdetail {bizAppId=DEMOAPP01, bizExtAppId=DEMOAPP01EXT}");
        // On the master app the extend item is disabled or hidden, so the host refuses the click.
        assertPrinted(run(OPEN, "item toolbarap extobj"), FORM + "item extobj refused: disabled or hidden");
    }

    @Test
    void aCreatedPageIsSavedFocusedAndOpened() {
        // The guide's close payload names the created page. It is committed to git with a null
        // session because no gitmsg callback ran, its group is focused, its card is selected as
        // index 0, and the designer opens.
        List<String> lines = run(OPEN_EXT, "item toolbarap extobj",
                "close {\"bizAppId\":\"DEMOAPP01EXT\",\"bizPageId\":\"DEMOMATEXT01\",\"bizUnitId\":\"DEMOEXTUNITMAIN\"}");
        assertPrinted(lines, "git commit page demo_material_ext (DEMOMATEXT01) of app DEMOAPP01EXT in session null");
        assertPrinted(lines, FORM + "tree treeviewap focus DEMOEXTUNITMAIN");
        assertEquals(List.of("demo_material_ext"), numbers(lines, "entryentity"));
        assertPrinted(lines, FORM + "select entryentity [0]");
        assertPrinted(lines, "bos_designer opened NewWindow of bos_cdp_appdetail {id=DEMOMATEXT01, permissionEntity=bos_devportal_bizpagelist}");
    }

    @Test
    void groupsAreAddedEditedAndDeleted() {
        run(OPEN);
        assertPrinted(run("click newbizunit"), "bos_devp_metadataunit opened Modal of bos_cdp_appdetail \"新增功能分组\" {bizappid=DEMOAPP01}");
        // Closing the new-group dialog focuses the group named by selectedUnit.
        assertPrinted(run("close {\"selectedUnit\":\"DEMOUNITBASE\"}"), FORM + "tree treeviewap focus DEMOUNITBASE");
        assertPrinted(run("node treeviewap DEMOUNITMAIN icon editunit"), "bos_devp_metadataunit opened Modal of bos_cdp_appdetail"
                + " \"修改功能分组\" EDIT {bizappid=DEMOAPP01, thisunitid=DEMOUNITMAIN}");
        // An edit that closes with an empty payload keeps focus on the group focused before.
        assertPrinted(run("close {}"), FORM + "tree treeviewap focus DEMOUNITBASE");
        assertPrinted(run("node treeviewap DEMOUNITEMPTY icon deleteunit"), FORM + "confirm 确定删除待整理吗？ [YesNo] unitDeleteCallBack");
        // Yes to the confirm removes the empty group from both the tree and t_meta_bizunit.
        List<String> deleted = run("confirm Yes");
        assertPrinted(deleted, FORM + "success 删除成功。");
        assertTrue(!tree(deleted).contains("DEMOUNITEMPTY"));
        assertTrue(Host.query("select 1 from t_meta_bizunit where fid = 'DEMOUNITEMPTY'").isEmpty());
    }

    @Test
    void aGroupWithSubgroupsPagesOrScriptsStays() {
        // The inserted script row belongs to the otherwise empty group. Each group is then refused
        // for its own reason: DEMOUNITBILL has a subgroup, DEMOUNITBASE has pages, and
        // DEMOUNITEMPTY now has the script.
        Host.update("insert into t_ide_pluginscript (fid, fbizappid, fbizunitid) values ('SCRIPT01', 'DEMOAPP01', 'DEMOUNITEMPTY')");
        run(OPEN);
        assertPrinted(run("node treeviewap DEMOUNITBILL icon deleteunit"), FORM + "tip 当前功能分组包含子节点，不能删除。");
        assertPrinted(run("node treeviewap DEMOUNITBASE icon deleteunit"), FORM + "tip 当前功能分组包含页面，不能删除。");
        assertPrinted(run("node treeviewap DEMOUNITEMPTY icon deleteunit"), FORM + "tip 当前功能分组包含脚本，不能删除。");
    }

    @Test
    void groupCodeGoesToTheGitManagerAndHasNoIconUnderSvn() {
        // With devportal.newgit, the group code icon goes to gitManagerNew with the app, the group
        // and the gitmsg session S1.
        Host.set("devportal.newgit", "true");
        assertPrinted(run(OPEN, "callback gitmsg {\"actonResult\":\"S1\"}", "node treeviewap DEMOUNITMAIN icon codemanage"),
                FORM + "git gitManagerNew [{\"bizappid\":\"DEMOAPP01\",\"bizunitid\":\"DEMOUNITMAIN\",\"gitmsg\":\"S1\"}]");
        // With svn as code management, the codemanage icon is not shown, so the host refuses it.
        codeManagement("svn");
        assertPrinted(run(OPEN, "node treeviewap DEMOUNITMAIN icon codemanage"), FORM + "icon codemanage of DEMOUNITMAIN refused: not shown");
    }

    @Test
    void pageGitAndSvnOperationsGoToThePlatform() {
        run(OPEN);
        // Git and svn actions send the page id and type page to the platform, from a card or a
        // grid row alike. svnrevert asks first, and the svn call runs only after Yes.
        assertPrinted(run("row entryentity 3", "item gitoperate push"),
                FORM + "git gitOperate [{\"id\":\"DEMOPURORDER01\",\"type\":\"page\",\"gitoperatekey\":\"push\"}]");
        assertPrinted(run("row gridentryentity 3", "op svnlog"), FORM + "svn svnlog page DEMOPURORDER01");
        assertPrinted(run("row entryentity 3", "item svnoperate svnrevert"),
                FORM + "confirm 确定要执行svn操作“svnrevert”吗？ [YesNo] svnOperateCallBack");
        assertPrinted(run("confirm Yes"), FORM + "svn svnrevert page DEMOPURORDER01");
    }

    @Test
    void theFavouriteTogglesAndFlipsTheIcons() {
        run(OPEN);
        // DEMOPURORDER01 starts as a favourite of user 1001. Clicking collected deletes its
        // shortcut row and flips both the card and grid icons to uncollected.
        String favourite = "select 1 from t_meta_shortcut where fuserid = 1001 and fbizpageid = 'DEMOPURORDER01'";
        List<String> removed = run("row entryentity 3", "click collected");
        assertTrue(Host.query(favourite).isEmpty());
        assertPrinted(removed, FORM + "success 操作成功");
        assertPrinted(removed, FORM + "entryentity row 3 visible true uncollected");
        assertPrinted(removed, FORM + "gridentryentity row 3 gridmoreoperate show uncollected");
        // uncollected on the grid row stores exactly one shortcut row again and flips both icons
        // back.
        List<String> added = run("row gridentryentity 3", "op uncollected");
        assertEquals(1, Host.query(favourite).size());
        assertPrinted(added, FORM + "entryentity row 3 visible true collected");
        assertPrinted(added, FORM + "gridentryentity row 3 gridmoreoperate show collected");
    }

    @Test
    void deletingAPageThroughItsConfirmRemovesItAndRefillsTheList() {
        run(OPEN);
        // Delete goes through the confirm dialog, which receives the page as DEMOSALERPT01-false,
        // its group and jsessionid null, since no gitmsg callback ran in this test.
        assertPrinted(run("row entryentity 5", "click delete"), "bos_devportal_confirmdel opened Modal of bos_cdp_appdetail"
                + " {message=确定删除页面销售报表吗？, source=[\"DEMOSALERPT01-false\"], type=page, bizappid=DEMOAPP01, bizunitid=DEMOUNITREPORT,"
                + " jsessionid=null, isCustomDev=true}");
        // An ok close with success true removes the page from the cards and from
        // t_meta_formdesign.
        List<String> lines = run("close {\"btn\":\"ok\",\"success\":\"true\"}");
        assertPrinted(lines, FORM + "success 删除成功。");
        assertTrue(!numbers(lines, "entryentity").contains("demo_salereport"));
        assertTrue(Host.query("select 1 from t_meta_formdesign where fid = 'DEMOSALERPT01'").isEmpty());
        // A cancel close prints no success and deletes nothing.
        assertTrue(run("row entryentity 2", "click delete", "close {\"btn\":\"cancel\"}").stream().noneMatch(l -> l.contains("删除成功")));
    }

    @Test
    void previewOpensThePreviewAsTheLayoutItIs() {
        // Row 4 is the layout. Preview passes its own form id and modeltype PCLayout rather than
        // those of the bill it lays out.
        assertPrinted(run(OPEN, "row entryentity 4", "click preview"), "bos_devp_pagepreview opened Modal of bos_cdp_appdetail \"预览与调试\""
                + " {formid=DEMOPURLAYOUT01, devtype=0, modeltype=PCLayout, formname=采购订单简易布局, formnumber=demo_purorder_layout}");
    }

    @Test
    void theInheritanceTreeFocusesAPageOfThisAppOrOpensTheOtherApp() {
        run(OPEN);
        // View opens the hierarchy dialog for the selected form.
        assertPrinted(run("row entryentity 4", "click view"), "bos_devp_hierarchy_new opened Modal of bos_cdp_appdetail {formid=DEMOPURLAYOUT01}");
        // A pick within this app focuses its group and selects the page, which is index 0 of
        // DEMOUNITREPORT.
        List<String> here = run("close {\"bizunitid\":\"DEMOUNITREPORT\",\"bizappid\":\"DEMOAPP01\",\"bizpageid\":\"DEMOSALERPT01\"}");
        assertPrinted(here, FORM + "tree treeviewap focus DEMOUNITREPORT");
        assertPrinted(here, FORM + "select entryentity [0]");
        // A pick in another app opens that app's detail in a new tab, carrying its app and group.
        List<String> there = run("row entryentity 0", "click view", "close {\"bizunitid\":\"DEMOEXTUNITMAIN\",\"bizappid\":\"DEMOAPP01EXT\","
                + "\"bizpageid\":\"DEMOMATEXT01\",\"bizcloudid\":\"DEMOCLOUD01\"}");
        assertTrue(line(there, FORM + "opened NewTabPage").contains("bizappid=DEMOAPP01EXT, bizUnitId=DEMOEXTUNITMAIN"));
    }

    @Test
    void enablingAPageAsksThenSavesAndRebuilds() {
        // Row 0 of OTHERAPP01EXT is a disabled extension page, so enable is offered with an
        // OKCancel confirm.
        run("open bos_cdp_appdetail bizappid=OTHERAPP01EXT");
        assertPrinted(run("row entryentity 0", "click enable"), FORM + "confirm 确认要启用表单“合作物料扩展”吗？ [OKCancel] enableFormCallBack");
        // OK rebuilds the runtime page of OTHERMATERIAL01, shows success and swaps the card icon
        // to disable.
        List<String> lines = run("confirm OK");
        assertPrinted(lines, "runtime rebuild pages [OTHERMATERIAL01]");
        assertPrinted(lines, FORM + "success 操作成功");
        assertPrinted(lines, FORM + "entryentity row 0 visible true disable");
        // The join matches only when form and entity design share fenabled, so one row holding 1
        // shows that both were saved as enabled.
        String enabled = "select f.fenabled from t_meta_formdesign f join t_meta_entitydesign e on e.fid = f.fid and e.fenabled = f.fenabled"
                + " where f.fid = 'OTHERMATEXT01'";
        assertEquals("1", Host.query(enabled).get(0).get("fenabled"));
        // Disable from the grid asks with OKCancel. Cancel leaves both rows enabled, as the
        // repeated query shows.
        assertPrinted(run("row gridentryentity 0", "op disable"), FORM + "confirm 确认禁用表单【合作物料扩展】？ [OKCancel] forbiddenFormCallBack");
        run("confirm Cancel");
        assertEquals("1", Host.query(enabled).get(0).get("fenabled"));
    }

    @Test
    void copyingABillOpensTheFormCopyAndLocatesTheCopy() {
        run(OPEN);
        // Copy on the bill opens the form copy dialog with its number. A successful close commits
        // the page and shows success.
        assertTrue(line(run("row entryentity 3", "item moreop copy"), "bos_devportal_formcopy opened Modal").contains("pagenumber=demo_purorder"));
        List<String> lines = run("close {\"success\":true,\"bizcloudid\":\"DEMOCLOUD01\",\"bizappid\":\"DEMOAPP01\","
                + "\"bizunitid\":\"DEMOUNITPURBILL\",\"bizpageid\":\"DEMOPURORDER01\"}");
        assertPrinted(lines, "git commit page demo_purorder (DEMOPURORDER01) of app DEMOAPP01 in session null");
        assertPrinted(lines, FORM + "success 页面复制成功。");
        // Row 4 is a layout, and copy refuses it with a tip.
        assertPrinted(run("row entryentity 4", "item moreop copy"), FORM + "tip 布局不支持复制。");
    }

    @Test
    void lockingFlipsTheIconsToTheLockAsStored() {
        run(OPEN);
        // unlock opens the lock dialog. The test inserts the lock row itself before closing with
        // SUCCESS, because the redrawn icons follow the stored lock.
        assertPrinted(run("row entryentity 3", "click unlock"), "bos_devportal_lockapp opened Modal of bos_cdp_appdetail \"锁定页面\""
                + " {bizAppId=DEMOAPP01, bizId=DEMOPURORDER01, bizUnitId=DEMOUNITPURBILL, type=sys, flag=false, number=demo_purorder,"
                + " notShowMessage=true, message=确认要锁定“demo_purorder”吗？}");
        Host.update("insert into t_devp_formlock (fnumber, fuserid) values ('demo_purorder', 1001)");
        List<String> lines = run("close \"SUCCESS\"");
        assertPrinted(lines, FORM + "entryentity row 3 visible true lock");
        assertPrinted(lines, FORM + "gridentryentity row 3 gridformop show lock");
    }

    @Test
    void moreLayoutsOpenForBillsAndRefreshOnClose() {
        run(OPEN);
        // More layouts opens at 980px by 750px with the bill's model. Closing it rebinds all six
        // cards, and row 0 gets a tip instead of the dialog.
        assertTrue(line(run("row entryentity 3", "click morelayout"), "bos_cdp_morelayout2 opened Modal").contains("size 980pxx750px"
                + " {fromAppDetail=true, formId=DEMOPURORDER01, entityId=DEMOPURORDER01, bizAppId=DEMOAPP01, bizUnitId=DEMOUNITPURBILL,"
                + " modelType=BillFormModel}"));
        assertEquals(6, numbers(run("close"), "entryentity").size());
        assertPrinted(run("row entryentity 0", "click morelayout"), FORM + "tip CdpAppDetailOperatePlugin_29");
    }

    @Test
    void movingAPageOpensTheMoveDialogThenSaysSo() {
        run(OPEN);
        // Move passes the page's form and entity id. The close payload naming a new group yields a
        // success message.
        assertPrinted(run("row entryentity 3", "item moreop movepage"), "bos_devportal_movepage opened Modal of bos_cdp_appdetail"
                + " {bizappid=DEMOAPP01, bizunitid=DEMOUNITPURBILL, bizformid=DEMOPURORDER01, bizentityid=DEMOPURORDER01}");
        assertPrinted(run("close {\"bizpageid\":\"DEMOPURORDER01\",\"bizappid\":\"DEMOAPP01\",\"bizunitid\":\"DEMOUNITBILL\"}"),
                FORM + "success 移动成功。");
    }

    @Test
    void exportingAPageOpensTheExportThenNotifies() {
        run(OPEN);
        // Export gets the page id, its number and PAGE_TYPE. The EXPORT_SUCCESS close string shows
        // success.
        assertPrinted(run("row entryentity 3", "item moreop exportpage"), "bos_devp_exportsource opened Modal of bos_cdp_appdetail \"导出页面\""
                + " {bizappid=DEMOAPP01, bizunitid=DEMOUNITPURBILL, bizid=DEMOPURORDER01, bizformnumber=demo_purorder, type=PAGE_TYPE}");
        assertPrinted(run("close \"EXPORT_SUCCESS\""), FORM + "success 导出成功。");
    }

    @Test
    void dcsTipPullAndPageOperations() {
        // With dcs on and a git email set, ignore hides the tips panel. Pull opens the warehouse
        // picker filtered on the app's cloud and app numbers.
        Host.set("dcs.enabled", "true");
        Host.set("dcs.git.email", "dev@localhost");
        run(OPEN, "callback dcsShowTip");
        assertPrinted(run("click dcsignore"), FORM + "visible false dcstipspanel");
        assertPrinted(run("click dcsapppull"), "dcsplat_warehousemanage opened Modal of bos_cdp_appdetail"
                + " {filterVersion={\"cloudNumber\":\"demo_cloud\",\"appNumber\":[\"demo_app\"]}, projectNumber=}");
        // Closing the pull picker asks dcs for differing versions again.
        assertPrinted(run("close {}"), "dcs versions of app demo_app in cloud demo_cloud differing from this environment: none known");
        // The dcs item on a card sends its operation key with the page id.
        assertPrinted(run("row entryentity 3", "item dcsoperate dcspull"), FORM + "dcs form operation {\"dcsoperatekey\":\"dcspull\",\"id\":\"DEMOPURORDER01\"}");
    }

    @Test
    void productionRefusesTheEditKeys() {
        // With env.production set, each editing key gets the same error, while preview still
        // opens.
        Host.set("env.production", "true");
        String refused = FORM + "error 为保证环境稳定，生产环境暂不允许编辑元数据。";
        run(OPEN);
        assertPrinted(run("item toolbarap newobj"), refused);
        assertPrinted(run("node treeviewap DEMOUNITEMPTY icon deleteunit"), refused);
        assertPrinted(run("row entryentity 3", "item moreop copy"), refused);
        assertPrinted(run("row entryentity 3", "click delete"), refused);
        assertTrue(run("row entryentity 3", "click preview").get(0).startsWith("bos_devp_pagepreview opened"));
    }

    @Test
    void pagePermissionsGateAddingMovingAndDeleting() {
        // User 1002 first lacks developer-platform permission. With param.dev_permission off and
        // two permission rows inserted for 1002, adding, moving and deleting each answer with
        // their own message.
        Host.set("host.user", "1002");
        assertPrinted(run(OPEN, "item toolbarap newobj"), FORM + "error 当前用户没有开发平台权限，请联系管理员。");
        Host.set("param.dev_permission", "false");
        Host.update("insert into t_perm_userperm (fuserid, fentitytypeid, fpermitemid) values"
                + " (1002, 'bos_devportal_bizapplist', '47150e89000000ac'), (1002, 'bos_devportal_bizpagelist', 'deletepage')");
        run(OPEN);
        assertPrinted(run("item toolbarap newobj"), FORM + "message CdpAppDetailOperatePlugin_61");
        assertPrinted(run("row entryentity 3", "item moreop movepage"), FORM + "message CdpAppDetailOperatePlugin_62");
        assertPrinted(run("row entryentity 3", "click delete"), FORM + "message CdpAppDetailOperatePlugin_63");
    }

    @Test
    void anotherDevelopersAppOffersNoEditing() {
        // OTHERAPP01 belongs to another developer, so the add, inherit and new-group items are
        // hidden and a click on newobj is refused.
        List<String> lines = run("open bos_cdp_appdetail bizappid=OTHERAPP01");
        assertPrinted(lines, FORM + "visible false newobj,inheritobj,newbizunit");
        assertPrinted(run("item toolbarap newobj"), FORM + "item newobj refused: disabled or hidden");
    }

    @Test
    void anExtensionAppShowsTheMastersGroupsItUsesAndManagesOnlyItsOwn() {
        // Relating the extension form to the master's group makes that group appear in the
        // extension's tree without icons, and the host refuses its icons.
        Host.update("insert into t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) values"
                + " ('RELOTHERMATEXTBASE', 'OTHERAPP01EXT', 'OTHERUNITMAIN', 'OTHERMATEXT01')");
        List<String> lines = run("open bos_cdp_appdetail bizappid=OTHERAPP01EXT");
        assertEquals(FORM + "tree treeviewap add all 全部 [OTHERUNITMAIN 主页面, OTHEREXTUNITMAIN 主页面 {codemanage,editunit,deleteunit}]", tree(lines));
        assertPrinted(run("node treeviewap OTHERUNITMAIN icon editunit"), FORM + "icon editunit of OTHERUNITMAIN refused: not shown");
        // DEMOAPP01EXT has no form related to a master group, so DEMOUNITMAIN stays out of its
        // tree.
        assertTrue(!tree(run(OPEN_EXT)).contains("DEMOUNITMAIN"));
    }

    @Test
    void cardOperationsFollowPageTypeAppKindAndLocks() {
        // An extension page shows disable and hides move. On the master app, row 0 shows the lock,
        // row 3 hides disable and enable but shows copy, and the layout in row 4 hides more
        // layouts.
        List<String> ext = run(OPEN_EXT);
        assertPrinted(ext, FORM + "entryentity row 0 visible true disable");
        assertPrinted(ext, FORM + "entryentity row 0 visible false movepage");
        List<String> original = run(OPEN);
        assertPrinted(original, FORM + "entryentity row 0 visible true lock");
        assertPrinted(original, FORM + "entryentity row 3 visible false disable,enable");
        assertPrinted(original, FORM + "entryentity row 3 visible true copy");
        assertPrinted(original, FORM + "entryentity row 4 visible false morelayout");
        // With param.dev_form_lock off, both lock icons are hidden.
        Host.set("param.dev_form_lock", "false");
        assertPrinted(run(OPEN), FORM + "entryentity row 0 visible false lock,unlock");
    }

    @Test
    void aPageLockedByAnotherUserIsRefused() {
        run(OPEN);
        // Row 0 is locked by another developer and row 1 is extended by demo_material_ext. Both
        // are refused with a tip before any dialog opens.
        assertPrinted(run("row entryentity 0", "click delete"), FORM + "tip 页面已被“合作开发者”锁定，不能操作。");
        assertPrinted(run("row entryentity 1", "click delete"), FORM + "tip 页面已被“demo_material_ext”继承或扩展，不能删除。");
    }
}
