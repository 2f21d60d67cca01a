/*
 * Scripts the older app detail page bos_cusdev_appdetail and the hierarchy dialog it opens,
 * checking printed lines and database rows. The tests cover the group combo and the grouped card
 * list it binds, the group, page type, device and sort filters that rebind it, and the dialogs
 * opened by its toolbar, card icons and group actions. They also cover the gates for a missing
 * app, another developer's lock, production and missing permissions. Cards are bound once as rows
 * plus groups whose rowIdxs point into those rows, so membership is checked through those indexes.
 * As on the newer page, actions use the selected row, so tests select before acting.
 */
package kd.bos.custom.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** The older app detail page (OLDDETAIL-1 … 4) and the inheritance tree it opens (HIER-1). */
class CusDevAppDetailPluginTest extends HostTestSupport {

    private static final String PAGE = "bos_cusdev_appdetail ";
    private static final String OPEN = "open bos_cusdev_appdetail bizappid=DEMOAPP01";
    /**
     * Combo entries in order, shared by the checks made before and after DEMOUNITEMPTY is deleted.
     */
    private static final String GROUPS = "DEMOUNITMAIN=主页面, DEMOUNITBASE=基础资料, DEMOUNITBILL=业务单据, DEMOUNITPURBILL=采购单据, "
            + "DEMOUNITREPORT=报表";

    /** The page numbers of the cards, in order. */
    private static List<String> numbers(List<String> lines) {
        // The number column of the cards in their last binding.
        return bound(lines, "bos_cusdev_appdetail", "entryentity", "number");
    }

    private static boolean exists(String sql) {
        // True when the query returns at least one row.
        return !Host.query(sql).isEmpty();
    }

    @Test
    void listsTheAppsPagesGroupedPerGroup() {
        List<String> lines = run(OPEN);
        assertPrinted(lines, PAGE + "set cloudname = 示例云");
        assertPrinted(lines, PAGE + "set appname = 示例应用");
        assertPrinted(lines, PAGE + "combo bizunit [all=全部, " + GROUPS + ", DEMOUNITEMPTY=待整理]");
        assertEquals(List.of("demo_dynform", "demo_material", "demo_param", "demo_purorder", "demo_purorder_layout", "demo_salereport"),
                numbers(lines));
        JSONObject data = bound(lines, "bos_cusdev_appdetail", "entryentity");
        JSONArray rows = data.getJSONArray("rows");
        // Every row that a group's rowIdxs points at must carry that group's id as bizunitid. A
        // group without rowIdxs is skipped instead of failing on null.
        for (Object group : data.getJSONArray("groups")) {
            JSONArray indexes = ((JSONObject) group).getJSONArray("rowIdxs");
            for (Object index : indexes == null ? List.of() : indexes) {
                assertEquals(((JSONObject) group).getString("id"), rows.getJSONObject((Integer) index).getString("bizunitid"));
            }
        }
        // Row 4 is the layout and row 3 is a favourite of user 1001.
        assertEquals("PCLayout", rows.getJSONObject(4).getString("modeltype"));
        assertTrue(rows.getJSONObject(3).getBooleanValue("iscollected"));
        assertPrinted(lines, PAGE + "entryentity row 0 visible true lock");
        // With pages present, the no-data panel stays hidden.
        assertPrinted(lines, PAGE + "visible false nodataflex");
    }

    @Test
    void anAppWithoutPagesShowsTheNoDataPanel() {
        // DEMOREPORT01 has no pages: the cards are hidden, the no-data panel is shown, and new
        // object prints only a tip.
        List<String> lines = run("open bos_cusdev_appdetail bizappid=DEMOREPORT01");
        assertPrinted(lines, PAGE + "visible false entryentity");
        assertPrinted(lines, PAGE + "visible true nodataflex");
        assertEquals(List.of(PAGE + "tip CusDevAppDetailPlugin_25"), run("item toolbarap newobj"));
    }

