/*
 * Tests the layout creation form together with its field picker. The opener's app, group and
 * entity are preset and locked, the group pick needs an app first, and next needs an entity and a
 * number before it opens the field picker. OK in the picker returns the checked field ids. The
 * creation form then checks app permission and the number format, saves a form row whose number is
 * the isv plus the typed number, links it to its group and returns the ids. A mobile layout is
 * saved with the mobile model type and goes through the dcs pull and check-in lines, and the
 * picker's template button opens the layout template pick.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The layout creation bos_cdp_crepage with its field picker bos_cdp_fieldsel and template picker bos_cdp_layouttemplate. */
class CusCreateLayoutPluginTest extends HostTestSupport {

    private static final String PAGE = "bos_cdp_crepage ";
    /**
     * OPEN carries the model type, description and image that the guide and the entrance pass;
     * tests append the app, group and entity as needed.
     */
    private static final String OPEN = "open bos_cdp_crepage modelType=layoutpc description=表单 imageUrl=/images/pc/other/pt_bzdj_553_272.png";

    @Test
    void presetsAppGroupAndEntityFromTheOpener() {
        List<String> lines = run(OPEN + " bizAppId=DEMOAPP01 bizUnitId=DEMOUNITPURBILL entityId=DEMOPURORDER01");
        // subList(1, …) skips the first printed line. Setting the app first fills unit with the
        // app's default group, 主页面, and the opener's group then overwrites it. The app and entity
        // fields end up disabled.
        assertEquals(List.of(PAGE + "set bizapp = DEMOAPP01", PAGE + "set unit = 主页面", PAGE + "set unit = 采购单据", PAGE + "enable false bizapp",
                PAGE + "set autocrelist = true", PAGE + "set textareafield = 表单", PAGE + "image imageUrl /images/pc/other/pt_bzdj_553_272.png",
                PAGE + "set entity = DEMOPURORDER01", PAGE + "enable false entity"), lines.subList(1, lines.size()));

        run(OPEN);
        // An app set by hand fills the default group the same way, but nothing is disabled.
        assertEquals(List.of(PAGE + "set bizapp = DEMOAPP01", PAGE + "set unit = 主页面"), run("set bizapp DEMOAPP01"));
    }

    @Test
    void theGroupIsPickedWithinTheApp() {
        run(OPEN);
        // The group pick refuses to open while no app is set.
        assertEquals(List.of(PAGE + "tip 请先选择所属应用。"), run("click unit"));
        run("set bizapp DEMOAPP01");
        assertPrinted(run("click unit"), "bos_devpn_fungroup opened Modal of bos_cdp_crepage {app=DEMOAPP01}");
        // The selectFunUnit name in the child's result becomes the unit text.
        assertPrinted(run("close {\"selectFunUnit\":{\"id\":\"DEMOUNITPURBILL\",\"name\":\"采购单据\"}}"), PAGE + "set unit = 采购单据");
    }

    @Test
    void pickersShowTheDevelopersAppsAndTheEntitiesOfTheOriginalApp() {
        run(OPEN);
        // The app lookup filter has the developer's isv and two excluded ids but no cloud
        // condition.
        assertPrinted(run("click bizapp"), "bos_listf7 opened Modal of bos_cdp_crepage bill bos_devportal_bizapp lookUp filter [isv = demoisv, "
                + "bizcloud != 2HGKCE94QELW, id != 2HGKTA7HH43C] {}");
        run("close", "open bos_cdp_crepage bizAppId=DEMOAPP01EXT");
        // Opened with the extension app DEMOAPP01EXT, the entity lookup starts at node DEMOAPP01.
        assertPrinted(run("click entity"), "bos_listf7 opened Modal of bos_cdp_crepage bill bos_entityobject lookUp {currentNodeId=DEMOAPP01}");
    }

