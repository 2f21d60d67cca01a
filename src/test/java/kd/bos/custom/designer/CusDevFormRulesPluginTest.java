package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;

class CusDevFormRulesPluginTest extends HostTestSupport {

    private static final String PAGE = "cdp_designer_clientrule";
    private static final String CLIENTRULE = nav("clientrule", "custom");
    private static final String OPEN_OTHER = open("OTHERBILL01", "other_bill", "OTHERAPP01");
    /** What the action editor hands back for a new action that greys the row out. */
    private static final String GREY = "close {\"Description\":\"置灰\",\"Expression\":\"{\\\"Id\\\":\\\"act_grey\\\",\\\"ActionType\\\":\\\"setforecolor\\\"}\"}";

    private static String node(String id, String type) {
        return "event customcontrolap click {\"id\":\"" + id + "\",\"type\":\"" + type + "\"}";
    }

    /** A new rule in row n of the node in front, with its condition from the condition designer. */
    private static String[] newRule(int row, String condition) {
        return new String[] {"click add", "set description 规则" + row + " " + row, "click predescription",
            "close {\"RuleDescription\":\"" + condition + "\",\"RuleCondition\":\"" + condition + "\"}"};
    }

    /** The descriptions of the rules kept under a key of a stored element. */
    private static List<String> descriptions(JSONObject element, String key) {
        List<String> descriptions = new ArrayList<>();
        element.getJSONArray(key).forEach(rule -> descriptions.add(((JSONObject) rule).getString("PreDescription")));
        return descriptions;
    }

    private static JSONObject item(JSONObject meta, String id) {
        return (JSONObject) meta.getJSONArray("Items").stream().filter(i -> id.equals(((JSONObject) i).getString("Id"))).findFirst().orElseThrow();
    }

    /** DFORMRULE-1: the form, list, mobile form and mobile list nodes of a bill, the form alone of a dynamic form; a saved new rule stays new. */
    @Test
    void loadShowsTheNodesOfTheModelTypeAndTheFormsRulesWithTheirMarks() {
        List<String> lines = run(OPEN_EXT, CLIENTRULE);
        assertEquals("root[pcFormNode[STDBILLEXT01:2[std_entry_ap:1]], pcLisNode[std_listgrid:1], mobFormNode[std_bill_mob:0], "
                + "mobListNode[std_moblist_row:0]]", sentTree(lines, PAGE, "customcontrolap"));
        assertEquals(List.of("std_frule_lock:2", "stdext_frule_remark:1"), rows(PAGE, "entryentity", "id", "exttype"));
        run(node("std_bill_mob", "MOBFORM"));
        run(newRule(0, "已审核"));
        run(SAVE, OPEN_EXT, CLIENTRULE, node("std_bill_mob", "MOBFORM"));
        assertEquals(List.of("1"), rows(PAGE, "entryentity", "exttype"));

        Host.reset();
        assertEquals("pcFormNode[DEMODYNFORM01:0]", sentTree(run(open("DEMODYNFORM01", "demo_dynform", "DEMOAPP01"), CLIENTRULE),
                PAGE, "customcontrolap"));
    }

    /** DFORMRULE-2: a list node's rules: no description column, the list's action editor, only the condition required. */
    @Test
    void listRulesAreEditedWithTheListsEditorAndNeedOnlyACondition() {
        run(OPEN_EXT, CLIENTRULE);
        assertPrinted(run(node("std_listgrid", "LIST")), PAGE + " visible false description");
        run("click add", "click predescription", "close {\"RuleDescription\":\"已关闭\",\"RuleCondition\":\"isclosed = true\"}", "click trueadd");
        FormShowParameter editor = Host.current().getFormShowParameter();
        assertEquals("ide_serviceedit|8|ide_billlistclientrules|ListGridViewAp", String.join("|", editor.getFormId(),
                String.valueOf((Object) editor.getCustomParam("serviceType")), (String) editor.getCustomParam("ruleFormId"), (String) editor.getCustomParam("controlAp")));
        run(GREY);
        assertEquals("[{\"Id\":\"act_grey\",\"ActionType\":\"setforecolor\",\"Description\":\"置灰\",\"IsvFlag\":\"demoisv\"}]",
                Host.find(PAGE).getModel().getValue("trueactions", 1));
        assertPrinted(run(node("STDBILLEXT01", "FORM")), PAGE + " client invoke customcontrolap selectTreeNode [\"STDBILLEXT01\"]");

        run("click add", "set predescription 已关闭 2");
        assertEquals(List.of(PAGE + " error CusDevBizRulesPlugin_3"), run(node("std_listgrid", "LIST")));
    }

