/*
 * Drives the business template pick and the form that creates a page from a template, using the
 * test host's text commands, and checks the lines those commands print. The pick fills a cloud
 * tree whose root node 0 stands for all clouds. It narrows its template grid by cloud node, by
 * search text and by model type. Next hands the chosen row's template and cloud, plus the opener's
 * app and group, to the creation form, whose app lookup and dcs question are then exercised.
 * Inside a test each command acts on the forms the earlier commands left open, so the order of the
 * commands matters.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The business template pick bos_cdp_bybiztpl and the creation from a template bos_cdp_bybiztplcreate. */
class CusByBizTPLCreatePluginTest extends HostTestSupport {

    /**
     * The trailing space lets PICK be joined straight to the rest of a printed line, as in PICK +
     * "closed".
     */
    private static final String PICK = "bos_cdp_bybiztpl ";

    /** The numbers of the templates that the grid showed last. */
    private static List<String> numbers(List<String> lines) {
        // Reads back the number column that the entryentity grid of bos_cdp_bybiztpl was bound to
        // in the given lines.
        return bound(lines, "bos_cdp_bybiztpl", "entryentity", "number");
    }

    @Test
    void listsTheInheritableTemplatesOfTheCloudsInNumberOrder() {
        // pageType=0 with an extension app puts only that app's cloud under the root node, and the
        // first grid shows two templates before any node is picked.
        List<String> lines = run("open bos_cdp_bybiztpl bizExtAppId=DEMOAPP01 pageType=0");
        assertPrinted(lines, PICK + "tree treeviewap add 0 全部 [DEMOCLOUD01 示例云]");
        assertEquals(List.of("mdl_material", "mdl_purbill"), numbers(lines));
        // Picking root node 0 widens the list to five templates, still sorted by number. A search
        // keeps only the matching name, and a cloud node keeps only that cloud's template.
        assertEquals(List.of("mdl_material", "mdl_purbill", "pub_basetpl", "pub_billtpl", "std_billtpl"), numbers(run("node treeviewap 0")));
        assertEquals(List.of("mdl_purbill"), numbers(run("search searchap 采购")));
        assertEquals(List.of("std_billtpl"), numbers(run("node treeviewap STDCLOUD01")));

        // Without an app every cloud is in the tree, and modelType=bill keeps just the three bill
        // templates.
        lines = run("open bos_cdp_bybiztpl modelType=bill");
        assertPrinted(lines, PICK + "tree treeviewap add 0 全部 [DEMOCLOUD01 示例云, OTHERCLOUD01 合作云, STDCLOUD01 标准云, MODELCLOUD01 行业模型云]");
        assertEquals(List.of("mdl_purbill", "pub_billtpl", "std_billtpl"), numbers(lines));
    }

    @Test
    void nextCreatesFromTheRowsTemplateInItsCloud() {
        run("open bos_cdp_bybiztpl bizExtAppId=DEMOAPP01 fungroup=DEMOUNITMAIN modelType=bill", "node treeviewap 0");
        // Next without a selected row only prints a tip and opens no form.
        assertEquals(List.of(PICK + "tip 请选择一条数据。"), run("click next"));
        // cloudId is the row's own cloud, MODELCLOUD01, not the app's cloud, and modelType=bill
        // reaches the creation form as modeltype=BillFormModel.
        assertPrinted(run("row entryentity 0", "click next"), "bos_cdp_bybiztplcreate opened Modal of bos_cdp_bybiztpl {templateNumber=mdl_purbill, "
                + "pcOrMobile=pc, cloudId=MODELCLOUD01, app=DEMOAPP01, fungroup=DEMOUNITMAIN, modeltype=BillFormModel}");
        // Of the four lines printed, the third and fourth show the pick passing up only bizPageId,
        // bizAppId and bizUnitId, dropping "other", and then closing.
        assertEquals(List.of(PICK + "returns {\"bizPageId\":\"P\",\"bizAppId\":\"A\",\"bizUnitId\":\"U\"}", PICK + "closed"),
                run("close {\"bizAppId\":\"A\",\"bizPageId\":\"P\",\"bizUnitId\":\"U\",\"other\":1}").subList(2, 4));
        run("open bos_cdp_bybiztpl bizExtAppId=DEMOAPP01", "row entryentity 0", "click next");
        // Closing the creation form without a result also closes the pick, without a returns line.
        assertEquals(List.of("bos_cdp_bybiztplcreate closed", PICK + "closed"), run("close"));
    }

    @Test
    void theAppPickIsTheCloudsAppsOfTheDeveloperAndDcsIsAsked() {
        run("open bos_cdp_bybiztplcreate templateNumber=mdl_purbill app=DEMOAPP01 modeltype=BillFormModel cloudId=DEMOCLOUD01");
        // The lookup is limited to the template's cloud and the developer's isv, and two fixed ids
        // are excluded.
        assertPrinted(run("click app"), "bos_listf7 opened Modal of bos_cdp_bybiztplcreate bill bos_devportal_bizapp lookUp filter "
                + "[bizcloud = DEMOCLOUD01, isv = demoisv, bizcloud != 2HGKCE94QELW, id != 2HGKTA7HH43C] {}");
        run("close", "set number pur_apply", "click fungroup", "close {\"selectFunUnit\":{\"id\":\"DEMOUNITPURBILL\",\"name\":\"采购单据\"}}");
        // The dcsNewFormPull question is named on the current form, and the confirm command below
        // answers it.
        Host.asks(Host.current(), "dcsNewFormPull");
        assertEquals(List.of("bos_cdp_bybiztplcreate dcs pull form answered Yes"), run("confirm Yes"));
    }
}
