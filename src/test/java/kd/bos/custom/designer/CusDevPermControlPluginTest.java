/*
 * Drives the designer's permission-control page through scripted host commands and checks what it
 * prints and what a save stores. The tests cover loading the control type, switches, dimension,
 * publish apps and item rows, how an extension keeps its parent's item locks, how locks disable
 * the row buttons, and what a save merges into the stored entity design. Each test first opens the
 * standard or extension design (OPEN_STD or OPEN_EXT) and then runs NAV, so the page state comes
 * from that open. The helpers read values and combo choices back from the last lines the host
 * printed. storedRoot reads the saved JSON of one entity design row.
 */
package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

class CusDevPermControlPluginTest extends HostTestSupport {

    private static final String PAGE = "cdp_designer_perm";
    /**
     * Prefix of the lines this page prints. The trailing space lets checks append the verb
     * directly, as in PERM + "enable false ...".
     */
    private static final String PERM = PAGE + " ";
    /**
     * Navigation to the perm node under custom. Every test runs it right after the open and before
     * acting on the page.
     */
    private static final String NAV = nav("perm", "custom");

    /**
     * Short form of value(PAGE, field), since all checks here read fields of this one page.
     */
    private static String value(String field) {
        return value(PAGE, field);
    }

    /** The values of the choices last printed for a combo: "combo <key> [value=caption, ...]". */
    private static String choices(String key) {
        // Takes the last printed combo line for the key, drops everything up to the first " [" and
        // removes the closing bracket. For example, "combo controltype [DIM_ORG=a, DIM_NULL=b]"
        // leaves "DIM_ORG=a, DIM_NULL=b".
        String items = lastLine(Host.LINES, PERM + "combo " + key + " ").replaceFirst(".*? \\[", "").replaceAll("\\]$", "");
        // Drops each "=caption" and the comma after it, leaving the values separated by spaces.
        // The example becomes "DIM_ORG DIM_NULL" after trim. An empty choice list returns ""
        // directly.
        return items.isEmpty() ? "" : items.replaceAll("=[^,]*(, )?", " ").trim();
    }

    private static JSONObject storedRoot() {
        // The stored entity design of STDBILL01 in t_meta_entitydesign. A successful save must
        // change it, and a refused save must leave its JSON unchanged.
        return storedRoot("t_meta_entitydesign", "STDBILL01");
    }

    /** DPERM-1: control type, switches, dimension, publish apps and items; no licence mode hides forbiddataperm. */
    @Test
    void loadShowsTheControlTypeSwitchesDimensionAppsAndItems() {
        List<String> lines = run(OPEN_STD, NAV);
        assertEquals("DIM_ORG DIM_NULL DIM_MATERIAL", choices("controltype"));
        assertEquals("DIM_ORG", value("controltype"));
        assertEquals("std_org,org", value("combofield"));
        // The dimension field is disabled on load even though it holds the org value.
        assertPrinted(lines, PERM + "enable false combofield");
        // The four switches are joined into one string so a single assert shows them all:
        // controlfunction, forbiddataperm and allowfrontaccess are on, and anonymoususercontrol is
        // off.
        assertEquals("true true false true", value("controlfunction") + " " + value("forbiddataperm") + " "
                + value("anonymoususercontrol") + " " + value("allowfrontaccess"));
        assertEquals("[STDAPP01]", value("publishapp"));
        assertEquals(List.of("view:查看:47150e89000000ac", "modify:修改:4715a0df000000ac"), rows(PAGE, "entryentity", "number", "name", "itemid"));
        assertNotPrinted(lines, PERM + "visible false forbiddataperm");

        // Deleting the view item from t_perm_permitem and reopening leaves only modify. This shows
        // the row's presence follows that table on each load.
        Host.update("delete from t_perm_permitem where fid = '47150e89000000ac'");
        run(OPEN_STD, NAV);
        assertEquals(List.of("modify:修改:4715a0df000000ac"), rows(PAGE, "entryentity", "number", "name", "itemid"));
    }

