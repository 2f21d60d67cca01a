package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

class CusDevBizRulesPluginTest extends HostTestSupport {

    private static final String PAGE = "cdp_designer_bizrule";
    private static final String BIZRULE = nav("bizrule", "custom");
    private static final String TO_ENTRY = "event customcontrolap click {\"id\":\"std_entry\"}";
    private static final String TO_HEADER = "event customcontrolap click {\"id\":\"STDBILLEXT01\"}";
    /** A new rule on the header (row 2 of the extension's header) with its description and condition. */
    private static final String[] NEW_RULE = {"click add", "set description 金额为负时清空备注 2", "click predescription",
        "close {\"RuleDescription\":\"金额 < 0\",\"RuleCondition\":\"amount < 0\"}"};

    /** What the action editor ide_serviceedit hands back: the action's description, event type and JSON. */
    private static String action(String id, String description) {
        JSONObject expression = new JSONObject(true);
        expression.put("_Type_", "FormulaAction");
        expression.put("Id", id);
        expression.put("ActionType", "FormulaAction");
        expression.put("Expression", "demoisv_remark = null");
        JSONObject returned = new JSONObject(true);
        returned.put("Description", description);
        returned.put("Id", "FormulaAction");
        returned.put("RaiseEventType", "1");
        returned.put("Expression", expression.toJSONString());
        return "close " + returned.toJSONString();
    }

    /** The ids and descriptions of the actions kept in a column of a rule row. */
    private static List<String> actions(String column, int row) {
        List<String> actions = new ArrayList<>();
        JSON.parseArray((String) Host.find(PAGE).getModel().getValue(column, row))
                .forEach(a -> actions.add(((JSONObject) a).getString("Id") + ":" + ((JSONObject) a).getString("Description")));
        return actions;
    }

    /** DBIZRULE-1: the entity tree with rule counts, the header's rules with their marks (edited 2, new 1, else 3). */
    @Test
    void loadShowsTheEntityTreeWithCountsAndTheHeadersRulesWithTheirMarks() {
        List<String> lines = run(OPEN_EXT, BIZRULE);
        assertEquals("STDBILLEXT01:2[std_entry:1]", sentTree(lines, PAGE, "customcontrolap"));
        assertEquals(List.of("std_rule_currency:2:stdisv", "stdext_rule_remark:1:demoisv"), rows(PAGE, "entryentity", "id", "exttype", "isv"));
        assertEquals("demoisv", Host.find(PAGE).getModel().getValue("currentisv"));

        Host.reset();
        run(OPEN_STD, BIZRULE);
        assertEquals(List.of("std_rule_currency:3"), rows(PAGE, "entryentity", "id", "exttype"));
    }

    /** DBIZRULE-2: another node's rules (the standard one locked), and the count of the node left stays right. */
    @Test
    void switchingNodesShowsTheirRulesAndKeepsTheCounts() {
        run(OPEN_EXT, BIZRULE);
        run(NEW_RULE);
        List<String> lines = run(TO_ENTRY);
        assertPrinted(lines, PAGE + " client invoke customcontrolap selectTreeNode [\"std_entry\"]");
        assertPrinted(lines, PAGE + " enable false row 0 description,rule_type,enabled,precondition,triggerfield");
        assertEquals(List.of("std_rule_entryamount:true"), rows(PAGE, "entryentity", "id", "lock"));
        lines = run(TO_HEADER);
        assertEquals("STDBILLEXT01:3[std_entry:1]", sentTree(lines, PAGE, "customcontrolap"));
        assertEquals(3, rows(PAGE, "entryentity", "id").size());
    }

    /** DBIZRULE-3: a row shows its actions; delete, up and down need a row and a place to go. */
    @Test
    void rulesAreSelectedMovedAndDeleted() {
        run(OPEN_EXT, BIZRULE);
        assertEquals(List.of(PAGE + " tip CusDevBizRulesPlugin_0"), run("click delete"));
        run("row entryentity 0");
        assertEquals(List.of("币别 = 空:3", "备注 = 空:1"), rows(PAGE, "trueentryentity", "truerulename", "trueexttype"));
        assertEquals(List.of("币别 = 本位币:3"), rows(PAGE, "falseentryentity", "falserulename", "falseexttype"));
        assertPrinted(run("click up"), PAGE + " tip CusDevBizRulesPlugin_5");
        run("click down");
        assertEquals(List.of("stdext_rule_remark", "std_rule_currency"), rows(PAGE, "entryentity", "id"));
        assertPrinted(run("click down"), PAGE + " tip CusDevBizRulesPlugin_7");
        assertEquals("STDBILLEXT01:1[std_entry:1]", sentTree(run("click delete"), PAGE, "customcontrolap"));
        assertEquals(List.of("stdext_rule_remark"), rows(PAGE, "entryentity", "id"));
    }