    @Test
    void groupPageTypeDeviceAndSortReRenderTheList() {
        run(OPEN);
        // Each filter rebinds the cards. Picking a group shows its two pages, page type 5 leaves
        // only the layout, and page type 0 leaves demo_material and demo_purorder.
        assertEquals(List.of("demo_purorder", "demo_purorder_layout"), numbers(run("set bizunit DEMOUNITPURBILL")));
        run("set bizunit all");
        assertEquals(List.of("demo_purorder_layout"), numbers(run("set pagetype 5")));
        assertEquals(List.of("demo_material", "demo_purorder"), numbers(run("set pagetype 0")));
        run("set pagetype all");
        // Mobile matches no page. The list binds empty with a tip, but the entry stays visible.
        List<String> lines = run("set device mobile");
        assertEquals(List.of(), numbers(lines));
        assertPrinted(lines, PAGE + "tip CusDevAppDetailPlugin_81");
        assertPrinted(lines, PAGE + "visible true entryentity");
        run("set device all");
        // After the modify date of DEMOSALERPT01 is updated, the modifydate sort puts
        // demo_salereport first.
        Host.update("update t_meta_formdesign set fmodifydate = TIMESTAMP '2025-01-01 00:00:00' where fid = 'DEMOSALERPT01'");
        assertEquals("demo_salereport", numbers(run("set sortbizpage modifydate")).get(0));
    }

    @Test
    void newPagesOpenTheEntranceAndTheCreatedPageIsFocused() {
        run(OPEN);
        // New object opens the entrance with pageType 0 on the first group. Closing with a created
        // page selects its card at index 5 and opens the designer.
        assertPrinted(run("item toolbarap newobj"), "bos_cdp_entrance opened Modal of bos_cusdev_appdetail \"新建业务对象\" "
                + "{app=DEMOAPP01, bizExtAppId=DEMOAPP01, pageType=0, bizunitid=DEMOUNITMAIN, fungroup=DEMOUNITMAIN}");
        List<String> lines = run("close {\"bizAppId\":\"DEMOAPP01\",\"bizPageId\":\"DEMOSALERPT01\",\"bizUnitId\":\"DEMOUNITREPORT\"}");
        assertPrinted(lines, PAGE + "select entryentity [5]");
        assertPrinted(lines, "bos_designer opened NewWindow of bos_cusdev_appdetail {id=DEMOSALERPT01, permissionEntity=bos_devportal_bizpagelist}");

        // With DEMOUNITREPORT chosen, new layout passes pageType 5 and that group.
        run("switch bos_cusdev_appdetail", "set bizunit DEMOUNITREPORT");
        assertPrinted(run("item toolbarap newlayout"), "bos_cdp_entrance opened Modal of bos_cusdev_appdetail \"新建布局\" "
                + "{app=DEMOAPP01, bizExtAppId=DEMOAPP01, pageType=5, bizunitid=DEMOUNITREPORT, fungroup=DEMOUNITREPORT}");

        Host.reset();
        // On another developer's app, the new item is refused.
        run("open bos_cusdev_appdetail bizappid=OTHERAPP01");
        assertEquals(List.of(PAGE + "item newobj refused: disabled or hidden"), run("item toolbarap newobj"));
    }

    @Test
    void favouriteAndDeleteChangeTheDatabase() {
        // gitmsg gives the page session S1, which the delete confirm later receives as jsessionid.
        run(OPEN, "callback gitmsg {\"actonResult\":\"S1\"}", "row entryentity 1");
        // uncollected stores the shortcut for user 1001 and shows the collected icon. collected
        // removes it again.
        assertPrinted(run("click uncollected"), PAGE + "entryentity row 1 visible true collected");
        assertTrue(exists("select 1 from t_meta_shortcut where fuserid = 1001 and fbizpageid = 'DEMOMATERIAL01'"));
        run("click collected");
        assertTrue(!exists("select 1 from t_meta_shortcut where fuserid = 1001 and fbizpageid = 'DEMOMATERIAL01'"));

        assertPrinted(run("row entryentity 2", "click delete"), "bos_devportal_confirmdel opened Modal of bos_cusdev_appdetail "
                + "{message=确定删除页面应用参数吗？, source=[\"DEMOPARAM01-false\"], type=page, bizappid=DEMOAPP01, "
                + "bizunitid=DEMOUNITMAIN, jsessionid=S1, isCustomDev=true}");
        // A successful delete rebinds five cards and removes the form design row.
        List<String> lines = run("close {\"btn\":\"ok\",\"success\":\"true\"}");
        assertPrinted(lines, PAGE + "success 删除成功。");
        assertEquals(5, numbers(lines).size());
        assertTrue(!exists("select 1 from t_meta_formdesign where fid = 'DEMOPARAM01'"));
    }

