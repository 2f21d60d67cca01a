/*
 * Tests the creation entrance, whose grid rows each open a different way of creating a page,
 * passing on the opener's app, group and extension app. With pageType=0, rows 0, 1 and 2 open the
 * public template pick, the business template pick and the inherit list. With pageType=5 the rows
 * are new, inherit and copy layout. A child's result with content is returned by the entrance and
 * then the entrance closes. An empty result object only closes the entrance.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CusCreateEntrancePluginTest extends HostTestSupport {

    /**
     * The same id goes in as app and as bizExtAppId, and the same group goes in as bizunitid and
     * as fungroup.
     */
    private static final String OPEN = "open bos_cdp_entrance app=DEMOAPP01 bizExtAppId=DEMOAPP01 bizunitid=DEMOUNITMAIN fungroup=DEMOUNITMAIN";

    @Test
    void aRowOpensItsWayOfCreatingAndTheResultGoesUp() {
        run(OPEN + " pageType=0");
        // pcOrMobile arrives as null because the opener gave none.
        assertPrinted(run("row entryentity 0"), "bos_cdp_bypublictpl opened Modal of bos_cdp_entrance {pageType=0, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=null, bizExtAppId=DEMOAPP01}");
        run("close");
        assertPrinted(run("row entryentity 1"), "bos_cdp_bybiztpl opened Modal of bos_cdp_entrance {pageType=0, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=null, bizExtAppId=DEMOAPP01}");
        run("close");
        assertPrinted(run("row entryentity 2"), "bos_cdp_inheritobj opened Modal of bos_cdp_entrance {pageType=0, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=null, newType=null, bizExtAppId=DEMOAPP01}");
        // The order is fixed: the child returns and closes, then the entrance returns the same
        // JSON and closes.
        assertEquals(List.of("bos_cdp_inheritobj returns {\"bizPageId\":\"P1\"}", "bos_cdp_inheritobj closed",
                "bos_cdp_entrance returns {\"bizPageId\":\"P1\"}", "bos_cdp_entrance closed"), run("close {\"bizPageId\":\"P1\"}"));
    }

    @Test
    void layoutRowsCreateInheritOrCopy() {
        List<String> lines = run(OPEN + " pageType=5 entityId=DEMOPURORDER01");
        // Layout mode replaces the rows with three fixed rows, each with a name and a description.
        assertPrinted(lines, "bos_cdp_entrance bind entryentity {\"rows\":[{\"name\":\"新建布局\",\"description\":\"选择字段，新建一个布局\"},"
                + "{\"name\":\"继承布局\",\"description\":\"继承已有的布局\"},{\"name\":\"复制布局\",\"description\":\"复制已有的布局\"}]}");
        // The new-layout row goes straight to bos_cdp_crepage with the pc layout model, its image,
        // and the entity of the opener.
        assertPrinted(run("row entryentity 0"), "bos_cdp_crepage opened Modal of bos_cdp_entrance {description=表单, modelType=layoutpc, "
                + "imageUrl=/images/pc/other/pt_bzdj_553_272.png, bizAppId=DEMOAPP01, bizUnitId=DEMOUNITMAIN, entityId=DEMOPURORDER01, "
                + "bizExtAppId=DEMOAPP01}");
        run("close");
        // The copy row opens the inherit list with newType=2 and passes the opener's entityId on.
        assertPrinted(run("row entryentity 2"), "bos_cdp_inheritobj opened Modal of bos_cdp_entrance {pageType=5, app=DEMOAPP01, "
                + "bizAppId=DEMOAPP01, fungroup=DEMOUNITMAIN, pcOrMobile=null, newType=2, entityId=DEMOPURORDER01, "
                + "bizExtAppId=DEMOAPP01}");
        // An empty result {} is returned by the child, but the entrance prints no returns line of
        // its own before closing.
        assertEquals(List.of("bos_cdp_inheritobj returns {}", "bos_cdp_inheritobj closed", "bos_cdp_entrance closed"), run("close {}"));
    }
}
