/*
 * Tests the developer portal form. Opening it checks the view permission, hides header entries
 * according to parameters, environment and user, and checks the developer record. It then loads
 * the app list into the main container. Header clicks open favourites, search results, list tabs,
 * help and URLs, and a tab that is already open is reactivated by its page id instead of being
 * opened twice. Client events read, store and resolve the user's theme. Tests set the user,
 * permissions and settings through Host before opening, and call Host.reset between scenarios
 * within one test.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CustomPortalPluginTest extends HostTestSupport {

    /**
     * The prefix of every line that the portal prints about itself.
     */
    private static final String PORTAL = "bos_cdp_portal ";

    /** Lets the guest (1002) open the portal: the view item of the app list, nothing else. */
    private static void guestMayView() {
        Host.set("host.user", "1002");
        Host.update("insert into t_perm_userperm (fuserid, fentitytypeid, fpermitemid) values (1002, 'bos_devportal_bizapplist', '47150e89000000ac')");
    }

    @Test
    void openIsRefusedWithoutViewPermission() {
        // Without that row, the open is cancelled with the missing-permission message and no form
        // becomes current.
        Host.set("host.user", "1002");
        List<String> lines = run("open bos_cdp_portal");
        assertEquals(List.of(PORTAL + "open cancelled: 没有“业务应用列表”的查询权限，请先添加查询权限后再试。"), lines);
        assertNull(Host.current());
    }

    @Test
    void headerHidesEntriesByParametersEnvironmentAndUser() {
        // For the default user with default settings, no header entry is hidden.
        List<String> lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "opened MainNewTabPage \"定制开发平台\" {appid=cdp}");
        assertTrue(lines.stream().noneMatch(l -> l.startsWith(PORTAL + "visible false")), String.join("\n", lines));

        Host.reset();
        // With production mode, the development permission parameter off, the new-development
        // feature blacklisted and a deploying tenant, the upgrade message is shown. Lockform,
        // isolation and switch2new are hidden.
        Host.set("env.production", "true");
        Host.set("param.dev_permission", "false");
        Host.set("product.blackfeatures", "devportal.devportal_hide_devnew");
        Host.set("tenant.deploying", "true");
        lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "message 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。");
        assertPrinted(lines, PORTAL + "visible false lockform");
        assertPrinted(lines, PORTAL + "visible false isolation");
        assertPrinted(lines, PORTAL + "visible false switch2new");

        Host.reset();
        // For the guest, lockform is hidden but isolation stays visible.
        guestMayView();
        lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "visible false lockform");
        assertNotPrinted(lines, PORTAL + "visible false isolation");
    }

    @Test
    void unreadableDeveloperOpensRegistrationWhoseResultOpensTheAppList() {
        // With no developer record, a tip is shown and registration opens as a modal, but the app
        // list is not opened.
        Host.update("delete from t_bas_isv");
        List<String> lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "tip 没有开发商资质信息，请重新导入开发商资质文件。");
        assertPrinted(lines, "bos_isv_register opened Modal of bos_cdp_portal {}");
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("bos_cdp_applist")));

        // Closing registration with "0" still opens no app list.
        assertTrue(run("close \"0\"").stream().noneMatch(l -> l.startsWith("bos_cdp_applist")));
        // The portal is reopened while the record is still missing, so a new registration modal is
        // open. The record is then inserted, and closing with "1" loads the app list into main.
        run("open bos_cdp_portal");
        Host.update("insert into t_bas_isv (fid, fname, ftype) values ('demoisv', 'demo', '1')");
        lines = run("close \"1\"");
        line(lines, "bos_cdp_applist opened InContainer in main of bos_cdp_portal");
    }

    @Test
    void blankOrUpperCaseDeveloperAsksForRegistration() {
        // A blank developer id also goes straight to registration.
        Host.update("update t_bas_isv set fid = ' '");
        assertPrinted(run("open bos_cdp_portal"), "bos_isv_register opened Modal of bos_cdp_portal {}");

        Host.reset();
        // An id that is not lower case asks for confirmation first: Yes opens registration, and No
        // goes on to load the app list.
        Host.update("update t_bas_isv set fid = 'DemoIsv'");
        List<String> lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "confirm 开发商标识必须为小写，请联系系统管理员进行修改? [YesNo] openisvform_confirmcallback");
        assertPrinted(run("confirm Yes"), "bos_isv_register opened Modal of bos_cdp_portal {}");
        run("close");
        line(run("switch bos_cdp_portal", "open bos_cdp_portal", "confirm No"), "bos_cdp_applist opened InContainer in main");
    }

    @Test
    void appListOpensInMainWithEditRightsAndItsPageIdCached() {
        List<String> lines = run("open bos_cdp_portal");
        // With edit rights, the app list opens with the hasRight marker and a 36-character
        // devpageid made of hex digits and hyphens. The portal caches the list's page id as
        // apppageid.
        assertTrue(line(lines, "bos_cdp_applist opened InContainer in main of bos_cdp_portal hasRight {devpageid=").matches(".*=[0-9a-f-]{36}}"));
        assertPrinted(lines, PORTAL + "visible true main");
        assertPrinted(lines, PORTAL + "tab tabap main");
        String appListPageId = Host.find("bos_cdp_applist").getPageId();
        assertEquals(appListPageId, Host.find("bos_cdp_portal").getPageCache().get("apppageid"));

        Host.reset();
        // Leaving only the single permission row that guestMayView grants drops the hasRight
        // marker.
        Host.update("delete from t_perm_userperm where fpermitemid <> '47150e89000000ac'");
        line(run("open bos_cdp_portal"), "bos_cdp_applist opened InContainer in main of bos_cdp_portal {devpageid=");
    }

    @Test
    void userHeaderShowsAvatarOrDefaultAndEnglishLogo() {
        List<String> lines = run("open bos_cdp_portal");
        // The admin shows its own avatar and no English logo.
        assertPrinted(lines, PORTAL + "image usericon /images/pc/emotion/admin_82_82.png");
        assertNotPrinted(lines, PORTAL + "image devlog /images/pc/other/custom_platform_blue_en_362_62.png");

        Host.reset();
        // A guest in en_US gets the default avatar and the English logo.
        guestMayView();
        Host.set("host.locale", "en_US");
        lines = run("open bos_cdp_portal");
        assertPrinted(lines, PORTAL + "image usericon /images/pc/emotion/default_person_82_82.png");
        assertPrinted(lines, PORTAL + "image devlog /images/pc/other/custom_platform_blue_en_362_62.png");
    }

    @Test
    void logoClickOpensTheMainPage() {
        run("open bos_cdp_portal");
        assertEquals(List.of(PORTAL + "url index.html"), run("click devlog"));
    }

    @Test
    void assistantLoadsOnItsClientCallBack() {
        // The assistant is loaded only when the client calls back gptInfo, scheduled 1000 ms after
        // opening.
        assertPrinted(run("open bos_cdp_portal"), PORTAL + "client callback gptInfo after 1000 ms");
        assertEquals(List.of("bos_chat_ai_customcontrol opened InContainer in gpt_gai_panel of bos_cdp_portal {slideEnv=BOS}"),
                run("callback gptInfo"));
    }

    @Test
    void favouritesOpenOnceAndAreReactivatedUntilClosed() {
        run("open bos_cdp_portal");
        // Favourites use the fixed page id "AppListPageId" followed by the form number, so a
        // second click only activates the tab, and a click after closing it opens it again.
        assertEquals(List.of("bos_cdp_collect opened NewTabPage in tabap of bos_cdp_portal \"我的收藏\" {isCustomDev=true}"),
                run("click imageap_collect"));
        assertEquals("AppListPageIdbos_cdp_collect", Host.find("bos_cdp_collect").getPageId());
        assertEquals(List.of("bos_cdp_collect activated"), run("click imageap_collect"));
        run("close");
        line(run("click imageap_collect"), "bos_cdp_collect opened");

        Host.reset();
        // Without view permission on pc_devportal_main, the click gives a message and opens
        // nothing.
        Host.update("delete from t_perm_userperm where fentitytypeid = 'pc_devportal_main'");
        run("open bos_cdp_portal");
        assertEquals(List.of(PORTAL + "message 没有“开发者门户首页”查询权限，请先添加查询权限后再试。"), run("click imageap_collect"));
    }

    @Test
    void searchOpensResultsThenRefreshesThem() {
        run("open bos_cdp_portal");
        // The first search opens the results tab. The next one activates that tab, sends the new
        // text to the client and updates its searchtext param.
        assertPrinted(run("search search 示例"), "bos_cdp_searchlist opened NewTabPage in tabap of bos_cdp_portal \"搜索结果\" {searchtext=示例}");
        List<String> lines = run("search search 报表");
        assertEquals("bos_cdp_searchlist activated", lines.get(0));
        line(lines, "bos_cdp_searchlist client action searchResult {\"searchtext\":\"报表\"");
        assertEquals("报表", Host.find("bos_cdp_searchlist").getFormShowParameter().getCustomParam("searchtext"));
    }

    @Test
    void helpCentreOpensInTheUsersLanguage() {
        run("open bos_cdp_portal");
        // The help URL's lang follows the user's locale: zh-CN by default, and en-US once the
        // locale is en_US.
        assertEquals(List.of(PORTAL + "url help/index.html?from=cdp&lang=zh-CN"), run("click helpcenter"));
        Host.set("host.locale", "en_US");
        assertEquals(List.of(PORTAL + "url help/index.html?from=cdp&lang=en-US"), run("click helpcenter"));
    }

    @Test
    void isolationAndLockedPagesOpenAsListTabs() {
        run("open bos_cdp_portal");
        // The isolation tab's page id is the portal's page id followed by "isolation", which is
        // why a second click only activates it.
        String rootPageId = Host.find("bos_cdp_portal").getPageId();
        assertEquals(List.of("bos_list opened NewTabPage in tabap of bos_cdp_portal \"开发平台权限管理\" bill bos_app_isolation {}"),
                run("click isolation"));
        assertEquals(rootPageId + "isolation", Host.current().getPageId());
        assertEquals(List.of("bos_list activated"), run("click isolation"));
        assertEquals(List.of("bos_list opened NewTabPage in tabap of bos_cdp_portal \"锁定页面管理\" bill bos_app_locking {}"),
                run("click lockform"));

        Host.reset();
        // Without the isolation permission, a tip refuses the click; setting devportal.apart to
        // true opens the tab anyway.
        Host.update("delete from t_perm_userperm where fentitytypeid = 'bos_app_isolation'");
        run("open bos_cdp_portal");
        assertEquals(List.of(PORTAL + "tip 您没有相应权限，请联系管理员对【应用权限管理】进行授权。"), run("click isolation"));
        Host.set("devportal.apart", "true");
        line(run("click isolation"), "bos_list opened");
    }

    @Test
    void tableDictionaryOpensByUrl() {
        run("open bos_cdp_portal");
        assertEquals(List.of(PORTAL + "url ?formId=bos_devp_tabletreelist&type=list&billFormId=bos_devp_tablelayout"),
                run("click gototabledict"));
    }

    @Test
    void accountMenuSwitchesTenantLogsOutAndChangesTab() {
        run("open bos_cdp_portal");
        // The account menu opens tenant switching as a modal, sends the logout URL to the client,
        // and switches the portal's tab by the name passed after changetab.
        assertEquals(List.of("pc_main_switchtenant opened Modal of bos_cdp_portal {}"), run("item btnaccount mbChangeTeam"));
        run("close");
        assertEquals(List.of(PORTAL + "client action openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do\"}"),
                run("item btnaccount mbExit"));
        assertEquals(List.of(PORTAL + "tab tabap main"), run("item btnaccount changetab main"));
    }

    @Test
    void themeIsReadStoredAndResolvedToItsStyleSheet() {
        run("open bos_cdp_portal", "switch bos_cdp_portal");
        String pageId = Host.current().getPageId();
        // The theme is read back through a client invoke on the portal's page id; it defaults to
        // "1".
        assertEquals(List.of(PORTAL + "client invoke " + pageId + " getUserTheme [{\"themeNum\":\"1\"}]"), run("event getUserTheme"));

        // Any text, numeric or not, is stored as the theme; "dark" is stored in t_sec_user for
        // user 1001.
        run("event setUserTheme 1234");
        assertEquals(List.of(PORTAL + "client invoke " + pageId + " getUserTheme [{\"themeNum\":\"1234\"}]"), run("event getUserTheme"));
        run("event setUserTheme dark");
        assertEquals("dark", Host.query("select ftheme from t_sec_user where fid = 1001").get(0).get("ftheme"));

        // A theme number resolves to its style sheet path. Without one, the parse error text comes
        // back in place of a path.
        assertEquals(List.of(PORTAL + "client invoke " + pageId + " getThemeCSS [\"/themes/blue/theme.css\"]"), run("event getThemeCSS blue"));
        assertEquals(List.of(PORTAL + "client invoke " + pageId + " getThemeCSS [\"参数解析异常： 不存在参数 themeNum\"]"),
                run("event getThemeCSS"));
    }
}
