/*
 * Tests the new page guide, which fills a pc grid and a mobile grid with page types and opens the
 * form that fits the chosen row. onlyLayout with an entity cuts both grids down to layouts,
 * selects the first pc row and hides the more area. Clicking the more label appends parameter and
 * card rows instead. Choosing a row or a tab shows the new-type field that applies to it, and next
 * picks the target form from the row's type together with that field's value. A child's result
 * object is passed up and closes the guide, while closing the child with no result leaves the
 * guide open.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CusCreateGuidePluginTest extends HostTestSupport {

    private static final String GUIDE = "bos_cdp_pagenewguide ";
    /**
     * All guide tests start from the same app, extension app and group, so the values passed on
     * can be compared directly.
     */
    private static final String OPEN = "open bos_cdp_pagenewguide app=DEMOAPP01 bizExtAppId=DEMOAPP01 bizunitid=DEMOUNITMAIN fungroup=DEMOUNITMAIN";

    @Test
    void listsThePcAndMobileTypesOrOnlyTheLayouts() {
        // The rows are printed as field sets, so types() recovers the type column of each grid in
        // order.
        List<String> lines = run(OPEN);
        assertEquals(List.of("bill", "basedata", "PageLayout", "dynamicform", "report"), types(lines, "type"));
        assertEquals(List.of("dynamicform", "moblayout"), types(lines, "typemob"));
        // The plain newtype field is shown by default.
        assertPrinted(lines, GUIDE + "visible true newtype");

        lines = run(OPEN + " onlyLayout=true entityId=DEMOPURORDER01");
        assertEquals(List.of("PageLayout"), types(lines, "type"));
        assertEquals(List.of("moblayout"), types(lines, "typemob"));
        // In layout-only mode the more area is hidden and the layout new-type field is shown in
        // place of the plain one.
        assertPrinted(lines, GUIDE + "visible false moreflex");
        assertPrinted(lines, GUIDE + "visible true newtype_layout");
        assertPrinted(lines, GUIDE + "select entryentitypc [0]");
        // onlyLayout=true is carried on to the layout creation form.
        assertPrinted(run("click btnnext"), "bos_cdp_crepage opened Modal of bos_cdp_pagenewguide {description=表单, modelType=layoutpc, "
                + "imageUrl=/images/pc/other/pt_bzdj_553_272.png, bizAppId=DEMOAPP01, bizUnitId=DEMOUNITMAIN, entityId=DEMOPURORDER01, "
                + "onlyLayout=true, bizExtAppId=DEMOAPP01}");
    }

    /** The model types that the rows got, in order. */
    private static List<String> types(List<String> lines, String field) {
        // The regex accepts a set line for any entryentity grid row, such as GUIDE + "set
        // entryentitypc[6].type = card", and keeps the text after " = ", here "card". Asking for
        // field "type" skips ".typemob = …" lines, because " = " must follow the field name
        // directly.
        return lines.stream().filter(l -> l.matches(GUIDE + "set entryentity\\w+\\[\\d+]\\." + field + " = .*"))
                .map(l -> l.substring(l.indexOf(" = ") + 3)).toList();
    }

    @Test
    void moreAddsTheParameterAndCardRows() {
        run(OPEN);
        // The five pc rows take indices 0 to 4, so the added parameter row is 5 and card is 6. The
        // more area hides itself once it has been used.
        List<String> lines = run("click morelabel");
        assertEquals(List.of("parameter", "card"), types(lines, "type"));
        assertPrinted(lines, GUIDE + "set entryentitypc[6].type = card");
        assertPrinted(lines, GUIDE + "visible false moreflex");
    }

    @Test
    void theChosenRowAndTabShowTheirNewTypeField() {
        run(OPEN, "click moreflex");
        // Row 2 is PageLayout, so only the layout new-type field shows. Row 6, the card, hides
        // both fields, and the mobile tab brings back the plain one.
        assertEquals(List.of(GUIDE + "visible true newtype_layout", GUIDE + "visible false newtype"), run("row entryentitypc 2"));
        assertEquals(List.of(GUIDE + "visible false newtype_layout,newtype"), run("row entryentitypc 6"));
        assertEquals(List.of(GUIDE + "visible true newtype", GUIDE + "visible false newtype_layout"), run("tab tabap mobtab"));
        run("row entryentitymob 1");
        // Mobile row 1 is moblayout, so the layout form opens with layoutmobile and the other
        // image, and with no entityId.
        assertPrinted(run("click btnnext"), "bos_cdp_crepage opened Modal of bos_cdp_pagenewguide {description=表单, modelType=layoutmobile, "
                + "imageUrl=/images/pc/other/pt_tylr_553_272.png, bizAppId=DEMOAPP01, bizUnitId=DEMOUNITMAIN, bizExtAppId=DEMOAPP01}");
    }

    @Test
    void nextOpensTheFormOfTheRowAndNewType() {
        run(OPEN);
        // Next without a row prints only a tip.
        assertEquals(List.of(GUIDE + "tip 请选择一种页面类型。"), run("click btnnext"));
        run("row entryentitypc 0");
        // Row 0, a bill, with the default newtype opens the public template pick. After set
        // newtype 1, row 1, basedata, opens the business template pick instead.
        assertPrinted(run("click btnnext"), "bos_cdp_bypublictpl opened Modal of bos_cdp_pagenewguide {pageType=0, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=pc, modelType=bill, bizExtAppId=DEMOAPP01}");
        run("close", "set newtype 1", "row entryentitypc 1");
        assertPrinted(run("click btnnext"), "bos_cdp_bybiztpl opened Modal of bos_cdp_pagenewguide {pageType=0, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=pc, modelType=basedata, bizExtAppId=DEMOAPP01}");
        run("close", "row entryentitypc 2", "set newtype_layout 1");
        // A layout row with newtype_layout 1 opens the inherit list as pageType=5 with newType=1.
        assertPrinted(run("click btnnext"), "bos_cdp_inheritobj opened Modal of bos_cdp_pagenewguide {fungroup=DEMOUNITMAIN, newType=1, "
                + "pageType=5, app=DEMOAPP01, bizAppId=DEMOAPP01, pcOrMobile=pc, modelType=PageLayout, bizExtAppId=DEMOAPP01}");
    }

    @Test
    void aResultGoesToTheOpenerAndAnEmptyOneOnlyCloses() {
        // Row 3 is dynamicform. Closing its pick without a result keeps the guide open, which is
        // why next works again straight after.
        run(OPEN, "row entryentitypc 3", "click btnnext");
        assertEquals(List.of("bos_cdp_bypublictpl closed"), run("close"));
        run("click btnnext");
        assertEquals(List.of("bos_cdp_bypublictpl returns {}", "bos_cdp_bypublictpl closed", GUIDE + "closed"), run("close {}"));

        run(OPEN, "row entryentitypc 3", "click btnnext");
        assertEquals(List.of("bos_cdp_bypublictpl returns {\"bizPageId\":\"P1\"}", "bos_cdp_bypublictpl closed",
                GUIDE + "returns {\"bizPageId\":\"P1\"}", GUIDE + "closed"), run("close {\"bizPageId\":\"P1\"}"));
    }
}
