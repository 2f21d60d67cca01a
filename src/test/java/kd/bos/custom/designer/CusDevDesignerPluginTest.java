package kd.bos.custom.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.home.HostTestSupport;
import kd.bos.custom.util.CusDevMetaIsvChecker;
import kd.bos.custom.util.MetadataEditFinder;
import kd.bos.host.Host;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

class CusDevDesignerPluginTest extends HostTestSupport {

    private static final String DESIGNER = "custom_designer ";
    private static final String MORE = "cdp_designer_morelayout ";
    private static final String ADD_EXRATE = "event customdesigner addfield {\"_Type_\":\"ExchangeRateGroupField\",\"Key\":\"%s\","
            + "\"Name\":\"汇率\",\"entityParentId\":\"STDBILL01\"}";

    /** The nav that the designer sent, as ids with their children: "rule[clientrule,extpoint] perm". */
    private static String navOf(List<String> lines) {
        String prefix = DESIGNER + "client invoke customdesigner setNavData ";
        List<String> nodes = new ArrayList<>();
        for (Object node : JSON.parseArray(line(lines, prefix).substring(prefix.length())).getJSONArray(0)) {
            JSONArray children = ((JSONObject) node).getJSONArray("children");
            List<String> ids = new ArrayList<>();
            children = children == null ? new JSONArray() : children;
            children.forEach(child -> ids.add(((JSONObject) child).getString("id")));
            nodes.add(((JSONObject) node).getString("id") + (ids.isEmpty() ? "" : "[" + String.join(",", ids) + "]"));
        }
        return String.join(" ", nodes);
    }