    @Test
    void extendOpensTheGuideOfTheMasterApp() {
        run("open bos_cusdev_appdetail bizappid=DEMOAPP01EXT");
        // In the extension app, the extend guide gets the master as bizAppId and the extension as
        // bizExtAppId.
        assertPrinted(run("item toolbarap extobj"), "bos_cusdev_extguide opened Modal of bos_cusdev_appdetail "
                + "{bizAppId=DEMOAPP01, bizExtAppId=DEMOAPP01EXT}");
        List<String> lines = run("close {\"bizAppId\":\"DEMOAPP01EXT\",\"bizPageId\":\"DEMOMATEXT01\",\"bizUnitId\":\"DEMOEXTUNITMAIN\"}");
        assertPrinted(lines, PAGE + "select entryentity [0]");
        assertPrinted(lines, "bos_designer opened NewWindow of bos_cusdev_appdetail {id=DEMOMATEXT01, permissionEntity=bos_devportal_bizpagelist}");
    }

    @Test
    void disableAsksThenSavesFormAndEntity() {
        // Disable confirms with OKCancel. OK saves both the form and its entity, joined through
        // fentityid, with fenabled 0, and the card then shows enable.
        run("open bos_cusdev_appdetail bizappid=DEMOAPP01EXT", "row entryentity 0");
        assertPrinted(run("click disable"), PAGE + "confirm 确认禁用表单【物料扩展】？ [OKCancel] forbiddenFormCallBack");
        List<String> lines = run("confirm OK");
        assertPrinted(lines, PAGE + "message 表单禁用成功。");
        assertPrinted(lines, PAGE + "entryentity row 0 visible true enable");
        assertTrue(exists("select 1 from t_meta_formdesign f join t_meta_entitydesign e on e.fid = f.fentityid"
                + " where f.fid = 'DEMOMATEXT01' and f.fenabled = '0' and e.fenabled = '0'"));
    }

    @Test
    void cardIconsOpenTheirDialogsAndTakeTheAnswers() {
        run(OPEN, "row entryentity 1");
        assertPrinted(run("click unlock"), "bos_devportal_lockapp opened Modal of bos_cusdev_appdetail \"锁定页面\" {bizAppId=DEMOAPP01, "
                + "bizId=DEMOMATERIAL01, bizUnitId=DEMOUNITBASE, type=sys, flag=false, number=demo_material, message=确认要锁定“demo_material”吗？}");
        // The lock row is inserted before SUCCESS because the icon is redrawn from the stored
        // lock.
        Host.update("insert into t_devp_formlock (fnumber, fuserid) values ('demo_material', 1001)");
        assertPrinted(run("close \"SUCCESS\""), PAGE + "entryentity row 1 visible true lock");

        assertPrinted(run("row entryentity 1", "click copy"), "bos_devportal_formcopy opened Modal of bos_cusdev_appdetail "
                + "{pagename=物料, pagenumber=demo_material, bizappid=DEMOAPP01, bizunitid=DEMOUNITBASE, bizformid=DEMOMATERIAL01}");
        List<String> lines = run("close {\"success\":true,\"bizcloudid\":\"DEMOCLOUD01\",\"bizappid\":\"DEMOAPP01\","
                + "\"bizunitid\":\"DEMOUNITBASE\",\"bizpageid\":\"DEMOMATERIAL01\"}");
        // A successful copy sets the group combo to the group in the payload.
        assertPrinted(lines, PAGE + "set bizunit = DEMOUNITBASE");
        assertPrinted(lines, PAGE + "success 页面复制成功。");

        assertPrinted(run("row entryentity 0", "click preview"), "bos_devp_pagepreview opened Modal of bos_cusdev_appdetail \"预览与调试\" "
                + "{formid=DEMOMATERIAL01, devtype=0, modeltype=BaseFormModel, formname=物料, formnumber=demo_material}");
        // The more-layouts dialog has a resource-key title and a 980px by 750px size. Closing it
        // redraws row 0.
        assertPrinted(run("close", "click morelayout"), "bos_cdp_morelayout2 opened Modal of bos_cusdev_appdetail \"CusDevAppDetailPlugin_91\" "
                + "size 980pxx750px {fromAppDetail=true, formId=DEMOMATERIAL01, entityId=DEMOMATERIAL01, bizAppId=DEMOAPP01, "
                + "bizUnitId=DEMOUNITBASE, modelType=BaseFormModel}");
        assertPrinted(run("close"), PAGE + "row entryentity + [0]");
        assertPrinted(run("row entryentity 0", "click edit"), "bos_designer opened NewWindow of bos_cusdev_appdetail {id=DEMOMATERIAL01, "
                + "permissionEntity=bos_devportal_bizpagelist}");
    }

