/*
 * Drives the operation page of the custom designer through scripted host commands and checks what
 * it prints, its grid rows, its header fields and the entity design stored for STDBILL01. Each
 * test opens either the developer's extension (OPEN_EXT) or the standard bill (OPEN_STD) and then
 * goes to the action menu. The page keeps its state between run calls within a test, so each
 * assertion depends on the row selections, edits, clicks and dialog closes issued before it.
 * Host.reset() starts a fresh session, and the same test can then open the bill a second time.
 */
package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

class CusDevOperationPluginTest extends HostTestSupport {

    private static final String PAGE = "cdp_designer_action";
    /**
     * Every line the page prints starts with its id and a space, so expected lines are built from
     * this prefix.
     */
    private static final String ACTION = PAGE + " ";
    private static final String NAV = nav("action", "custom");
    /**
     * The page reports this message key whenever a row's operation code repeats another row's
     * code. It appears as a tip on switching rows and as an error on saving or leaving the menu.
     */
    private static final String DUPLICATE_KEY = "CusDevOperationPlugin_3";

    private static String value(String field) {
        return value(PAGE, field);
    }

    /**
     * Always reads the stored design of the standard bill. Its checks therefore only show the
     * effect of saves made after OPEN_STD.
     */
    private static JSONObject storedRoot() {
        return storedRoot("t_meta_entitydesign", "STDBILL01");
    }

    private static List<String> storedKeys() {
        List<String> keys = new ArrayList<>();
        // Keeps the stored order of the operations, so a check after a delete shows both which
        // keys remain and their sequence.
        storedRoot().getJSONArray("Operations").forEach(op -> keys.add(((JSONObject) op).getString("Key")));
        return keys;
    }

    /** DOPS-1: the operations with their ext-type marks, defaults, network control and locks; row 0 loaded; a save changes no mark. */
    @Test
    void loadListsTheOperationsWithTheirMarksDefaultsAndLocks() {
        List<String> lines = run(OPEN_EXT, NAV);
        // Each entry is opcode:exttype:isdefault:network, joined in the order the columns are
        // named. For example, "submit:2:true:true" is a default submit with network control on.
        // The last row, demoisv_close with mark 1, belongs to the extension's developer.
        assertEquals(List.of("new:3:true:false", "save:2:true:false", "tempsave:3:false:false", "submit:2:true:true",
                "audit:2:true:true", "unaudit:3:true:false", "delete:3:true:false", "refresh:3:false:false",
                "demoisv_close:1:false:false"), rows(PAGE, "entryentity", "opcode", "exttype", "isdefault", "network"));
        assertPrinted(lines, ACTION + "entryentity rows [7, 8] locked true");
        assertPrinted(lines, ACTION + "enable false row 4 network");
        assertPrinted(lines, ACTION + "enable false deleteop");
        // Only the start of the line is matched, because the MetaContext value that follows it
        // varies.
        line(lines, "ide_nonepara opened InContainer in TabParaSettings of cdp_designer_action {MetaContext=");
        assertEquals("new", value("fcode"));
        assertEquals("demoisv", value("currentisv"));
        List<String> marks = rows(PAGE, "entryentity", "opcode", "exttype");
        // The marks are captured before saving and compared after reopening, which shows that a
        // save turns no mark.
        run(SAVE, OPEN_EXT, NAV);
        assertEquals(marks, rows(PAGE, "entryentity", "opcode", "exttype"));
    }

