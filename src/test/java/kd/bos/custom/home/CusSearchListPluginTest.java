/*
 * Tests the portal search list. A search sends a searchResult client action whose JSON holds app
 * and page arrays, which found() reduces to their numbers. Showing other developers widens the
 * result from the developer's own extension to all the matching apps and pages. Actions on the
 * result items open the page designer, switch the portal to its main tab, open an app detail at a
 * page, or open the development environment at a line.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class CusSearchListPluginTest extends HostTestSupport {

    /**
     * The JSON starts right after this prefix in the client action line.
     */
    private static final String RESULT = "bos_cdp_searchlist client action searchResult ";

    /** The numbers of the apps and pages that the last search sent: "apps | pages". */
    private static String found(List<String> lines) {
        // The prefix is cut off the matching line and the rest is parsed as a JSON object.
        JSONObject result = JSON.parseObject(line(lines, RESULT).substring(RESULT.length()));
        return numbers(result, "apps") + " | " + numbers(result, "pages");
    }

    private static String numbers(JSONObject result, String key) {
        // Numbers are joined with commas and no spaces, as the expected strings assume.
        return result.getJSONArray(key).stream().map(item -> ((JSONObject) item).getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void searchListsTheDevelopersAppsWithTheirPagesUnlessOtherDevelopersAreShown() {
        // By default the search for other_app finds only the developer's extension app and the
        // page inside it.
        assertEquals("other_app_ext | demoisv_other_material_ext", found(run("open bos_cdp_portal", "search search other_app")));
        // With other developers shown, three apps and six pages match.
        assertEquals("other_app,other_app_ext,other_app2 | other_bill,other_noext,other_material,demoisv_other_material_ext,other_bill2,"
                + "other_bill2_layout", found(run("set showotherisv true")));
    }

    @Test
    void resultsOpenTheDesignerTheAppOrThePage() {
        run("open bos_cdp_portal", "search search other");
        assertEquals(List.of("bos_designer opened NewWindow of bos_cdp_searchlist {id=OTHERBILL01, permissionEntity=bos_devportal_bizpagelist}"),
                run("item customcontrolap {\"number\":\"other_bill\"} gotopagedesigner"));
        // Each item action is run after switching back to the search list, because the command
        // before it brought another form to the front.
        assertPrinted(run("switch bos_cdp_searchlist", "item customcontrolap {\"bizappid\":\"DEMOAPP01\"} goto_bizapp"), "bos_cdp_portal tab tabap main");
        // The app detail opens as a portal tab titled with the app's name, with bizUnitId empty
        // and bizcloudid null.
        assertPrinted(run("switch bos_cdp_searchlist", "item customcontrolap {\"bizappid\":\"OTHERAPP02\",\"bizpageid\":\"OTHERBILL02\"} gotoscriptpos"),
                "bos_cdp_appdetail opened NewTabPage in tabap of bos_cdp_portal \"合作应用二\""
                        + " {number=other_app2, bizPageId=OTHERBILL02, bizappid=OTHERAPP02, bizUnitId=, bizcloudid=null}");
        // gotokde passes only the line number on to the development environment.
        assertEquals(List.of("bos_cdp_searchlist open development environment {\"line\":3}"),
                run("switch bos_cdp_searchlist", "item customcontrolap {\"line\":3} gotokde"));
    }
}