    /** DESIGNER-1: the page's metadata as the designer's content, the nav sent. */
    @Test
    void openLoadsTheMetadataCachesTextsAndContainerDataAndSendsTheNav() {
        List<String> lines = run(OPEN_STD);
        assertPrinted(lines, DESIGNER + "designer customdesigner content formmeta,entitymeta,listmeta,mobmeta,moblistmeta");
        assertEquals("entity[entityfield,action] layouts[form,list,mob,moblist] rule[bizrule,clientrule,extpoint] perm morelayout", navOf(lines));
        assertEquals("std_bill", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) content().get("entitymeta")).get("Items")).get(0)).get("Key"));
    }

    /** UTIL-7: the nav by model type: a layout of another page's entity, a dynamic form. */
    @Test
    void navFollowsTheModelTypeAndTheEntity() {
        assertEquals("layouts[form,list] rule[clientrule,extpoint]", navOf(run(open("STDBILLLAYOUT01", "std_bill_layout", "STDAPP01"))));
        assertEquals("form action rule[bizrule,clientrule,extpoint] perm", navOf(run(open("DEMODYNFORM01", "demo_dynform", "DEMOAPP01"))));
    }

    /** DESIGNER-2, UTIL-8: a custom item's menu page inside the designer, opened once; the canvases are the platform's. */
    @Test
    void navClickShowsTheMenuPageInsideTheDesignerAndCanvasesByThePlatform() {
        run(OPEN_STD);
        assertPrinted(run(nav("morelayout", "custom")), MORE + "opened InContainer in customdesigner of custom_designer {}");
        assertEquals(List.of(DESIGNER + "client invoke customdesigner showCanvas [\"list\",\"std_bill_list\"]"), run(nav("list", "list")));
        assertEquals(List.of(MORE + "activated"), run(nav("morelayout", "custom")));
    }

    /** DESIGNER-3: the metadata saved, the save logs (the menu pages' refusals, merges and refocus: their own tests). */
    @Test
    void saveSavesTheMetadataAndWritesTheLogs() {
        run(OPEN_STD, nav("morelayout", "custom"));
        List<String> lines = run(SAVE);
        line(lines, "service ILogService.addLog [{userId=1001, bizAppId=null, bizObjId=STDBILL01, ");
        line(lines, "metadata log FormDesign of form std_bill (STDBILL01) #");
        assertEquals(DESIGNER + "success 保存成功。", lines.get(lines.size() - 1));
    }

    /** DESIGNER-5: the list, mobile and mobile list layouts of the designer go into the form's root item. */
    @Test
    void saveMergesTheLayoutsIntoTheFormsRootItem() {
        run(OPEN_STD);
        Map<String, Object> mobList = new LinkedHashMap<>(Map.of("Items", List.of(Map.of("_Type_", "MobileListFormAp", "Id", "new_moblist", "Key", "std_moblist2"))));
        Map<String, Object> list = new LinkedHashMap<>(Map.of("Items", List.of(Map.of("_Type_", "BillListAp", "Id", "new_list", "Key", "std_list2"))));
        content().put("moblistmeta", mobList);
        content().put("listmeta", list);
        content().put("mobmeta", new LinkedHashMap<>());
        run(SAVE);
        JSONObject root = storedRoot("t_meta_formdesign", "STDBILL01");
        assertEquals("std_moblist2", root.getJSONObject("MobListMeta").getJSONArray("Items").getJSONObject(0).getString("Key"));
        assertEquals("std_list2", root.getJSONObject("ListMeta").getJSONArray("Items").getJSONObject(0).getString("Key"));
        assertEquals("std_bill_mob", root.getJSONObject("MobMeta").getJSONArray("Items").getJSONObject(0).getString("Key"));
    }

    /** DESIGNER-4: after a language change the menu pages' metadata is in that language. */
    @Test
    void languageChangeReachesTheMenuPages() {
        run(OPEN_STD, nav("morelayout", "custom"), "event customdesigner langchange en_US", nav("perm", "custom"));
        assertEquals("en_US", ((CusDevDesignMenuView) Host.current()).getFormMetadata().getRootAp().getLanguage());
    }

    /** UTIL-14: an exchange-rate group becomes its six fields, with keys that skip the entity's keys. */
    @Test
    void anExchangeRateGroupAddsItsSixFieldsToTheEntity() {
        run(OPEN_STD);
        line(run(String.format(ADD_EXRATE, "demoisv_exrate")), DESIGNER + "client invoke customdesigner addFields [[{");
        run(String.format(ADD_EXRATE, "demoisv_exrate2"), SAVE);
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        stored("t_meta_entitydesign", "STDBILL01").getJSONArray("Items").forEach(item -> fields.put(((JSONObject) item).getString("Key"), (JSONObject) item));
        JSONObject rate = fields.get("demoisv_exrate");
        assertEquals("ExchangeRateField", rate.getString("_Type_"));
        assertEquals(fields.get("demoisv_fromcurr").getString("Id"), rate.getString("OriginalCurrencyFieldId"));
        assertEquals(fields.get("demoisv_tocurr").getString("Id"), rate.getString("TargetCurrencyFieldId"));
        assertEquals(fields.get("demoisv_exratetable").getString("Id"), rate.getString("ExRateTypeFieldId"));
        assertEquals(fields.get("demoisv_exratedate").getString("Id"), rate.getString("ExRateDateFieldId"));
        assertEquals(fields.get("demoisv_quotation").getString("Id"), rate.getString("ExRateQuotationId"));
        assertEquals("fk_demoisv_exrate", rate.getString("FieldName"));
        assertEquals("demoisv", rate.getString("IsvFlag"));
        assertEquals("STDBILL01", rate.getString("ParentId"));
        assertEquals("汇率-原币", fields.get("demoisv_fromcurr1").getString("Name"));
        assertEquals("5f87848900000bac", fields.get("demoisv_exratetable1").getString("BaseEntityId"));
    }

    /** UTIL-6: the menu page's metadata converted from the designer's content. */
    @Test
    void menuPagesReadTheDesignersContentAsMetadata() {
        run(OPEN_STD, nav("morelayout", "custom"));
        FormMetadata metadata = ((CusDevDesignMenuView) Host.current()).getFormMetadata();
        assertEquals("STDBILL01", metadata.getId());
        assertEquals("zh_CN", metadata.getRootAp().getLanguage());
        assertEquals("std_bill", metadata.getEntityMetadata().getKey());
    }

    /** UTIL-10: saving an extension records its edits of its parent, which the edit finder reads. */
    @Test
    void theEditFinderReadsTheEditsThatSavingAnExtensionRecords() {
        run(OPEN_EXT, SAVE);
        Map<String, Object> row = Host.query("select fdataxml from t_meta_formdesign where fid = 'STDBILLEXT01'").get(0);
        Map<String, Map<String, List<String>>> edits = MetadataEditFinder.parseMetadata((String) row.get("fdataxml"), "BillFormModel", "form");
        assertTrue(edits.get("form").get("STDBILL01").containsAll(List.of("Key", "Name")), edits.toString());
        row = Host.query("select fdataxml from t_meta_entitydesign where fid = 'STDBILLEXT01'").get(0);
        edits = MetadataEditFinder.parseMetadata((String) row.get("fdataxml"), "BillFormModel", "entity");
        assertTrue(edits.get("entityfield").get("STDBILL01").containsAll(List.of("Key", "Name")), edits.toString());
    }

    /** UTIL-11: the ISV check finds the developer's added elements without its prefix, unless switched off. */
    @Test
    void isvCheckFindsAddedKeysWithoutTheDevelopersPrefix() {
        run(OPEN_STD, String.format(ADD_EXRATE, "exrate"));
        Map<String, Object> origin = new LinkedHashMap<>();
        origin.put("formmeta", MetadataDao.readMeta("STDBILL01", MetaCategory.Form).getMap());
        origin.put("entitymeta", MetadataDao.readMeta("STDBILL01", MetaCategory.Entity).getMap());
        assertFalse(CusDevMetaIsvChecker.checkMeta(content(), origin).isEmpty());
        Host.set("param.designer_isv_check", "false");
        assertTrue(CusDevMetaIsvChecker.checkMeta(content(), origin).isEmpty());
    }

    /** DMORE-1: the designed page from the designer's metadata, the buttons shown (the lists: MORELAYOUT-1). */
    @Test
    void relatedLayoutsShowTheDesignedPageAndTheButtons() {
        List<String> lines = run(OPEN_STD, nav("morelayout", "custom"));
        assertPrinted(lines, MORE + "visible true newlayout,extlayout,labelap2");
        assertEquals("STDBILL01", Host.current().getModel().getEntryRowEntity("preentryentity", 0).getString("preformid"));
    }

    /** DMORE-2: a new layout through the guide, then the new layout's designer (the older one: not a standard developer's) and the lists reloaded. */
    @Test
    void newLayoutGoesThroughTheGuideToTheNewLayoutsDesigner() {
        run(OPEN_EXT, nav("morelayout", "custom"));
        assertPrinted(run("click newlayout"), "bos_cdp_pagenewguide opened Modal of cdp_designer_morelayout \"新建布局\" {entityId=STDBILL01, onlyLayout=true}");
        List<String> lines = run("close {\"bizPageId\":\"DEMOSTDLAYOUT01\"}");
        assertPrinted(lines, "bos_designer opened NewWindow of cdp_designer_morelayout {id=DEMOSTDLAYOUT01, permissionEntity=bos_devportal_bizpagelist}");
        line(lines, MORE + "bind newlayentryentity ");

        Host.reset();
        Host.set("env.production", "true");
        run(OPEN_EXT, nav("morelayout", "custom"));
        assertEquals(List.of(MORE + "error 为保证环境稳定，生产环境暂不允许编辑元数据。"), run("click newlayout"));
    }

    /** DMORE-3: extending a layout needs the modify permission; the guide gets the entity and the layout type. */
    @Test
    void extendLayoutNeedsThePermissionAndOpensTheGuide() {
        run(OPEN_STD, nav("morelayout", "custom"));
        assertPrinted(run("click extlayout"), "bos_cusdev_extguide opened Modal of cdp_designer_morelayout {entityId=STDBILL01, pageType=5}");
        line(run("close {\"bizPageId\":\"DEMOSTDLAYEXT01\"}"), DESIGNER + "opened NewWindow of cdp_designer_morelayout ");

        Host.reset();
        Host.set("host.user", "1002");
        run(OPEN_STD, nav("morelayout", "custom"));
        assertEquals(List.of(MORE + "message CdpPageLayoutPlugin_1"), run("click extlayout"));
    }
}
