/*
 * Tests the app list card page. On opening, it prints a bind line for entryentity whose JSON, read
 * through bound, holds the card rows and the cloud groups. Each group points at its cards through
 * rowIdxs. Other tests check the side panel's set, image and visible lines, how a group's
 * operations follow the cloud owner and the code management type, DCS mode, the guide links, and
 * the results that popups hand back. Settings are changed with Host.set, Host.update or
 * codeManagement before the list is opened.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

class CustomAppListPluginTest extends HostTestSupport {

    /**
     * The prefix of every line that the app list prints about itself.
     */
    private static final String LIST = "bos_cdp_applist ";

    /** The data that the card entry sent when it bound. */
    private static JSONObject bound(List<String> lines) {
        // Reads the last bind line, so when the list is bound more than once, only the latest data
        // is checked.
        return bound(lines, "bos_cdp_applist", "entryentity");
    }

    @Test
    void listsTheDevelopersAppsGroupedByCloud() {
        JSONObject data = bound(run("open bos_cdp_applist"));
        JSONArray rows = data.getJSONArray("rows");
        // Five cards are expected; an app of another developer, other_app, is not among them.
        assertEquals(5, rows.size());
        JSONArray groups = data.getJSONArray("groups");
        assertEquals(3, groups.size());
        for (int g = 0; g < groups.size(); g++) {
            JSONObject group = groups.getJSONObject(g);
            // Each index in a group's rowIdxs must point at a card whose cardcloudid equals the
            // group's id. The cast to Integer relies on fastjson parsing small JSON integers as
            // Integer.
            for (Object index : group.getJSONArray("rowIdxs")) {
                assertEquals(group.getString("id"), rows.getJSONObject((Integer) index).getString("cardcloudid"));
            }
        }
        JSONObject demo = rows.stream().map(JSONObject.class::cast).filter(r -> "demo_app".equals(r.getString("cardnumber"))).findFirst().get();
        assertEquals("原厂", demo.getString("cardtype"));
        assertEquals(1, demo.getIntValue("cardiscollected"));
        assertEquals("http://localhost:8080/ierp/images/app/demo_app.png", demo.getString("cardimage"));
        JSONObject ext = rows.stream().map(JSONObject.class::cast).filter(r -> "demo_app_ext".equals(r.getString("cardnumber"))).findFirst().get();
        assertEquals("扩展", ext.getString("cardtype"));
        assertEquals("demo_app", ext.getString("cardsourceapp"));
        assertEquals("1.0", ext.getString("cardversion"));
        assertTrue(rows.stream().noneMatch(r -> "other_app".equals(((JSONObject) r).getString("cardnumber"))));

        // An app of the developer whose cloud id is GONECLOUD still leaves five cards, so it is
        // not shown.
        Host.update("insert into t_meta_bizapp (fid, fnumber, fisv, ftype, fbizcloudid) values ('DEMOAPP09', 'demo_app9', 'demoisv', '1', 'GONECLOUD')");
        assertEquals(5, bound(run("open bos_cdp_applist")).getJSONArray("rows").size());
    }

    @Test
    void groupOperationsFollowCloudOwnerAndCodeManagement() {
        JSONArray groups = bound(run("open bos_cdp_applist")).getJSONArray("groups");
        // With git code management, the developer's own cloud gets commit and push before edit and
        // delete. Another developer's cloud gets only view and delete.
        assertEquals("[\"gitclcommit\",\"gitclpush\",\"editcloud\",\"delcloud\"]", ops(groups, "DEMOCLOUD01"));
        assertEquals("[\"viewcloud\",\"delcloud\"]", ops(groups, "OTHERCLOUD01"));

        Host.reset();
        // Switching the stored type to svn leaves a single svn commit operation ahead of edit and
        // delete.
        codeManagement("svn");
        assertEquals("[\"svnclcommit\",\"editcloud\",\"delcloud\"]", ops(bound(run("open bos_cdp_applist")).getJSONArray("groups"), "DEMOCLOUD01"));

        Host.reset();
        // With DCS enabled, the code operations are dropped and only edit and delete remain.
        Host.set("dcs.enabled", "true");
        Host.set("dcs.git.email", "dev@localhost");
        assertEquals("[\"editcloud\",\"delcloud\"]", ops(bound(run("open bos_cdp_applist")).getJSONArray("groups"), "DEMOCLOUD01"));
    }

    /**
     * Returns the operation ids of one group in their order as a JSON array string, for example
     * ["viewcloud","delcloud"]. It fails the test if no group has that id.
     */
    private static String ops(JSONArray groups, String cloudId) {
        for (Object group : groups) {
            if (cloudId.equals(((JSONObject) group).getString("id"))) {
                JSONArray ids = new JSONArray();
                ((JSONObject) group).getJSONArray("ops").forEach(op -> ids.add(((JSONObject) op).getString("id")));
                return ids.toJSONString();
            }
        }
        throw new AssertionError("no group " + cloudId);
    }

    @Test
    void noAppsShowsTheNoDataPanel() {
        // With all of the developer's apps deleted, the card entry is hidden, the no-data panel is
        // shown and an empty rows array is still bound.
        Host.update("delete from t_meta_bizapp where fisv = 'demoisv'");
        List<String> lines = run("open bos_cdp_applist");
        assertPrinted(lines, LIST + "visible false entryentity");
        assertPrinted(lines, LIST + "visible true nodatapanel");
        assertEquals("[]", bound(lines).getJSONArray("rows").toJSONString());
    }

    @Test
    void hiddenAppsAreLeftOut() {
        // Hiding two app ids through the blacklist parameter leaves two cloud groups instead of
        // three.
        Host.set("runmode.app.blacklist", "DEMOREPORT01,OTHERAPP01EXT");
        assertEquals(2, bound(run("open bos_cdp_applist")).getJSONArray("groups").size());
    }

    @Test
    void sidePanelShowsUserDeveloperAndCodeSettings() {
        List<String> lines = run("open bos_cdp_applist");
        // The admin user's avatar, name, developer id, git URL and branch fill the side panel; in
        // git mode the svn URL label stays hidden.
        assertPrinted(lines, LIST + "image usericon /images/pc/emotion/admin_82_82.png");
        assertPrinted(lines, LIST + "set username = 管理员");
        assertPrinted(lines, LIST + "set isv = demoisv");
        assertPrinted(lines, LIST + "set codeurl = http://localhost:3000/demo/custom.git");
        assertPrinted(lines, LIST + "set branch = master");
        assertPrinted(lines, LIST + "visible false svnurllabel");
    }

    @Test
    void dcsModeShowsTheGitAccountOrAsksForLogin() {
        Host.set("dcs.enabled", "true");
        Host.set("dcs.git.email", "dev@localhost");
        List<String> lines = run("open bos_cdp_applist");
        // In DCS mode, the DCS panels show the git account and the project info is loaded, while
        // the plain code URL is not set.
        assertPrinted(lines, LIST + "visible true dcsprjpanelap,dcsgitpanelap");
        assertPrinted(lines, LIST + "set dcsgitaccount = dev@localhost");
        assertPrinted(lines, LIST + "dcs load project info");
        assertTrue(lines.stream().noneMatch(l -> l.startsWith(LIST + "set codeurl")));

        // With an empty git email, the git login modal opens. Closing it with a JSON result hands
        // that object back to the app list.
        Host.set("dcs.git.email", "");
        assertPrinted(run("open bos_cdp_applist"), "dcs_gitlogin opened Modal of bos_cdp_applist {}");
        assertEquals(List.of("dcs_gitlogin returns {\"gitEmail\":\"dev@localhost\"}", "dcs_gitlogin closed",
                LIST + "dcs git login returned {\"gitEmail\":\"dev@localhost\"}"), run("close {\"gitEmail\":\"dev@localhost\"}"));
    }

    @Test
    void guideLinksOpenConfiguredAddresses() {
        run("open bos_cdp_applist");
        assertEquals(List.of(LIST + "url help/sdk.html"), run("click sdk"));
        // The mobile development link prints nothing, while the SDK link opens its configured help
        // page.
        assertEquals(List.of(), run("click mobdevpage"));
    }

    @Test
    void platformMenusOpenTheirForms() {
        run("open bos_cdp_applist");
        assertEquals(List.of(LIST + "url ?formid=bos_bizextcase&billFormId=bos_bizextcase&type=list"), run("click extendpoint"));
    }

    /** APPLIST-5: the side panel's ISV registration and code settings, opened as the definition names, hand back their results. */
    @Test
    void popupResultsRefreshDeveloperAndCodeSettings() {
        // The list is reached through the portal, so the popups are opened by the app list inside
        // it.
        run("open bos_cdp_portal");
        Host.update("update t_bas_isv set fid = 'newisv'");
        run("click isvregister");
        // Closing registration with "0" leaves the list untouched; closing it with "1" re-reads
        // the developer id, which is now newisv.
        assertTrue(run("close \"0\"").stream().noneMatch(l -> l.startsWith(LIST)));
        assertPrinted(run("click isvregister"), "bos_isv_register opened Modal of bos_cdp_applist {}");
        assertPrinted(run("close \"1\""), LIST + "set isv = newisv");

        assertPrinted(run("click devset"), "bos_cdp_devset opened Modal of bos_cdp_applist {}");
        // Saving svn with a URL in the dev settings sets the code URL, hides the branch panel and
        // git label, and shows the svn label.
        List<String> lines = run("set combo_mng_type svn", "set svn_url http://localhost:3690/svn/new", "click btnok");
        assertPrinted(lines, LIST + "set codeurl = http://localhost:3690/svn/new");
        assertPrinted(lines, LIST + "visible false branchflexpanelap,giturllabel");
        assertPrinted(lines, LIST + "visible true svnurllabel");
    }
}
