/*
 * Tests the add-field dialog opened on the entity STDBILL01, whose context already holds the keys
 * billno and demoisv_qty. It checks the field types offered, how the typed key is prefixed,
 * lower-cased and numbered, the order of the OK checks, and the field JSON that is handed back. It
 * also checks the plain key and column name used when the developer counts as standard.
 */
package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.host.Host;

class CusDevAddEntityFieldPluginTest extends HostTestSupport {

    private static final String DIALOG = "custom_addentityfield ";
    /**
     * The entityContext Items are the entity's existing keys; demoisv_qty among them drives the
     * numbering and duplicate cases below.
     */
    private static final String OPEN = "open custom_addentityfield modelType=BillFormModel entityId=STDBILL01 isStd=false "
            + "entityContext={\"Items\":[{\"Key\":\"billno\"},{\"Key\":\"demoisv_qty\"}]}";

    private static String key() {
        return value("custom_addentityfield", "txtfieldnumber");
    }

    /** ADDFIELD-1: the field types offered, the key prefixed with the developer, lower-cased and numbered past the entity's keys. */
    @Test
    void fillOffersTheFieldTypesAndPrefixesAndNumbersTheKey() {
        List<String> lines = run(OPEN);
        String types = line(lines, DIALOG + "combo cmbfieldtype [TextField=文本, ");
        assertFalse(types.contains("ExchangeRateGroupField"));
        assertPrinted(lines, DIALOG + "set txtfieldnumber = demoisv_");
        assertPrinted(lines, DIALOG + "set cmbfieldtype = TextField");
        // "Qty" becomes demoisv_qty, which is taken, so the dialog numbers it demoisv_qty1.
        run("set txtfieldnumber Qty");
        assertEquals("demoisv_qty1", key());
        // A key that already has the prefix in any case gets no second prefix: DemoIsv_Price
        // becomes demoisv_price.
        run("set txtfieldnumber DemoIsv_Price");
        assertEquals("demoisv_price", key());
        // Clearing the key leaves only the prefix.
        run("set txtfieldnumber");
        assertEquals("demoisv_", key());
    }

    /** ADDFIELD-2: the checks in their order, then the field returned; cancel closes. */
    @Test
    void okChecksKeyAndNameThenReturnsTheField() {
        run(OPEN);
        // With both fields empty, one combined message is shown instead of two.
        assertEquals(List.of(DIALOG + "error 请输入标识和名称。"), run("click btnok"));
        run("set txtfieldname 数量");
        assertEquals(List.of(DIALOG + "error 请输入标识。"), run("click btnok"));
        run("set txtfieldnumber qty_id");
        assertEquals(List.of(DIALOG + "error 标识不能以特殊字符“_id”结尾。"), run("click btnok"));
        run("set txtfieldnumber demoisv_qty");
        assertEquals(List.of(DIALOG + "error 标识不能重复。"), run("click btnok"));
        // A set command with no value clears the name, so the name check runs only after the key
        // checks pass.
        run("set txtfieldnumber amount", "set txtfieldname");
        assertEquals(List.of(DIALOG + "error 请输入名称。"), run("click btnok"));
        run("set txtfieldname 金额");
        List<String> lines = run("click btnok");
        JSONObject field = returned(lines, "custom_addentityfield");
        assertEquals("demoisv_amount", field.getString("Key"));
        assertEquals("金额", field.getString("Name"));
        assertEquals("TextField", field.getString("_Type_"));
        assertEquals("STDBILL01", field.getString("ParentId"));
        // A third-party field's column is "fk_" plus its key; compare "fqty" for a standard
        // developer below.
        assertEquals("fk_demoisv_amount", field.getString("FieldName"));
        assertEquals(true, field.getBoolean("isAdd"));
        assertEquals(DIALOG + "closed", lines.get(lines.size() - 1));

        run(OPEN);
        assertEquals(List.of(DIALOG + "closed"), run("click btncancel"));
    }

    /** UTIL-11: a standard developer is no third-party developer: no prefix, its own column names. */
    @Test
    void aStandardDeveloperGetsNoPrefix() {
        // Listing demoisv as a standard developer drops the prefix from its keys.
        Host.set("isv.standard", "stdisv,demoisv");
        run(OPEN, "set txtfieldnumber Qty", "set txtfieldname 数量");
        assertEquals("qty", key());
        JSONObject field = returned(run("click btnok"), "custom_addentityfield");
        assertEquals("fqty", field.getString("FieldName"));
    }
}