    /** DFORMRULE-2: an action moved up keeps its place in the rule in front. */
    @Test
    void aMovedActionKeepsItsPlace() {
        run(OPEN_EXT, CLIENTRULE, "row entryentity 1", "click trueadd", GREY, "row trueentryentity 1", "click trueup");
        assertEquals(List.of("置灰", "隐藏备注"), rows(PAGE, "trueentryentity", "truerulename"));
        assertEquals(List.of("act_grey", "stdext_fact_hide"), JSON.parseArray((String) Host.find(PAGE).getModel().getValue("trueactions", 1))
                .stream().map(a -> ((JSONObject) a).getString("Id")).toList());
    }

    /** DFORMRULE-3: a node emptied while in front is saved empty, and stays empty when left and shown again. */
    @Test
    void anEmptiedNodeStaysEmpty() {
        run(OPEN_EXT, CLIENTRULE, "row entryentity 0", "click delete", "row entryentity 0", "click delete", SAVE);
        assertEquals(List.of(), descriptions(storedRoot("t_meta_formdesign", "STDBILLEXT01"), "Rules"));
        run(node("std_bill_mob", "MOBFORM"), node("STDBILLEXT01", "FORM"));
        assertEquals(List.of(), rows(PAGE, "entryentity", "id"));
    }

    /** DFORMRULE-3: saving writes the rules into the form's controls, its list and its mobile layouts; the node in front stays. */
    @Test
    void saveWritesTheRulesIntoTheFormListAndMobileMetadata() {
        run(OPEN_EXT, CLIENTRULE);
        run(newRule(2, "金额 > 0"));
        run(node("std_listgrid", "LIST"));
        run(newRule(1, "金额 = 0"));
        run(node("std_bill_mob", "MOBFORM"));
        run(newRule(0, "已审核"));
        run(node("std_moblist_row", "MOBLIST"));
        run(newRule(0, "已关闭"));
        List<String> lines = run(SAVE);
        assertPrinted(lines, "custom_designer success 保存成功。");
        JSONObject root = storedRoot("t_meta_formdesign", "STDBILLEXT01");
        assertEquals(List.of("单据状态 = 已审核", "已关闭", "金额 > 0"), descriptions(root, "Rules"));
        assertEquals(List.of("金额 < 0", "金额 = 0"), descriptions(item(root.getJSONObject("ListMeta"), "std_listgrid"), "ClientRules"));
        assertEquals(List.of("已审核"), descriptions(item(root.getJSONObject("MobMeta"), "std_mobap"), "Rules"));
        assertEquals(List.of("已关闭"), descriptions(item(root.getJSONObject("MobListMeta"), "std_moblist_row"), "ClientRules"));
        assertEquals(List.of("已关闭"), rows(PAGE, "entryentity", "predescription"));
    }

    /** DFORMRULE-1, -3: missing list and mobile layouts are generated; saving keeps only the one given rules. */
    @Test
    void missingLayoutsAreGeneratedAndOnlyTheOneWithRulesIsSaved() {
        run(OPEN_OTHER, CLIENTRULE);
        String listNode = (String) JSON.parseArray(Host.find(PAGE).getPageCache().get("generatedListNodeIds")).get(0);
        String tree = sentTree(run(node(listNode, "LIST")), PAGE, "customcontrolap");
        assertEquals("root[pcFormNode[OTHERBILL01:0], pcLisNode[" + listNode + ":0], mobFormNode[other_bill_mob:0], mobListNode[*:0]]",
                tree.replaceAll("mobListNode\\[\\w+:", "mobListNode[*:"));
        run("click add", "click predescription", "close {\"RuleDescription\":\"已关闭\",\"RuleCondition\":\"isclosed = true\"}", SAVE);
        JSONObject root = storedRoot("t_meta_formdesign", "OTHERBILL01");
        JSONArray listItems = root.getJSONObject("ListMeta").getJSONArray("Items");
        assertEquals(List.of("BillListAp", "ListGridViewAp", "ListColumnAp"), listItems.stream().map(i -> ((JSONObject) i).getString("_Type_")).toList());
        assertEquals(List.of("已关闭"), descriptions(item(root.getJSONObject("ListMeta"), listNode), "ClientRules"));
        assertNull(root.get("MobMeta"));
        assertFalse(root.containsKey("MobListMeta"));
    }
}
