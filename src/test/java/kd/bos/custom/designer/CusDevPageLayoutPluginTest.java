package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** The older page layouts (bos_cusdev_pagelayout): PAGELAYOUT-1 … PAGELAYOUT-6. */
class CusDevPageLayoutPluginTest extends HostTestSupport {

    private static final String PAGE = "bos_cusdev_pagelayout ";
    /** The developer's extension of the standard bill, in the developer's extension app. */
    private static final String OPEN = "open bos_cusdev_pagelayout formId=STDBILLEXT01 entityId=STDBILLEXT01 bizAppId=STDAPP01EXT";
    private static final String GROUP = " bizUnitId=STDEXTUNITMAIN";

    private static List<String> rows() {
        return treeRows("bos_cusdev_pagelayout", "treeentryentity", "pagenumber");
    }

    /** PAGELAYOUT-1: the entity family's layouts, latest first, as a tree; a search kept by refresh; the buttons by ownership. */
    @Test
    void listsTheEntitysLayoutsAndShowsTheButtonsByOwnership() {
        List<String> lines = run(OPEN + GROUP);
        assertEquals(List.of("1:demoisv_std_bill_layout_ext<3", "2:demoisv_std_bill_layout", "3:std_bill_layout"), rows());
        assertPrinted(lines, PAGE + "visible true newlayout");
        assertPrinted(lines, PAGE + "visible true extlayout");
        run("search searchap 开发商", "click refresh");
        assertEquals(List.of("5:demoisv_std_bill_layout"), rows());
        run("search searchap");
        assertEquals(3, rows().size());

        lines = run("open bos_cusdev_pagelayout formId=DEMOPURORDER01 entityId=DEMOPURORDER01 bizAppId=DEMOAPP01");
        assertEquals(List.of("1:demo_purorder_layout"), rows());
        assertPrinted(lines, PAGE + "visible true newlayout");
        assertPrinted(lines, PAGE + "visible false extlayout");
        assertPrinted(run("open bos_cusdev_pagelayout formId=STDBILL01 entityId=STDBILL01 bizAppId=STDAPP01"), PAGE + "visible false newlayout");
        assertPrinted(run("open bos_cusdev_pagelayout formId=STDBILL01"), PAGE + "error 参数异常。");
    }

    /** PAGELAYOUT-2: a layout's number opens its designer. */
    @Test
    void aLinkOpensTheLayoutsDesigner() {
        run(OPEN + GROUP);
        line(run("link treeentryentity pagenumber 0"), "custom_designer opened NewWindow of " + PAGE + "client {customdesigner=true,"
                + " modelver=1.0, ext=true} {openformnumber=demoisv_std_bill_layout_ext, bizext=false, id=DEMOSTDLAYEXT01, bizappid=STDAPP01EXT, ext=true}");
    }

    /** PAGELAYOUT-3: the selected layout previewed; nothing without a row. */
    @Test
    void previewShowsTheSelectedLayout() {
        run(OPEN + GROUP);
        assertEquals(List.of(), run("op previewlayout"));
        assertEquals(List.of("bos_devp_pagepreview opened Modal of " + PAGE + "\"预览与调试\" {formid=DEMOSTDLAYOUT01, devtype=0,"
                + " modeltype=PCLayout, formname=标准单据开发商布局, formnumber=demoisv_std_bill_layout}"), run("row treeentryentity 1", "op previewlayout"));
    }

    /** PAGELAYOUT-4: the inheritance tree of a layout; the page picked opens in the designer and the list reloads; a page gone: a tip. */
    @Test
    void theInheritanceTreeOpensThePagePicked() {
        run(OPEN + GROUP);
        assertPrinted(run("row treeentryentity 0", "op viewinherittree"), "bos_cdp_hierarchy opened Modal of " + PAGE + "{formid=DEMOSTDLAYEXT01}");
        line(run("node treeviewap STDBILLLAYOUT01"), "custom_designer opened NewWindow of " + PAGE + "client {customdesigner=true, modelver=1.0}"
                + " {openformnumber=std_bill_layout,");

        run("close", "row treeentryentity 1");
        Host.update("delete from t_meta_formdesign where fid = 'DEMOSTDLAYOUT01'");
        assertEquals(List.of(PAGE + "tip 页面已不存在，请刷新重试。"), run("op viewinherittree"));
    }

    /** PAGELAYOUT-5: a new layout of the original entity in the page's group, else the app's main group; the list reloads; no main group, no add permission, production: refused. */
    @Test
    void newLayoutOpensTheEntranceUnlessRefused() {
        run(OPEN + GROUP);
        assertPrinted(run("click newlayout"), "bos_cdp_entrance opened Modal of " + PAGE + "\"新建布局\" {app=STDAPP01, bizExtAppId=STDAPP01EXT,"
                + " pageType=5, bizunitid=STDEXTUNITMAIN, fungroup=STDEXTUNITMAIN, entityId=STDBILL01}");
        line(run("close {\"bizPageId\":\"DEMOSTDLAYOUT01\"}"), PAGE + "bind treeentryentity ");
        assertPrinted(run(OPEN, "click newlayout"), "bos_cdp_entrance opened Modal of " + PAGE + "\"新建布局\" {app=STDAPP01,"
                + " bizExtAppId=STDAPP01EXT, pageType=5, bizunitid=STDEXTUNITMAIN, fungroup=STDEXTUNITMAIN, entityId=STDBILL01}");

        run("close", "open bos_cusdev_pagelayout formId=DEMOPURORDER01 entityId=DEMOPURORDER01 bizAppId=DEMOREPORT01");
        assertEquals(List.of(PAGE + "tip 表单所属应用不存在首页分组，请联系管理员。"), run("click newlayout"));
        Host.set("host.user", "1002");
        run(OPEN + GROUP);
        assertEquals(List.of(PAGE + "message CusDevPageLayoutPlugin_7"), run("click newlayout"));
        Host.set("env.production", "true");
        assertEquals(List.of(PAGE + "error 为保证环境稳定，生产环境暂不允许编辑元数据。"), run("click newlayout"));
    }

    /** PAGELAYOUT-6: a layout of the master app extended into the page's extension app; no modify permission, an app of another developer, an app that extends nothing: refused. */
    @Test
    void extendLayoutOpensTheGuideUnlessRefused() {
        run(OPEN + GROUP);
        assertPrinted(run("click extlayout"), "bos_cusdev_extguide opened Modal of " + PAGE + "{bizAppId=STDAPP01, bizExtAppId=STDAPP01EXT,"
                + " entityId=STDBILL01, pageType=5}");
        run("close", "open bos_cusdev_pagelayout formId=STDBILLEXT01 entityId=STDBILLEXT01 bizAppId=STDAPP01");
        assertEquals(List.of(PAGE + "tip 当前应用不属于当前开发商，禁止扩展。"), run("click extlayout"));
        run("open bos_cusdev_pagelayout formId=STDBILLEXT01 entityId=STDBILLEXT01 bizAppId=DEMOAPP01");
        assertEquals(List.of(PAGE + "tip 当前应用不是扩展应用，禁止扩展。"), run("click extlayout"));
        Host.set("host.user", "1002");
        run(OPEN);
        assertEquals(List.of(PAGE + "message CusDevPageLayoutPlugin_6"), run("click extlayout"));
    }
}