    /** DPERM-1: the extension is held to the locks of its parent's permission items, also once saved. */
    @Test
    void theExtensionIsHeldToItsParentsLocks() {
        List<String> lines = run(OPEN_EXT, NAV);
        // A fresh extension opens with the three switches, the delete button and both
        // advconbaritemap buttons disabled.
        assertPrinted(lines, PERM + "enable false controlfunction,forbiddataperm,anonymoususercontrol,btndel,advconbaritemap1,advconbaritemap2");
        assertPrinted(lines, PERM + "visible false anonymoususercontrol");
        // The host refuses a click on a disabled or hidden button and prints only that one line,
        // so nothing is deleted.
        assertEquals(List.of(PERM + "click btndel refused: disabled or hidden"), run("click btndel"));
        // After a save and a reopen, selecting row 0 still disables delete and both
        // advconbaritemap buttons, so the lock carries into the saved extension.
        run(SAVE, OPEN_EXT, NAV);
        assertEquals(PERM + "enable false btndel,advconbaritemap1,advconbaritemap2", lastLine(run("row entryentity 0"), PERM + "enable"));
    }

    /** DPERM-2: the control type decides the dimension choices; a new type clears the dimension. */
    @Test
    void theControlTypeDecidesTheDimensionChoices() {
        // Switching to DIM_MATERIAL clears combofield and leaves it with no choices at all.
        run(OPEN_STD, NAV, "set controltype DIM_MATERIAL");
        assertEquals("", value("combofield"));
        assertEquals("", choices("combofield"));
        // Switching back to DIM_ORG reprints the permcontrolassistfield choices with the org entry
        // and fills combofield with std_org,org again.
        assertPrinted(run("set controltype DIM_ORG"), PERM + "combo permcontrolassistfield [std_org,org=业务组织]");
        assertEquals("std_org,org", value("combofield"));
    }

    /** DPERM-3: picked permission items become rows, those already listed not again. */
    @Test
    void newItemsComeFromThePermissionItemList() {
        run(OPEN_STD, NAV);
        // The new button opens the permission item list as a modal. Its close payload is the array
        // of picked item ids.
        assertPrinted(run("click btnnew"), "bos_list opened Modal of cdp_designer_perm bill perm_permitem {}");
        // 4715a0df000000ac is already listed as modify, so only PERMITEMCLOSE01 is appended, as
        // the third row, and the existing rows keep their order.
        run("close [\"PERMITEMCLOSE01\",\"4715a0df000000ac\"]");
        assertEquals(List.of("view:47150e89000000ac", "modify:4715a0df000000ac", "demoisv_close:PERMITEMCLOSE01"),
                rows(PAGE, "entryentity", "number", "itemid"));
    }

    /** DPERM-4: delete needs a row and refuses an item an operation uses. */
    @Test
    void deleteNeedsARowAndRefusesAnItemAnOperationUses() {
        run(OPEN_STD, NAV);
        // With no row selected, delete prints only a tip and removes nothing.
        assertEquals(List.of(PERM + "tip CusDevPermControlPlugin_0"), run("click btndel"));
        run("row entryentity 1");
        // Row 1 holds an item that an operation uses, so delete answers with a message instead of
        // removing it.
        assertEquals(List.of(PERM + "message CusDevPermControlPlugin_1"), run("click btndel"));
        // Row 0 has no such use. Delete fired from the advcontoolbarap item removes it, leaving
        // only modify.
        run("row entryentity 0", "item advcontoolbarap btndel");
        assertEquals(List.of("modify"), rows(PAGE, "entryentity", "number"));
    }

    /** DPERM-5: a locked item cannot be deleted, nor an item moved up past one (row 0 included). */
    @Test
    void lockedItemsLockTheButtonsOfTheirRowAndTheNextRow() {
        run(OPEN_EXT, NAV);
        // Each row change first enables all four buttons and then disables what the locks require.
        // Row 1 loses only advconbaritemap1. Row 2 loses btndel and both advconbaritemap buttons.
        assertEquals(List.of(PERM + "enable true btnnew,btndel,advconbaritemap1,advconbaritemap2", PERM + "enable false advconbaritemap1"),
                run("row entryentity 1"));
        assertEquals(List.of(PERM + "enable true btnnew,btndel,advconbaritemap1,advconbaritemap2",
                PERM + "enable false btndel,advconbaritemap1,advconbaritemap2"), run("row entryentity 2"));
        run("row entryentity 1");
        // After moveentrydown on row 1, the order is still view, modify, demoisv_close, and the
        // last printed line disables advconbaritemap1 again.
        List<String> lines = run("op moveentrydown");
        assertEquals(List.of("view", "modify", "demoisv_close"), rows(PAGE, "entryentity", "number"));
        assertEquals(PERM + "enable false advconbaritemap1", lines.get(lines.size() - 1));
        // The delete that follows leaves view and modify, and its lines disable btndel and both
        // advconbaritemap buttons once more.
        lines = run("click btndel");
        assertEquals(List.of("view", "modify"), rows(PAGE, "entryentity", "number"));
        assertPrinted(lines, PERM + "enable false btndel,advconbaritemap1,advconbaritemap2");
    }

