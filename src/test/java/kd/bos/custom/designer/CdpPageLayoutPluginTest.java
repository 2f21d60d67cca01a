package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

/** The related layouts opened from the app detail (bos_cdp_morelayout2): MORELAYOUT-1 … MORELAYOUT-3. */
class CdpPageLayoutPluginTest extends HostTestSupport {

    private static final String MORE = "bos_cdp_morelayout2 ";
    /** The standard bill's related layouts, from the app detail of the standard app. */
    private static final String[] OPEN = {"open bos_cdp_appdetail bizappid=STDAPP01", "row entryentity 0", "click morelayout"};

    private static List<String> rows() {
        return treeRows("bos_cdp_morelayout2", "newlayentryentity", "newlaynumber");
    }

    /** MORELAYOUT-1: the form, its ISV's other layouts, all ISVs' when ticked, with their modifiers; no buttons. */
    @Test
    void listsTheFormsLayoutsOfItsDeveloperOrOfAll() {
        List<String> lines = run(OPEN);
        assertPrinted(lines, MORE + "visible false newlayout,extlayout,labelap2");
        assertEquals("std_bill", Host.current().getModel().getEntryRowEntity("preentryentity", 0).getString("prenumber"));
        assertEquals(List.of("1:std_bill_layout"), rows());
        run("set showotherisvdata true");
        assertEquals(List.of("2:std_bill_layout", "3:demoisv_std_bill_layout_ext<2", "4:demoisv_std_bill_layout"), rows());
        assertEquals(List.of("合作开发者", "管理员"), List.of(Host.current().getModel().getValue("newlaymodifiername", 0),
                Host.current().getModel().getValue("newlaymodifiername", 2)));

        assertPrinted(run("open bos_cdp_morelayout2 fromAppDetail=true entityId=STDBILL01"), MORE + "error 参数异常。");
    }

    /** MORELAYOUT-2: a layout's number opens its designer. */
    @Test
    void aLinkOpensTheLayoutsDesigner() {
        run(OPEN);
        line(run("link newlayentryentity newlaynumber 0"), "custom_designer opened NewWindow of " + MORE + "client {customdesigner=true,"
                + " modelver=1.0} {openformnumber=std_bill_layout, bizext=false, id=STDBILLLAYOUT01, bizappid=STDAPP01}");
    }

    /** MORELAYOUT-3: the selected form or layout previewed; an extension under its master's name. */
    @Test
    void previewShowsTheSelectedLayout() {
        run(OPEN);
        run("set showotherisvdata true");
        assertEquals(List.of("bos_devp_pagepreview opened Modal of " + MORE + "\"预览与调试\" {formid=STDBILL01, devtype=0,"
                + " modeltype=BillFormModel, formname=标准单据, formnumber=std_bill}"), run("row preentryentity 0", "op previewlayout"));
        assertPrinted(run("close", "row newlayentryentity 1", "op previewnewlayout"), "bos_devp_pagepreview opened Modal of " + MORE
                + "\"预览与调试\" {formid=DEMOSTDLAYEXT01, devtype=2, modeltype=PCLayout, formname=标准单据简易布局, formnumber=std_bill_layout}");
    }
}