    /** DOPS-2: a row's operation in the header and tabs, its refresh fields and edit marks; the previous row saved first. */
    @Test
    void selectingAnOperationSavesThePreviousAndLoadsItsSettings() {
        run(OPEN_EXT, NAV, "set fname 新建");
        List<String> lines = run("row entryentity 1");
        // The name typed while row 0 was selected is written into row 0 only when row 1 is
        // selected. The previous row is saved before the next one loads.
        assertPrinted(lines, ACTION + "set entryentity[0].opname = 新建");
        assertEquals("save", value("fcode"));
        assertEquals("必录校验, 金额大于零", value("fvalidruledes"));
        assertEquals("修改", value("fpermissiondes"));
        assertPrinted(lines, ACTION + "enable false fpermissiondes");
        // A JSON array of the header fields marked as edited for this operation.
        assertEquals("[\"fvalidruledes\"]", value("editcontent"));
        assertEquals(List.of("std_billstatus:单据状态"), rows(PAGE, "refreshfields", "fieldname", "displayname"));
        assertPrinted(lines, ACTION + "tree FieldTree check [std_billstatus]");
        line(lines, "ide_nonepara opened InContainer in TabParaSettings of cdp_designer_action {MetaContext=");

        // Setting save's code to "new" repeats row 0's code. The move to row 2 is refused, the
        // selection returns to row 1 and the typed code stays in the header.
        lines = run("set fcode new", "row entryentity 2");
        assertPrinted(lines, ACTION + "tip " + DUPLICATE_KEY);
        assertPrinted(lines, ACTION + "select entryentity [1]");
        assertEquals("new", value("fcode"));
    }

    /** DOPS-3: a new operation from the operation editor becomes a row of the page's developer; a type locked against repeating is refused. */
    @Test
    void newOperationAddsARowUnlessItsTypeMayNotRepeat() {
        run(OPEN_STD, NAV, "set fname 新建单据");
        line(run("click newop"), "ide_operationedit opened Modal of cdp_designer_action {MetaContext=");
        // The editor hands back the new operation as JSON. It becomes row 8, the ninth row, owned
        // by stdisv, locked and selected.
        List<String> lines = run("close {\"Id\":\"std_op_close\",\"Key\":\"close\",\"Name\":\"关闭\",\"OperationType\":\"donothing\"}");
        assertEquals("close:关闭:stdisv", rows(PAGE, "entryentity", "opcode", "opname", "isv").get(8));
        assertEquals("新建单据", rows(PAGE, "entryentity", "opname").get(0));
        assertPrinted(lines, ACTION + "entryentity rows [8] locked true");
        assertPrinted(lines, ACTION + "select entryentity [8]");
        assertEquals("close", value("fcode"));

        run("click newop");
        // A new submit-type operation is refused with CusDevOperationPlugin_2, so the grid keeps
        // its nine rows.
        assertEquals(List.of("ide_operationedit returns {\"OperationType\":\"submit\",\"Key\":\"submit2\"}", "ide_operationedit closed",
                ACTION + "error CusDevOperationPlugin_2"), run("close {\"OperationType\":\"submit\",\"Key\":\"submit2\"}"));
        assertEquals(9, rows(PAGE, "entryentity", "opcode").size());
    }

    /** DOPS-4, REFRESULT-1: an operation a layout uses shows its uses and stays; another is removed and its neighbour loaded. */
    @Test
    void deleteShowsTheUsesOfAnOperationALayoutUsesAndRemovesAnother() {
        run(OPEN_STD, NAV, "row entryentity 4");
        // Row 4 is audit, which the layout's bar_audit control uses. Deleting it opens the usage
        // dialog with a map from layout to controls, and the row stays.
        List<String> lines = run("click deleteop");
        assertPrinted(lines, "custom_entitrefresult opened Modal of cdp_designer_action {info={\"标准单据(std_bill)\":[\"审核(bar_audit)\"]}, type=operation}");
        assertEquals(List.of("标准单据(std_bill):审核(bar_audit)"), rows("custom_entitrefresult", "entryentity", "layoutinfo", "ctrlinfo"));
        // Row 2, tempsave, is used by no layout, so it is removed. The header then loads save, the
        // row above it.
        run("close", "row entryentity 2", "click deleteop");
        assertFalse(rows(PAGE, "entryentity", "opcode").contains("tempsave"));
        assertEquals("save", value("fcode"));
        run(SAVE);
        // The eight stock operations minus tempsave leave seven keys. The extension's own
        // operation is absent because the standard bill was opened.
        assertEquals(List.of("new", "save", "submit", "audit", "unaudit", "delete", "refresh"), storedKeys());

        // After the delete, row 6 holds refresh. Its code is edited in the header before deleting,
        // and the row is still removed.
        run("row entryentity 6", "set fcode reload", "click deleteop");
        assertFalse(rows(PAGE, "entryentity", "opcode").contains("refresh"));
    }