    /** DPERM-6: the publish app picker lists apps without a master; an extension keeps its parent's apps. */
    @Test
    void publishAppsOfTheParentStayInTheExtension() {
        run(OPEN_EXT, NAV);
        // The picker is an F7 lookup over bos_devportal_bizapp with a masterid filter.
        assertPrinted(run("click publishapp"), "bos_listf7 opened Modal of cdp_designer_perm bill bos_devportal_bizapp lookUp filter [(masterid =   or masterid is null)] {}");
        // In the extension, the picked STDAPP01EXT is set and then reset to the parent's STDAPP01,
        // followed by an error. Combo lines are filtered out because only the order of set, reset
        // and error is checked.
        assertEquals(List.of("bos_listf7 returns [{\"primaryKeyValue\":\"STDAPP01EXT\"}]", "bos_listf7 closed",
                PERM + "set publishapp = [STDAPP01EXT]", PERM + "set publishapp = [STDAPP01]", PERM + "error CusDevPermControlPlugin_2"),
                run("close [\"STDAPP01EXT\"]").stream().filter(l -> !l.contains("combo")).toList());

        // After a reset, the standard design keeps the same pick, showing that the revert applies
        // only to an extension.
        Host.reset();
        run(OPEN_STD, NAV, "click publishapp", "close [\"STDAPP01EXT\"]");
        assertEquals("[STDAPP01EXT]", value("publishapp"));
    }

    /** DPERM-7: saving writes the items, the switches and the dimension into the entity; a type without its dimension stops it. */
    @Test
    void saveMergesItemsSwitchesAndDimensionUnlessTheDimensionIsMissing() {
        // Snapshot of the stored JSON, so the refused save can be shown to leave it untouched.
        String before = storedRoot().toJSONString();
        run(OPEN_STD, NAV, "set controltype DIM_MATERIAL");
        // DIM_MATERIAL leaves combofield empty, so the designer's save fails with a single error
        // line.
        assertEquals(List.of("custom_designer error CusDevPermControlPlugin_8"), run(SAVE));
        assertEquals(before, storedRoot().toJSONString());

        // One run builds the save case: type DIM_NULL, forbiddataperm off, PERMITEMCLOSE01 added
        // as a new row, and both apps picked.
        run("set controltype DIM_NULL", "set forbiddataperm false", "click btnnew", "close [\"PERMITEMCLOSE01\"]",
                "click publishapp", "close [\"STDAPP01\",\"STDAPP01EXT\"]", SAVE);
        JSONObject root = storedRoot();
        List<String> items = new ArrayList<>();
        // Each stored item is flattened to Id:ItemId:Index, so order and indexes are checked
        // together. Index counts from 0 in row order.
        root.getJSONArray("PermissionItems").forEach(item -> items.add(((JSONObject) item).getString("Id") + ":"
                + ((JSONObject) item).getString("ItemId") + ":" + ((JSONObject) item).getString("Index")));
        assertEquals(List.of("47150e89000000ac:47150e89000000ac:0", "4715a0df000000ac:4715a0df000000ac:1",
                "PERMITEMCLOSE01:PERMITEMCLOSE01:2"), items);
        assertEquals(Boolean.TRUE, root.getJSONObject("PermissionControl").getBoolean("ForbidDataPerm"));
        assertEquals("std_permcontrol", root.getJSONObject("PermissionControl").getString("Id"));
        JSONObject dimension = root.getJSONObject("PermissionDimension");
        assertEquals("DIM_NULL", dimension.getString("DimensionControl"));
        assertEquals("", dimension.getString("DataDimension"));
        // PublishApps is stored as a JSON array string in the order the apps were picked.
        assertEquals("[\"STDAPP01\",\"STDAPP01EXT\"]", dimension.getString("PublishApps"));
    }
}