    /** DBIZRULE-4: the condition designer and the trigger-field dialog, each writing back into its row. */
    @Test
    void conditionAndTriggerFieldsComeFromTheirDialogs() {
        run(OPEN_EXT, BIZRULE, "row entryentity 1", "click predescription");
        assertEquals("ide_preconditiondesign", Host.current().getFormShowParameter().getFormId());
        assertEquals(Map.of("RuleDescription", "金额 > 0", "RuleCondition", "amount > 0"), Host.current().getFormShowParameter().getCustomParam("value"));
        run("close {\"RuleDescription\":\"金额 >= 100\",\"RuleCondition\":\"amount >= 100\"}", "click triggerfield");
        assertEquals("ide_triggerfield", Host.current().getFormShowParameter().getFormId());
        run("close {\"Expression\":\"amount,currency\"}");
        assertEquals("金额 >= 100:amount >= 100:amount,currency", rows(PAGE, "entryentity", "predescription", "precondition", "triggerfield").get(1));
    }

    /** DBIZRULE-5: actions added, edited and deleted through the grids, the rule's action JSON rewritten. */
    @Test
    void actionsAreAddedEditedAndDeleted() {
        run(OPEN_EXT, BIZRULE, "row entryentity 0", "click trueadd");
        assertEquals("ide_serviceedit", Host.current().getFormShowParameter().getFormId());
        run(action("act_new", "备注 = 空白"));
        assertEquals(List.of("std_act_currency:币别 = 空", "stdext_act_remark:备注 = 空", "act_new:备注 = 空白"), actions("trueactions", 0));
        run("row trueentryentity 0 double", action("std_act_currency", "币别 = 默认"), "row falseentryentity 0", "click falsedelete");
        assertEquals(List.of("std_act_currency:币别 = 默认", "stdext_act_remark:备注 = 空", "act_new:备注 = 空白"), actions("trueactions", 0));
        assertEquals(List.of(), actions("falseactions", 0));
    }

    /** DBIZRULE-6: a rule without a description keeps the menu, the node and the designer from saving. */
    @Test
    void aRuleWithoutADescriptionIsRefused() {
        run(OPEN_EXT, BIZRULE, "click add", "set predescription 金额 < 0 2");
        assertEquals(List.of(PAGE + " error CusDevBizRulesPlugin_3", "custom_designer message CusDevBizRulesPlugin_3"),
                run(nav("clientrule", "custom")));
        assertEquals(PAGE, Host.current().getFormShowParameter().getFormId());
        assertEquals(List.of(PAGE + " error CusDevBizRulesPlugin_3"), run(TO_ENTRY));
        assertEquals(List.of("custom_designer error CusDevBizRulesPlugin_3"), run(SAVE));
    }

    /** DBIZRULE-7: saving writes each node's rules into its entity, then the tree is rebuilt on the node in front. */
    @Test
    void saveWritesTheRulesIntoTheEntitiesAndRebuildsTheTree() {
        run(OPEN_EXT, BIZRULE);
        run(NEW_RULE);
        run(TO_ENTRY);
        List<String> lines = run(SAVE);
        assertEquals("STDBILLEXT01:3[std_entry:1]", sentTree(lines, PAGE, "customcontrolap"));
        assertEquals(List.of("std_rule_entryamount"), rows(PAGE, "entryentity", "id"));
        JSONArray rules = storedRoot("t_meta_entitydesign", "STDBILLEXT01").getJSONArray("Rules");
        assertEquals(3, rules.size());
        JSONObject added = rules.getJSONObject(2);
        assertEquals("金额为负时清空备注|金额 < 0|amount < 0|demoisv|true", String.join("|", added.getString("Description"),
                added.getString("PreDescription"), added.getString("PreCondition"), added.getString("IsvFlag"), added.getString("Enabled")));
        assertEquals(16, added.getString("Id").length());
    }

    /** A node emptied while in front is saved empty, and stays empty when left and shown again. */
    @Test
    void anEmptiedNodeStaysEmpty() {
        run(OPEN_EXT, BIZRULE, "row entryentity 0", "click delete", "row entryentity 0", "click delete", SAVE);
        assertEquals(0, storedRoot("t_meta_entitydesign", "STDBILLEXT01").getJSONArray("Rules").size());
        run(TO_ENTRY, TO_HEADER);
        assertEquals(List.of(), rows(PAGE, "entryentity", "id"));
    }

    /** A locked standard rule disables the rule buttons when selected; unlocked ones and new rules enable them. */
    @Test
    void aLockedRuleDisablesTheButtons() {
        run(OPEN_EXT, BIZRULE, TO_ENTRY, "row entryentity 0");
        assertEquals(List.of(PAGE + " click delete refused: disabled or hidden"), run("click delete"));
        assertPrinted(run("click add"), PAGE + " enable true up,down,delete,trueadd,trueup,truedown,trueupdate,truedelete,falseadd,"
                + "falseupdate,falseup,falsedown,falsedelete");

        Host.reset();
        run(OPEN_STD, BIZRULE, TO_ENTRY);
        assertEquals(List.of("std_rule_entryamount:false"), rows(PAGE, "entryentity", "id", "lock"));
        assertNotPrinted(run("row entryentity 0"), PAGE + " enable false up,down,delete,trueadd,trueup,truedown,trueupdate,truedelete,"
                + "falseadd,falseupdate,falseup,falsedown,falsedelete");
    }
}
