/*
 * Drives the generic extension plugin binding page through HostTestSupport's command strings and
 * checks the printed lines against the page's model. Most tests first open the designer's
 * save/beforeop_check point. They then compare the entryentity rows or the plugin list that the
 * page returns on save. Together the tests cover the enable switches, the new, select, view and
 * modify script buttons with their tips, and the rules that keep the developer's delete and move
 * buttons off another developer's row.
 */
package kd.bos.custom.extpoint;

import static kd.bos.custom.extpoint.SceneExtensionPluginTest.GENEXT;
import static kd.bos.custom.extpoint.SceneExtensionPluginTest.NAV;
import static kd.bos.custom.extpoint.SceneExtensionPluginTest.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

class GenericExtPluginBindPluginTest extends HostTestSupport {

    /**
     * The trailing space lets the prefix join directly with "opened ..." to form the whole printed
     * line.
     */
    private static final String REGISTER = "ide_register_ts_plugin ";

    /** The designer's save point of the check before an operation: the standard developer's plugin, then the developer's. */
    private static void openSavePoint() {
        // NAV must run first, because point() reads the designer's tree, and NAV fills that tree.
        run(OPEN_EXT, NAV);
        run(point("save", "beforeop_check"));
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Host.find("cdp_bindgenextplugin").getModel().getEntryEntity("entryentity")) {
            // Each row reads as class/isv, with " off" added when the row is disabled, for example
            // "demoisv.genext.SaveCheck/demoisv".
            rows.add(row.getString("classname") + "/" + row.getString("isv") + (row.getBoolean("enable") ? "" : " off"));
        }
        return rows;
    }

    /** The plugins that the page hands back on saving, as their class names. */
    private static List<String> returned() {
        // Unlike rows(), this goes through an actual save, carries no isv, and so shows what the
        // page would store.
        JSONObject data = returned(run("op save"), "cdp_bindgenextplugin");
        List<String> classes = new ArrayList<>();
        data.getJSONArray("plugins").forEach(p -> classes.add(((JSONObject) p).getString("ClassName")
                + (((JSONObject) p).getBooleanValue("Enabled") ? "" : " off")));
        return classes;
    }

    /** GENEXT-1, -4: the point's description and its plugins; only the developer's rows can be switched, which saving hands back. */
    @Test
    void openShowsThePointAndItsPluginsAndKeepsTheSwitch() {
        openSavePoint();
        // Takes a snapshot of the lines printed so far, before the later run calls.
        List<String> lines = new ArrayList<>(Host.LINES);
        assertPrinted(lines, GENEXT + "set extinterface = IOperationCheckExt");
        assertPrinted(lines, GENEXT + "text desc_md = # 操作前校验\n操作执行前校验数据。");
        // Row 0 is the developer's and its switch is enabled; row 1 belongs to stdisv and stays
        // locked.
        assertPrinted(lines, GENEXT + "enable true row 0 enable");
        assertPrinted(lines, GENEXT + "enable false row 1 enable");
        assertEquals(List.of("demoisv.genext.SaveCheck/demoisv", "stdisv.genext.SaveCheck/stdisv"), rows());
        run("row entryentity 0", "set enable false 0");
        // Only row 0's change takes effect, so the only " off" in the returned list is on the
        // first plugin.
        assertPrinted(run("row entryentity 1", "set enable false 1"), GENEXT + "set enable row 1 refused: disabled or hidden");
        assertEquals(List.of("demoisv.genext.SaveCheck off", "stdisv.genext.SaveCheck"), returned());
    }

    /** GENEXT-2: a new script (from the point's template), chosen scripts not yet bound, a viewed and a changed script. */
    @Test
    void scriptsAddedChosenViewedAndChanged() {
        openSavePoint();
        // line() gives back the whole matching line, so its tail can be checked: the template
        // implements the point's interface.
        String opened = line(run("item advcontoolbarap bar_new"), REGISTER + "opened NewWindow of cdp_bindgenextplugin {modelType=");
        assertTrue(opened.endsWith("ServiceAppId=STDAPP01, customTemplateContent=true, scriptContext=export class CheckPlugin "
                + "implements IOperationCheckExt {\n}, __ExtInterface__=IOperationCheckExt}"), opened);
        // Closing the new-script window with this JSON appends the script as a third row.
        run("close {\"ClassName\":\"demoisv.genext.NewCheck\",\"ScriptName\":\"新校验\"}");
        assertPrinted(run("item advcontoolbarap bar_select"), "ide_select_ts_plugin opened Modal of cdp_bindgenextplugin \"选择脚本\" "
                + "{engineType=1, value=[], modelType=MODELTYPE_GENEXTPLUGIN, bizappid=STDAPP01EXT, __ExtInterface__=IOperationCheckExt}");
        // Both chosen scripts are appended after the existing rows, in the order given; the second
        // has no ScriptName and is still added.
        run("close [{\"ClassName\":\"demoisv.genext.SaveCheck\",\"ScriptName\":\"示例保存校验\"},{\"ClassName\":\"demoisv.genext.Other\"}]");
        assertEquals(List.of("demoisv.genext.SaveCheck/demoisv", "stdisv.genext.SaveCheck/stdisv", "demoisv.genext.NewCheck/demoisv",
                "demoisv.genext.Other/demoisv"), rows());
        // Row 0 is focused so that view opens its script read-only.
        run("row entryentity 0");
        assertEquals(List.of(REGISTER + "opened NewWindow of cdp_bindgenextplugin VIEW {bizscriptid=PLUGINSCRIPT_GENSAVE, "
                + "ServiceAppId=STDAPP01, isOnlyViewEditor=true}"), run("item advcontoolbarap bar_view"));
        // Modify replaces the focused row's class in place, so the renamed class comes first in
        // the returned list.
        run("item advcontoolbarap bar_modify", "close {\"ClassName\":\"demoisv.genext.SaveCheck2\",\"ScriptName\":\"改名\"}");
        assertEquals(List.of("demoisv.genext.SaveCheck2", "stdisv.genext.SaveCheck", "demoisv.genext.NewCheck", "demoisv.genext.Other"), returned());
    }

    /** GENEXT-2: without the app no script is made or chosen; without a focused row or its script none is viewed or changed. */
    @Test
    void scriptsNeedTheAppAFocusedRowAndItsScript() {
        // Opened alone, outside the designer, the page has no app, so new and select only show a
        // tip.
        run("open cdp_bindgenextplugin");
        assertEquals(List.of(GENEXT + "tip 应用不存在。"), run("item advcontoolbarap bar_new"));
        assertEquals(List.of(GENEXT + "tip 应用不存在。"), run("item advcontoolbarap bar_select"));
        openSavePoint();
        // With no row focused, view and modify show different tips.
        assertEquals(List.of(GENEXT + "tip 请选择要执行的数据。"), run("item advcontoolbarap bar_view"));
        assertEquals(List.of(GENEXT + "tip 请先选择插件。"), run("item advcontoolbarap bar_modify"));
        run("row entryentity 1");
        // Row 1's stdisv class has no script definition to be found, so modify shows a tip.
        assertEquals(List.of(GENEXT + "tip 根据脚本插件路径未能找到插件定义，可能已经被删除了。"), run("item advcontoolbarap bar_modify"));
    }

    /** GENEXT-3: another developer's row is not deleted, nor moved past, also when a delete leaves the focus on it. */
    @Test
    void anotherDevelopersRowIsNeitherDeletedNorMovedPast() {
        openSavePoint();
        // Focusing another developer's row turns off move and delete, so the delete click is
        // refused.
        assertEquals(List.of(GENEXT + "enable false bar_moveup,bar_movedown,bar_del", GENEXT + "item bar_del refused: disabled or hidden"),
                run("row entryentity 1", "item advcontoolbarap bar_del"));
        // Moving row 0 down would pass row 1, so the operation is cancelled.
        assertEquals(List.of(GENEXT + "enable true bar_moveup,bar_movedown,bar_del", GENEXT + "tip GenericExtPluginBindPlugin_7",
                GENEXT + "operation moveentrydown cancelled"), run("row entryentity 0", "op moveentrydown"));
        // Adds the developer's row 2, which then cannot move up past row 1.
        run("item advcontoolbarap bar_select", "close [{\"ClassName\":\"demoisv.genext.Other\"}]");
        assertEquals(List.of(GENEXT + "enable true bar_moveup,bar_movedown,bar_del", GENEXT + "tip GenericExtPluginBindPlugin_6",
                GENEXT + "operation moveentryup cancelled"), run("row entryentity 2", "op moveentryup"));
        // This delete removes row 2 and leaves the focus on row 1; the next delete then only shows
        // a tip, and both original plugins remain.
        run("item advcontoolbarap bar_del");
        assertEquals(List.of(GENEXT + "tip GenericExtPluginBindPlugin_8"), run("item advcontoolbarap bar_del"));
        assertEquals(List.of("demoisv.genext.SaveCheck", "stdisv.genext.SaveCheck"), returned());
    }

    /** GENEXT-3: the developer's rows move past each other, and the plugins handed back follow. */
    @Test
    void theDevelopersOwnRowsMoveAndThePluginsFollow() {
        openSavePoint();
        run("item advcontoolbarap bar_select", "close [{\"ClassName\":\"demoisv.genext.A\"},{\"ClassName\":\"demoisv.genext.B\"}]");
        // B at row 3 moves up past A, because both rows are the developer's own.
        run("row entryentity 3", "op moveentryup");
        assertEquals(List.of("demoisv.genext.SaveCheck/demoisv", "stdisv.genext.SaveCheck/stdisv", "demoisv.genext.B/demoisv",
                "demoisv.genext.A/demoisv"), rows());
        assertEquals(List.of("demoisv.genext.SaveCheck", "stdisv.genext.SaveCheck", "demoisv.genext.B", "demoisv.genext.A"), returned());
    }
}