    @Test
    void theLayoutOfThePickedFieldsIsSavedInItsGroup() {
        run(OPEN + " bizAppId=DEMOAPP01 bizUnitId=DEMOUNITPURBILL entityId=DEMOPURORDER01");
        // Next with an entity but no number only prints a tip.
        assertEquals(List.of(PAGE + "tip 请先选择实体并填写编码。"), run("click next"));
        run("set number pur_layout", "set name 采购布局");
        assertPrinted(run("click next"), "bos_cdp_fieldsel opened Modal of bos_cdp_crepage {entityId=DEMOPURORDER01}");
        List<String> lines = run("node fieldtree pur_bizdate check", "click btnok");
        // The stored number demoisv_pur_layout is the developer's isv, an underscore, and the
        // typed pur_layout.
        Map<String, Object> form = form("demoisv_pur_layout");
        String pageId = (String) form.get("fid");
        // The bizPageId that the form returns is the fid of the saved row.
        assertPrinted(lines, PAGE + "returns {\"bizAppId\":\"DEMOAPP01\",\"bizUnitId\":\"DEMOUNITPURBILL\",\"bizPageId\":\"" + pageId + "\"}");
        assertEquals("DEMOPURORDER01", form.get("fentityid"));
        assertEquals("BillFormModel", form.get("fmodeltype"));
        assertTrue(form.get("fdata").toString().contains("\"FieldId\":\"pur_bizdate\""));
        // Exactly one relation row ties the new page to DEMOUNITPURBILL.
        assertEquals(1, Host.query("select 1 from t_meta_bizunitrelform where fformid = ? and fbizunitid = 'DEMOUNITPURBILL'", pageId).size());
    }

    @Test
    void noLayoutWithoutOwnershipAValidNumberOrTheFields() {
        // OTHERAPP01 belongs to another developer. The field picker still returns, and the
        // permission check only happens afterwards in the creation form.
        run(OPEN + " entityId=DEMOPURORDER01", "set bizapp OTHERAPP01", "click unit", "close {\"selectFunUnit\":{\"id\":\"U1\",\"name\":\"U\"}}",
                "set number pur_layout", "set name 采购布局", "click next", "node fieldtree pur_bizdate check");
        assertEquals(List.of("bos_cdp_fieldsel returns {\"isBack\":false,\"fieldIds\":[\"pur_bizdate\"]}", "bos_cdp_fieldsel closed",
                PAGE + "tip 没有该应用的操作权限，请联系管理员授权。"), run("click btnok"));
        // bad-no contains a hyphen, so it fails the number rule that the tip states.
        run("set bizapp DEMOAPP01", "set number bad-no", "click next", "node fieldtree pur_bizdate check");
        assertPrinted(run("click btnok"), PAGE + "tip 编码只能由字母、数字和下划线组成，以字母开头，不超过36个字符。");
        run("click next");
        // Back in the picker returns isBack true, and the creation form prints nothing further.
        assertEquals(List.of("bos_cdp_fieldsel returns {\"isBack\":true}", "bos_cdp_fieldsel closed"), run("click btnlast"));
    }

    @Test
    void aMobileLayoutIsAMobileModelCheckedInWithDcs() {
        // With dcs enabled, the dcsNewFormPull question is named on the current form and answered
        // Yes.
        Host.set("dcs.enabled", "true");
        run(OPEN.replace("layoutpc", "layoutmobile") + " bizAppId=DEMOAPP01 bizUnitId=DEMOUNITMAIN entityId=DEMOPURORDER01");
        Host.asks(Host.current(), "dcsNewFormPull");
        assertEquals(List.of(PAGE + "dcs pull form answered Yes"), run("confirm Yes"));
        run("set number pur_mob", "set name 采购移动", "click next", "node fieldtree pur_billno check");
        List<String> lines = run("click btnok");
        // The created form is first announced as a possible check-in for app DEMOAPP01.
        assertPrinted(lines, PAGE + "dcs may check in demoisv_pur_mob of app DEMOAPP01");
        assertEquals("MobileBillFormModel", form("demoisv_pur_mob").get("fmodeltype"));
        // Only the end of the check-in line is compared, so just the form number and the app are
        // pinned.
        assertTrue(line(lines, PAGE + "dcs check in new form demoisv_pur_mob").endsWith("of app DEMOAPP01"));
    }

    /** FIELDSEL-1, LAYTPL-1: the field pick's template button opens the project's template pick. */
    @Test
    void theFieldPickOpensTheLayoutTemplatePick() {
        run("open bos_cdp_fieldsel entityId=DEMOPURORDER01", "click btntemplate");
        // After the click the current form is the layout template pick.
        assertEquals("bos_cdp_layouttemplate", Host.current().getFormShowParameter().getFormId());
    }
}
