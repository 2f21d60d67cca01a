/*
 * Exercises the public template pick and the form that creates a page from a public template.
 * pageType=2 with modelType=report binds a single report template, and next hands it on together
 * with the extension app as the app. The creation form's app field opens an app tree lookup over
 * the developer's apps, and the picked row is written back to the field. A dcs question follows.
 * The last part shows that another user, with the development permission parameter on, gets a tip
 * instead of a lookup.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The public template pick bos_cdp_bypublictpl and the creation from a template bos_cdp_pubtplnext. */
class CusByPublicTPLCreatePluginTest extends HostTestSupport {

    /**
     * The trailing space lets NEXT-style prefixes join a printed line directly.
     */
    private static final String PICK = "bos_cdp_bypublictpl ";

    @Test
    void theGuidesTypePicksItsTemplateAndTheExtensionAppGoesOn() {
        List<String> lines = run("open bos_cdp_bypublictpl pageType=2 modelType=report app=DEMOAPP01 bizExtAppId=DEMOAPP01EXT fungroup=DEMOUNITMAIN");
        assertPrinted(lines, PICK + "bind entryentity {\"rows\":[{\"id\":\"PUBTPLRPT01\",\"number\":\"pub_reporttpl\",\"name\":\"报表模板\","
                + "\"modeltype\":\"ReportFormModel\"}]}");
        // app=DEMOAPP01EXT shows that the opener's bizExtAppId, not its app, is what the creation
        // form receives.
        assertPrinted(run("click next"), "bos_cdp_pubtplnext opened Modal of bos_cdp_bypublictpl {templateNumber=pub_reporttpl, "
                + "modeltype=ReportFormModel, app=DEMOAPP01EXT, fungroup=DEMOUNITMAIN}");

    }

    @Test
    void theAppPickIsTheDevelopersAppsAndDcsIsAsked() {
        run("open bos_cdp_pubtplnext templateNumber=pub_dynformtpl modeltype=DynamicFormModel");
        // Unlike the business template path, this filter has no cloud condition, and
        // checkBizApp=false is passed to the tree list.
        assertPrinted(run("click app"), "bos_cdp_apptreelist opened Modal of bos_cdp_pubtplnext bill bos_devportal_bizapp lookUp filter "
                + "[isv = demoisv, bizcloud != 2HGKCE94QELW, id != 2HGKTA7HH43C] {checkBizApp=false}");
        // Choosing row 0 and OK in the tree list sets the app field to DEMOAPP01.
        assertPrinted(run("row billlistap 0", "click btnok"), "bos_cdp_pubtplnext set app = DEMOAPP01");
        run("click fungroup", "close {\"selectFunUnit\":{\"id\":\"DEMOUNITMAIN\",\"name\":\"主页面\"}}", "set number pur_board", "set name 采购看板");
        Host.asks(Host.current(), "dcsNewFormPull");
        assertEquals(List.of("bos_cdp_pubtplnext dcs pull form answered No"), run("confirm No"));

        // With user 1002 and param.dev_permission set to true, click app prints only a tip and
        // opens no lookup.
        Host.set("host.user", "1002");
        Host.set("param.dev_permission", "true");
        run("open bos_cdp_pubtplnext templateNumber=pub_dynformtpl modeltype=DynamicFormModel");
        assertEquals(List.of("bos_cdp_pubtplnext tip 没有符合条件的结果，请检查过滤条件设置。"), run("click app"));
    }
}
