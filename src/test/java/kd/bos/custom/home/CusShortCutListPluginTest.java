/*
 * Tests the favourites list that the portal opens in a tab. Each test goes through fav, which
 * opens the portal and clicks its favourites icon only when no collect form is open. It then
 * switches to that form and fires an item operation, with JSON args, on its custom control.
 * Assertions read the printed lines and count rows in t_meta_shortcut. A test that calls
 * Host.reset partway relies on fav to reopen the portal.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

class CusShortCutListPluginTest extends HostTestSupport {

    /**
     * The trailing space lets the constant prefix whole printed lines, such as FAV + "client
     * action ...".
     */
    private static final String FAV = "bos_cdp_collect ";

    /** Clicks an item of the favourites list opened from the portal (PORTAL-7): operation and its JSON args. */
    private static List<String> fav(String operation, String args) {
        // The lines printed while opening the portal are discarded, so fav returns only what the
        // item operation printed.
        if (Host.find("bos_cdp_collect") == null) {
            run("open bos_cdp_portal", "click imageap_collect");
        }
        return run("switch bos_cdp_collect", "item customcontrolap " + args + " " + operation);
    }

    private static int shortcuts(String where) {
        // Only the number of matching rows counts, so 0 means every favourite matching the raw
        // where clause is gone.
        return Host.query("select 1 from t_meta_shortcut where " + where).size();
    }

    @Test
    void listsTheUsersFavouriteAppsAndPages() {
        assertTrue(line(fav("listmyapp", "{}"), FAV + "client action myAppItems [").contains("\"number\":\"demo_app\""));
        String pages = line(fav("listmypage", "{}"), FAV + "client action myPageItems [");
        assertTrue(pages.contains("\"number\":\"demo_purorder\"") && pages.contains("\"number\":\"other_bill\""), pages);
    }

    @Test
    void removingAnAppDeletesItsFavouriteAndRefreshesTheCloudShown() {
        // The removed app's cloud differs from the current cloud, so the client only gets the item
        // removal with an empty myAppItems list and no refresh.
        List<String> lines = fav("deletemyapp", "{\"id\":\"SHORTCUT01\",\"bizcloudid\":\"DEMOCLOUD01\",\"curcloudid\":\"OTHERCLOUD01\"}");
        assertEquals(List.of("oplog bos_devportal_shortcut delete 删除: 取消应用的收藏",
                FAV + "client action DELETE_MYAPPITEM {\"myAppItems\":[]}"), lines);
        assertEquals(0, shortcuts("fid = 'SHORTCUT01'"));

        // After the reset, fav reopens the portal. The same shortcut is then removed with the
        // current cloud equal to its own, which sends the cloud's refreshed app collection
        // instead.
        Host.reset();
        line(fav("deletemyapp", "{\"id\":\"SHORTCUT01\",\"bizcloudid\":\"DEMOCLOUD01\",\"curcloudid\":\"DEMOCLOUD01\"}"),
                FAV + "client action REFRESH_APP_COLLECTIONLIST {\"appItems\":[{\"id\":\"DEMOAPP01\"");
    }

    @Test
    void removingAPageDeletesItsFavourites() {
        String left = line(fav("deletemypage", "{\"id\":\"OTHERBILL01\"}"), FAV + "client action DELETE_MYPAGEITEM ");
        assertTrue(left.contains("demo_purorder") && !left.contains("other_bill"), left);
        assertEquals(0, shortcuts("fbizpageid = 'OTHERBILL01'"));
    }

    @Test
    void goingToAnAppOpensAnotherDevelopersDetailOrShowsOwnInTheAppList() {
        // An app of another developer opens the app detail tab with bizPageId left null.
        assertPrinted(fav("goto_bizapp", "{\"bizappid\":\"OTHERAPP01\"}"),
                "bos_cdp_appdetail opened NewTabPage in tabap of bos_cdp_portal \"合作应用\" {number=other_app, bizPageId=null,"
                        + " bizappid=OTHERAPP01, bizUnitId=, bizcloudid=null}");
        // The user's own app instead binds the app list's cards, switches the portal to its main
        // tab and caches the app id as marketAppId.
        List<String> lines = fav("goto_bizapp", "{\"bizappid\":\"DEMOAPP01\"}");
        line(lines, "bos_cdp_applist bind entryentity ");
        assertPrinted(lines, "bos_cdp_portal tab tabap main");
        assertEquals("DEMOAPP01", Host.find("bos_cdp_applist").getPageCache().get("marketAppId"));
    }

    @Test
    void goingToAPageOpensItsAppDetailTabOnceThenReactivatesIt() {
        String page = "{\"bizcloudid\":\"OTHERCLOUD01\",\"bizappid\":\"OTHERAPP01\",\"bizpageid\":\"OTHERBILL01\"}";
        assertPrinted(fav("goto_bizpage", page), "bos_cdp_appdetail opened NewTabPage in tabap of bos_cdp_portal \"合作应用\""
                + " {number=other_app, bizPageId=OTHERBILL01, bizappid=OTHERAPP01, bizUnitId=, bizcloudid=OTHERCLOUD01}");
        // The detail tab's page id is the app id followed by the portal's page id. A second jump
        // to any page of the same app therefore finds that tab and only activates it, updating its
        // bizPageId param.
        String pageId = Host.find("bos_cdp_appdetail").getPageId();
        assertEquals("OTHERAPP01" + Host.find("bos_cdp_portal").getPageId(), pageId);
        List<String> lines = fav("goto_bizpage", page.replace("OTHERBILL01", "OTHERNOEXT01"));
        assertEquals("bos_cdp_appdetail activated", lines.get(lines.size() - 1));
        assertTrue(lines.stream().noneMatch(l -> l.contains(" opened ")), String.join("\n", lines));
        assertEquals("OTHERNOEXT01", Host.view(pageId).getFormShowParameter().getCustomParam("bizPageId"));
    }

    @Test
    void goingToADeletedAppOrWithoutThePortalIsRefused() {
        // An unknown app id yields the deleted-app error, and an empty operation yields the
        // empty-parameter error.
        assertEquals(List.of(FAV + "error 应用已删除，请刷新后操作。"), fav("goto_bizpage", "{\"bizappid\":\"GONEAPP\"}"));
        assertEquals(List.of(FAV + "error 传入参数为空。"), fav("", "{}"));

        // Without a portal open, the collect form answers a jump with the session-timeout message.
        Host.reset();
        run("open bos_cdp_collect");
        assertEquals(List.of(FAV + "message 会话超时。"), run("item customcontrolap {\"bizappid\":\"OTHERAPP01\"} goto_bizpage"));
    }

    /** UTIL-5 also: an extension (the layouts' tests), a page of a developer not standard (the app details' tests). */
    @Test
    void designerOpensByModelTypeAndDeveloperOfThePage() {
        // A standard bill opens the custom designer in a new window with its id and app.
        assertPrinted(fav("gotopagedesigner", "{\"number\":\"std_bill\"}"), "custom_designer opened NewWindow of bos_cdp_collect"
                + " client {customdesigner=true, modelver=1.0} {openformnumber=std_bill, bizext=false, id=STDBILL01, bizappid=STDAPP01}");
        // Once the page's developer is set to stdisv, it opens in bos_designer instead.
        Host.update("update t_meta_formdesign set fisv = 'stdisv' where fid = 'DEMOSALERPT01'");
        assertEquals(List.of("bos_designer opened NewWindow of bos_cdp_collect {id=DEMOSALERPT01, permissionEntity=bos_devportal_bizpagelist}"),
                fav("gotopagedesigner", "{\"number\":\"demo_salereport\"}"));

        // Without its biz unit relation row, the jump fails with a tip naming the page number.
        Host.update("delete from t_meta_bizunitrelform where fformid = 'STDBILL01'");
        assertEquals(List.of(FAV + "tip 页面跳转失败，编码为“std_bill”。"), fav("gotopagedesigner", "{\"number\":\"std_bill\"}"));
    }
}
