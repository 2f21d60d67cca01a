/*
 * Tests the development settings form, which loads version-control settings saved as JSON in one
 * app parameter row and shows the git or svn panels that match the chosen type. OK with a blank
 * type only prints a tip. Otherwise OK saves the settings, returns them and closes the form, while
 * cancel closes without saving.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

class CusDevSetPluginTest extends HostTestSupport {

    private static final String SET = "bos_cdp_devset ";

    /**
     * Reads the stored JSON of the one parameter row for that app, org and view type. get(0)
     * throws when no row exists, so the tests rely on the row being present.
     */
    private static String saved() {
        return Host.query("select fdata from t_bas_appparam where fappid = '83bfebc800003dac' and forgid = 100000 and fviewtype = '15'")
                .get(0).get("fdata").toString();
    }

    @Test
    void loadsTheSavedSettingsAndShowsThePanelsOfTheType() {
        List<String> lines = run("open bos_cdp_devset");
        assertPrinted(lines, SET + "set combo_mng_type = git");
        assertPrinted(lines, SET + "set git_url = http://localhost:3000/demo/custom.git");
        assertPrinted(lines, SET + "set git_branch = master");
        assertPrinted(lines, SET + "visible false svnpanel");
        // Switching to svn hides the three git panels in one line and then shows the svn panel.
        assertEquals(List.of(SET + "set combo_mng_type = svn", SET + "visible false gitpanel,branchpanel,gitbranchpanel",
                SET + "visible true svnpanel"), run("set combo_mng_type svn"));
    }

    @Test
    void okSavesAndReturnsTheSettingsUnlessTheTypeIsBlank() {
        String before = saved();
        // set with no value clears the type.
        run("open bos_cdp_devset", "set combo_mng_type");
        assertEquals(List.of(SET + "tip 请选择类型。"), run("click btnok"));
        // A blank type leaves the stored JSON unchanged.
        assertEquals(before, saved());

        run("set combo_mng_type svn", "set svn_url http://localhost:3690/svn/other");
        List<String> lines = run("click btnok");
        assertEquals(SET + "tip 保存成功。", lines.get(0));
        // The returned value and the stored text are compared as parsed JSON objects, so key order
        // does not matter.
        assertEquals(JSON.parseObject(saved()), returned(lines, "bos_cdp_devset"));
        assertTrue(saved().contains("\"combo_mng_type\":\"svn\"") && saved().contains("svn/other"), saved());
        assertEquals(SET + "closed", lines.get(lines.size() - 1));

        lines = run("open bos_cdp_devset", "set git_branch dev", "click btncancel");
        assertEquals(SET + "closed", lines.get(lines.size() - 1));
        // After cancel the branch is still master, so the dev edit was never saved.
        assertTrue(saved().contains("\"git_branch\":\"master\""));
    }
}