    @Test
    void menuItemsMoveExportAndCommitThePage() {
        run(OPEN, "set bizunit DEMOUNITREPORT", "row entryentity 0");
        assertPrinted(run("item moreop movepage"), "bos_devportal_movepage opened Modal of bos_cusdev_appdetail "
                + "{bizappid=DEMOAPP01, bizunitid=DEMOUNITREPORT, bizformid=DEMOSALERPT01, bizentityid=DEMOSALERPT01}");
        // The test moves the relation row itself before closing the dialog, so the list rebound on
        // DEMOUNITMAIN already includes demo_salereport.
        Host.update("update t_meta_bizunitrelform set fbizunitid = 'DEMOUNITMAIN' where fformid = 'DEMOSALERPT01'");
        List<String> lines = run("close {\"bizpageid\":\"DEMOSALERPT01\",\"bizappid\":\"DEMOAPP01\",\"bizunitid\":\"DEMOUNITMAIN\"}");
        assertPrinted(lines, PAGE + "success 移动成功。");
        assertEquals(List.of("demo_dynform", "demo_param", "demo_salereport"), numbers(lines));

        // demo_salereport is now row 2 of its new group and is exported and committed from there.
        run("row entryentity 2");
        assertPrinted(run("item moreop exportpage"), "bos_devp_exportsource opened Modal of bos_cusdev_appdetail \"导出页面\" "
                + "{bizappid=DEMOAPP01, bizunitid=DEMOUNITMAIN, bizid=DEMOSALERPT01, bizformnumber=demo_salereport, type=PAGE_TYPE}");
        assertPrinted(run("close \"EXPORT_SUCCESS\""), PAGE + "success 导出成功。");
        assertPrinted(run("row entryentity 2", "item gitoperate commit"),
                PAGE + "git gitOperate [{\"id\":\"DEMOSALERPT01\",\"type\":\"page\",\"gitoperatekey\":\"commit\"}]");

        Host.reset();
        // Under svn, revert asks first, and Yes prints only the svn line.
        codeManagement("svn");
        run(OPEN, "row entryentity 1");
        assertPrinted(run("item svnoperate svnrevert"), PAGE + "confirm 确定要执行svn操作“svnrevert”吗？ [YesNo] svnOperateCallBack");
        assertEquals(List.of(PAGE + "svn svnrevert page DEMOMATERIAL01"), run("confirm Yes"));
    }