    /** DOPS-5: the rule, permission, plugin and service pickers, with the extension's marks; what they return fills the tabs. */
    @Test
    void pickersOpenThePlatformDialogsAndFillTheTabs() {
        run(OPEN_EXT, NAV, "row entryentity 1");
        // The validation-rule picker receives the operation id, the entity, the model type and the
        // extension's existing rule ids keyed by "new".
        line(run("click fvalidruledes"), "ide_validrules opened Modal of cdp_designer_action {opId=std_op_save, entityId=STDBILLEXT01, "
                + "modelType=BillFormModel, fvalidruledes={\"new\":[\"demoisv_val_amount\"]}, Rules=");
        // The descriptions returned by the picker are joined with ", " into the header field.
        run("close [{\"Id\":\"v1\",\"Description\":\"金额校验\"},{\"Id\":\"v2\",\"Description\":\"日期校验\"}]");
        assertEquals("金额校验, 日期校验", value("fvalidruledes"));
        // On the extension the permission field is disabled, so the click is refused and prints
        // only that refusal.
        assertEquals(List.of(ACTION + "click fpermissiondes refused: disabled or hidden"), run("click fpermissiondes"));

        Host.reset();
        run(OPEN_STD, NAV, "row entryentity 1");
        // The operation's current permission item is passed as selectedPermitems. Closing the
        // picker with another item shows that item's name, 查看.
        line(run("click fpermissiondes"), "ide_permitemsselect opened Modal of cdp_designer_action {selectedPermitems={\"ItemId\":\"4715a0df000000ac\"}, value=[{");
        run("close {\"value\":{\"ItemId\":\"47150e89000000ac\"}}");
        assertEquals("查看", value("fpermissiondes"));
        line(run("click FServicePlugin"), "ide_plugins opened Modal of cdp_designer_action {hideJava=true, value=[{\"ClassName\":\"kd.std.bill.opplugin.SaveValidateOp\"");
        run("close {\"value\":[{\"ClassName\":\"kd.std.bill.opplugin.AuditOp\"}]}");
        assertEquals("[{\"ClassName\":\"kd.std.bill.opplugin.AuditOp\"}]", value("FServicePlugin"));
        line(run("click fservicedesc"), "ide_opbizrulelist opened Modal of cdp_designer_action {OpBizRules=null, MetaContext=");
        run("close [{\"Name\":\"写日志\"},{\"Name\":\"发消息\"}]");
        assertEquals("写日志, 发消息", value("fservicedesc"));
        run(SAVE);
        // Index 1 of the stored operations is save, the row selected before the picks.
        JSONObject save = storedRoot().getJSONArray("Operations").getJSONObject(1);
        assertEquals("47150e89000000ac", save.getJSONObject("PermissionItem").getString("ItemId"));
        assertEquals("kd.std.bill.opplugin.AuditOp", save.getJSONArray("Plugins").getJSONObject(0).getString("ClassName"));
        assertEquals("发消息", save.getJSONArray("OpBizRules").getJSONObject(1).getString("Name"));
    }

    /** DOPS-6: ticking a field adds a refresh field; removing needs a selected row and unticks the field. */
    @Test
    void refreshFieldsFollowTheTreeAndTheRemoveButton() {
        // Ticking std_amount in the field tree appends it after the existing std_billstatus
        // refresh field.
        run(OPEN_STD, NAV, "row entryentity 1", "node FieldTree std_amount check");
        assertEquals(List.of("std_billstatus:单据状态", "std_amount:金额"), rows(PAGE, "refreshfields", "fieldname", "displayname"));
        // Pressing remove with no refresh row selected only gives tip CusDevOperationPlugin_10.
        assertEquals(List.of(ACTION + "tip CusDevOperationPlugin_10"), run("click btnremove"));
        // Removing refresh row 0 also unticks its field in the tree.
        assertPrinted(run("row refreshfields 0", "click btnremove"), ACTION + "tree FieldTree uncheck [std_billstatus]");
        assertEquals(List.of("std_amount:金额"), rows(PAGE, "refreshfields", "fieldname", "displayname"));
        // std_amount is ticked and then unticked, so only std_qty is new. The saved list holds
        // just that field, stored under Id.
        run("node FieldTree std_qty check", "node FieldTree std_amount uncheck", SAVE);
        JSONArray fields = storedRoot().getJSONArray("Operations").getJSONObject(1).getJSONArray("RefreshFields");
        assertEquals(1, fields.size());
        assertEquals("std_qty", fields.getJSONObject(0).getString("Id"));
    }

