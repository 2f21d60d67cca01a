package kd.bos.custom.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;

class SceneExtensionPluginTest extends HostTestSupport {

    static final String EXTPOINT = "cdp_designer_extpoint ";
    static final String BIND = "cdp_pluginbind_layout ";
    static final String GENEXT = "cdp_bindgenextplugin ";
    static final String NAV = nav("extpoint", "custom");

    private static TreeNode root() {
        return ((TreeView) Host.find("cdp_designer_extpoint").getControl("treeviewap")).find("-1");
    }

    /** The tree below the root as texts, each operation with its points: "保存校验, 审核(audit)[操作前校验]". */
    private static String tree() {
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : root().getChildren()) {
            List<String> points = new ArrayList<>();
            if (node.getChildren() != null) {
                node.getChildren().forEach(point -> points.add(point.getText()));
            }
            nodes.add(node.getText() + (points.isEmpty() ? "" : points.toString().replace(" ", "")));
        }
        return String.join(", ", nodes);
    }

    /** The command that clicks an operation's generic point. */
    static String point(String opKey, String extNumber) {
        for (TreeNode point : root().getTreeNode(opKey).getChildren()) {
            if (extNumber.equals(point.getData())) {
                return "node treeviewap " + point.getId();
            }
        }
        throw new AssertionError("no point " + extNumber + " of " + opKey);
    }

    private static JSONArray storedPlugins() {
        return storedRoot("t_meta_entitydesign", "STDBILLEXT01").getJSONArray("GenericExtPlugins");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> operations() {
        Map<String, Object> entity = (Map<String, Object>) content().get("entitymeta");
        return (List<Map<String, Object>>) ((List<Map<String, Object>>) entity.get("Items")).get(0).get("Operations");
    }

    /** DEXT-1: the page's business cases (of its parent too, by creation), then the open generic points of each operation. */
    @Test
    void treeListsTheCasesThenTheOpenPointsOfEachOperation() {
        List<String> lines = run(OPEN_EXT, NAV);
        line(lines, EXTPOINT + "tree treeviewap add -1 all extension [std_bill_savecheck 保存校验, std_bill_price 单价取数, audit ");
        assertEquals("保存校验, 单价取数, 审核(audit)[操作前校验,操作后通知], 保存(save)[操作前校验], 暂存(tempsave)[操作前校验], "
                + "提交(submit)[操作前校验], 反审核(unaudit)[操作前校验]", tree());
        assertPrinted(lines, EXTPOINT + "visible false labelpanel");
    }

    /** DEXT-1: operations sorted by key and grouped by type; another developer's operation and a form of another key get no points; nothing at all hides the tree. */
    @Test
    void pointsFollowTheOperationsTypesDevelopersAndTheFormsKey() {
        run(OPEN_EXT);
        operations().add(Map.of("_Type_", "Operation", "Id", "op_zaudit", "Key", "zaudit", "Name", "复核", "OperationType", "audit"));
        operations().add(Map.of("_Type_", "Operation", "Id", "op_demo", "Key", "demoisv_save", "Name", "暂存", "OperationType", "save",
                "IsvFlag", "demoisv"));
        run(NAV);
        assertEquals("保存校验, 单价取数, 审核(audit)[操作前校验,操作后通知], 复核(zaudit)[操作前校验], 保存(save)[操作前校验], "
                + "暂存(tempsave)[操作前校验], 提交(submit)[操作前校验], 反审核(unaudit)[操作前校验]", tree());

        Host.reset();
        Host.update("delete from t_meta_bizextcase");
        run(OPEN_EXT);
        ((Map<String, Object>) ((List<?>) ((Map<?, ?>) content().get("formmeta")).get("Items")).get(0)).put("Key", "demoisv_other");
        List<String> lines = run(NAV);
        assertPrinted(lines, EXTPOINT + "visible false treeviewap");
        assertPrinted(lines, EXTPOINT + "enable false newscript,selectscript,view,update,moveup,movedown,refresh,delete");
    }

    /** DEXT-2: a case opens its bindings, a point its plugins, in the split panel; the page left is saved first. */
    @Test
    void nodesOpenTheirPagesInTheSplitPanelAfterSavingThePageLeft() {
        run(OPEN_EXT, NAV);
        assertPrinted(run("node treeviewap std_bill_savecheck"), BIND + "opened InContainer in splitpanelap1 of cdp_designer_extpoint pk BIZEXTCASE_STD_SAVE {}");
        List<String> lines = run(point("save", "beforeop_check"));
        assertPrinted(lines, BIND + "saved bos_bizextpluginbind BIZEXTCASE_STD_SAVE");
        String opened = line(lines, GENEXT + "opened InContainer in splitpanelap1 of cdp_designer_extpoint {currExtNumber=beforeop_check, currOpKey=save, ");
        assertTrue(opened.contains("\"ClassName\":\"demoisv.genext.SaveCheck\"") && opened.endsWith("bizAppId=STDAPP01EXT}"), opened);
        assertEquals(List.of(), run(point("save", "beforeop_check")));
        lines = run("node treeviewap submit");
        line(lines, GENEXT + "returns {\"plugins\":[{");
        assertNotPrinted(lines, GENEXT + "opened");
    }

    /** DEXT-3: a search focuses the first match, a repeat the next, at the end the first again; no match: a tip. */
    @Test
    void searchFocusesMatchesInTurnAndTipsWhenNone() {
        run(OPEN_EXT, NAV);
        assertPrinted(run("search scenesearch 保存"), EXTPOINT + "tree treeviewap focus std_bill_savecheck");
        assertPrinted(run("search scenesearch 保存"), EXTPOINT + "tree treeviewap focus save");
        assertPrinted(run("search scenesearch 保存"), EXTPOINT + "tree treeviewap focus std_bill_savecheck");
        assertEquals(List.of(EXTPOINT + "tip SceneExtensionPlugin_5"), run("search scenesearch 没有"));
    }

    /** DEXT-4: leaving the menu saves the open page; the designer's save writes every operation's plugins into the entity. */
    @Test
    void savingTheDesignerWritesThePluginsOfEveryPoint() {
        run(OPEN_EXT, NAV);
        run(point("audit", "afterop_notify"), "item advcontoolbarap bar_new", "close {\"ClassName\":\"demoisv.genext.Notice\",\"ScriptName\":\"通知\"}");
        assertPrinted(run(nav("morelayout", "custom")), GENEXT + "saved");
        run(SAVE);
        List<String> plugins = new ArrayList<>();
        storedPlugins().forEach(p -> plugins.add(((Map<?, ?>) p).get("ElementKey") + "/" + ((Map<?, ?>) p).get("ExtNumber") + "/"
                + ((Map<?, ?>) p).get("ClassName") + "/" + ((Map<?, ?>) p).get("Isv")));
        assertEquals(List.of("save/beforeop_check/demoisv.genext.SaveCheck/demoisv", "save/beforeop_check/stdisv.genext.SaveCheck/stdisv",
                "audit/afterop_notify/demoisv.genext.Notice/demoisv"), plugins);
    }

    /** DEXT-4: with no point opened the plugins stay as they are; with no point left bound the list goes. */
    @Test
    void withoutOpenedPointsThePluginsStayAndWithNoneLeftTheListGoes() {
        run(OPEN_EXT, NAV, SAVE);
        assertEquals(2, storedPlugins().size());
        Host.find("cdp_designer_extpoint").getPageCache().put(SceneExtensionPlugin.GENERIC_EXT_PLUGIN_CACHE, "{}");
        run(SAVE);
        assertFalse(storedRoot("t_meta_entitydesign", "STDBILLEXT01").containsKey("GenericExtPlugins"));
    }

    /** PLUGINBIND-1: a case that another page holds is not editable; any change is saved; a plugin's script opens read-only. */
    @Test
    void aCaseIsEditableUnlessHeldElsewhereSavesEachChangeAndViewsScripts() {
        run(OPEN_EXT, NAV);
        assertPrinted(run("node treeviewap std_bill_price"), BIND + "enable false advconap");
        assertPrinted(run("node treeviewap std_bill_savecheck"), BIND + "enable true advconap");
        assertPrinted(run("set pluginclass demoisv.bizext.SaveCheck2 0"), BIND + "saved bos_bizextpluginbind BIZEXTCASE_STD_SAVE");
        assertEquals("demoisv.bizext.SaveCheck2", Host.query("select fpluginclass from t_meta_bizextplugin where fparentid = ? order by fseq",
                "BIZEXTCASE_STD_SAVE").get(0).get("fpluginclass"));
        run("set pluginclass demoisv.bizext.SaveCheckPlugin 0");
        assertEquals(List.of("ide_register_ts_plugin opened NewWindow of cdp_pluginbind_layout VIEW {bizscriptid=PLUGINSCRIPT_BIZSAVE, "
                + "ServiceAppId=STDAPP01, isOnlyViewEditor=true}"), run("row entryentity 0", "item tbplugins cdpviewts"));
    }

    /** PLUGINBIND-1: viewing needs a focused row, and a script of its class. */
    @Test
    void viewingNeedsAFocusedRowWithAScript() {
        run(OPEN_EXT, NAV, "node treeviewap std_bill_savecheck");
        assertEquals(List.of(BIND + "tip SceneExtensionPlugin_2"), run("item tbplugins cdpviewts"));
        assertEquals(List.of(BIND + "tip SceneExtensionPlugin_3"), run("row entryentity 1", "item tbplugins cdpviewts"));
    }
}