    @Test
    void groupOperationsEditDeleteAndManageGroups() {
        run(OPEN);
        // Group actions arrive as entry clicks carrying a groupId and an operateId. Without an
        // operateId, the page tips a parameter error.
        assertPrinted(run("click entryentity {\"groupId\":\"DEMOUNITREPORT\",\"operateId\":\"editunit\"}"),
                "bos_devp_metadataunit opened Modal of bos_cusdev_appdetail \"修改功能分组\" EDIT {bizappid=DEMOAPP01, thisunitid=DEMOUNITREPORT}");
        // Closing the edit dialog reprints the combo with the groups unchanged.
        assertPrinted(run("close {}"), PAGE + "combo bizunit [all=全部, " + GROUPS + ", DEMOUNITEMPTY=待整理]");
        assertEquals(List.of(PAGE + "tip 当前功能分组包含子节点，不能删除。"), run("click entryentity {\"groupId\":\"DEMOUNITBILL\",\"operateId\":\"deleteunit\"}"));
        assertEquals(List.of(PAGE + "tip 当前功能分组包含页面，不能删除。"), run("click entryentity {\"groupId\":\"DEMOUNITREPORT\",\"operateId\":\"deleteunit\"}"));
        assertEquals(List.of(PAGE + "tip 参数异常"), run("click entryentity {\"groupId\":\"DEMOUNITREPORT\"}"));
        assertPrinted(run("click entryentity {\"groupId\":\"DEMOUNITEMPTY\",\"operateId\":\"deleteunit\"}"),
                PAGE + "confirm 确定删除待整理吗？ [YesNo] unitDeleteCallBack");
        // Yes deletes the empty group, which drops out of the combo.
        assertPrinted(run("confirm Yes"), PAGE + "combo bizunit [all=全部, " + GROUPS + "]");

        assertPrinted(run("item toolbarap newbizunit"), "bos_devp_metadataunit opened Modal of bos_cusdev_appdetail \"新增功能分组\" {bizappid=DEMOAPP01}");
        // Closing new group with selectedUnit sets the combo to that group.
        assertPrinted(run("close {\"selectedUnit\":\"DEMOUNITBASE\"}"), PAGE + "set bizunit = DEMOUNITBASE");

        Host.set("devportal.newgit", "true");
        // With newgit, the group code goes to gitManagerNew without a gitmsg key, since no session
        // was set in this test.
        assertEquals(List.of(PAGE + "git gitManagerNew [{\"bizappid\":\"DEMOAPP01\",\"bizunitid\":\"DEMOUNITBASE\"}]"),
                run("click entryentity {\"groupId\":\"DEMOUNITBASE\",\"operateId\":\"codemanage\"}"));
    }

    @Test
    void viewShowsTheInheritanceTreeAndGoesToThePick() {
        run(OPEN, "row entryentity 1");
        List<String> lines = run("click view");
        assertPrinted(lines, "bos_cdp_hierarchy opened Modal of bos_cusdev_appdetail {formid=DEMOMATERIAL01}");
        // Picking a node of this app in the hierarchy sets the combo to its group and selects its
        // card.
        lines = run("node treeviewap DEMOMATERIAL01");
        assertPrinted(lines, PAGE + "set bizunit = DEMOUNITBASE");
        assertPrinted(lines, PAGE + "select entryentity [0]");

        // Picking a node of the extension app opens the newer bos_cdp_appdetail for that app in a
        // new tab, carrying its page, group and cloud.
        assertPrinted(run("click view", "node treeviewap DEMOMATEXT01"), "bos_cdp_appdetail opened NewTabPage in tabap of bos_cusdev_appdetail "
                + "\"示例应用扩展\" {number=demo_app_ext, bizPageId=DEMOMATEXT01, bizappid=DEMOAPP01EXT, bizUnitId=DEMOEXTUNITMAIN, bizcloudid=DEMOCLOUD01}");
    }

    @Test
    void gatesRefuseWithoutAppPermissionOrInProduction() {
        // Without a bizappid, the page refuses with an error.
        assertPrinted(run("open bos_cusdev_appdetail"), PAGE + "error 请先创建应用。");

        Host.reset();
        run(OPEN, "row entryentity 0");
        // Row 0 is locked by another developer, so unlock is refused with a tip.
        assertEquals(List.of(PAGE + "tip 页面已被“合作开发者”锁定，不能操作。"), run("click unlock"));

        Host.reset();
        Host.set("env.production", "true");
        run(OPEN);
        // In production, newpage is refused with the stability error.
        assertEquals(List.of(PAGE + "error 为保证环境稳定，生产环境暂不允许编辑元数据。"), run("item toolbarap newpage"));

        Host.reset();
        Host.set("host.user", "1002");
        run(OPEN, "row entryentity 1");
        // User 1002 has no developer-platform permission, so even view is refused.
        assertEquals(List.of(PAGE + "error 当前用户没有开发平台权限，请联系管理员。"), run("click view"));
    }
}
