/*
 * Walks the inherit-page wizard to its next step and opens the extension-app picker from there. It
 * checks the single extension app the picker lists, the tip shown on ok without a row, and the
 * values a chosen row returns to the caller.
 */
package kd.bos.custom.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.custom.home.HostTestSupport;

/** The extension-app picker bos_cdp_belongapp, opened by the last step of inheriting a page of an extended app. */
class CusDevSelectExtAppPluginTest extends HostTestSupport {

    @Test
    void theChosenAppGoesBackAndNoChoiceKeepsTheCallersApp() {
        run("open bos_cdp_inheritobj", "node treeviewap OTHERAPP01", "row entryentity 1", "click next");
        assertPrinted(run("click app"), "bos_cdp_belongapp bind entryentity {\"rows\":[{\"appid\":\"OTHERAPP01EXT\",\"cloud\":\"合作云\","
                + "\"isv\":\"demoisv\",\"name\":\"合作应用扩展\",\"number\":\"other_app_ext\"}]}");
        // No row is selected yet, so ok only shows a tip and returns nothing.
        assertEquals(List.of("bos_cdp_belongapp tip CusDevSelectExtAppPlugin_0"), run("click ok"));
        // Row 0 is the listed extension app, so its id, name and number come back, and the caller
        // then sets bizappid and app from them, plus fungroup.
        assertEquals(List.of("bos_cdp_belongapp returns {\"selectApp\":{\"name\":\"合作应用扩展\",\"number\":\"other_app_ext\",\"id\":\"OTHERAPP01EXT\"}}",
                "bos_cdp_belongapp closed", "bos_cdp_inheritobjnext set bizappid = OTHERAPP01EXT", "bos_cdp_inheritobjnext set app = 合作应用扩展",
                "bos_cdp_inheritobjnext set fungroup = 主页面"), run("row entryentity 0", "click ok"));
    }
}