    /** DOPS-7: ticking a default unticks the other operations of its type only. */
    @Test
    void aDefaultOperationUnticksTheOthersOfItsType() {
        // Ticking tempsave as default unticks save, which shares its type. new and submit keep
        // their ticks.
        run(OPEN_STD, NAV, "set isdefault true 2");
        assertEquals(List.of("new:true", "save:false", "tempsave:true", "submit:true"),
                rows(PAGE, "entryentity", "opcode", "isdefault").subList(0, 4));
    }

    /** DOPS-8: saving the designer writes the operations, the network control and the defaults into the entity. */
    @Test
    void saveMergesOperationsNetworkControlAndDefaults() {
        // One save stores several changes. tempsave becomes the Save default beside the AddNew
        // default new, network control on row 3 joins audit's, and the name typed into row 2 is
        // kept.
        run(OPEN_STD, NAV, "set isdefault true 2", "set network true 3", "row entryentity 2", "set fname 草稿", SAVE);
        JSONObject root = storedRoot();
        assertEquals("tempsave", root.getJSONObject("OperationsConfig").getString("Save"));
        assertEquals("new", root.getJSONObject("OperationsConfig").getString("AddNew"));
        List<String> network = new ArrayList<>();
        root.getJSONArray("NetworkControl").forEach(net -> network.add(((JSONObject) net).getString("Id") + ":" + ((JSONObject) net).getString("OperationKey")));
        assertEquals(List.of("std_op_submit:submit", "std_op_audit:audit"), network);
        assertEquals("草稿", root.getJSONArray("Operations").getJSONObject(2).getString("Name"));

        run("row entryentity 3", "set fcode submit2", SAVE);
        // Changing submit's key to submit2 is carried into its NetworkControl entry's
        // OperationKey.
        assertEquals("submit2", storedRoot().getJSONArray("NetworkControl").getJSONObject(0).getString("OperationKey"));
    }

    /** DOPS-8, DOPS-9: a key another operation has stops the save and leaving the menu; otherwise leaving sends the operations to the designer. */
    @Test
    void aDuplicateKeyStopsSavingAndLeavingOtherwiseTheOperationsGoToTheDesigner() {
        // A snapshot taken before the failed save, to show that nothing was written.
        String before = storedRoot().toJSONString();
        run(OPEN_STD, NAV, "row entryentity 2", "set fcode save");
        assertEquals(List.of("custom_designer error " + DUPLICATE_KEY), run(SAVE));
        assertEquals(before, storedRoot().toJSONString());
        // Leaving for the permission menu with the repeated code is also refused. The page prints
        // an error, the designer prints a message, and no other page opens.
        assertEquals(List.of(ACTION + "error " + DUPLICATE_KEY, "custom_designer message " + DUPLICATE_KEY), run(nav("perm", "custom")));

        run("set fcode draft");
        // With a unique code, leaving first sends the Operations property to the designer and then
        // opens the permission page in its container.
        List<String> lines = run(nav("perm", "custom"));
        line(lines, "custom_designer designer customdesigner property {\"menuId\":\"entityfield\",\"itemId\":\"STDBILL01\","
                + "\"metaType\":\"entitymeta\",\"propertyName\":\"Operations\",\"value\":[");
        line(lines, "cdp_designer_perm opened InContainer in customdesigner of custom_designer");
    }
}
