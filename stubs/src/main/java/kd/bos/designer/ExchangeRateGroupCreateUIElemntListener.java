/*
 * Stand-in for the platform's ExchangeRateGroupCreateUIElemntListener: turns the designer's request
 * to add an exchange-rate group into the entity fields to add. createEntityElements does nothing
 * here (the project's subclass overrides it, and only that override is called); the subclass is
 * given a new field's map, and the names of the group's parts, the date default and the quotation
 * options from the ExchangeRateGroupField settings of data/domainmodel.json.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

public class ExchangeRateGroupCreateUIElemntListener {

    public void createEntityElements(Map<String, Object> createInfo, List<Map<String, Object>> entityItems,
        List<Map<String, Object>> addFieldActs, List<Map<String, Object>> appendPropActs) {
    }

    /** A new field: Id, Key, Name, FieldType (and _Type_), its entity (ParentId), not required. */
    protected Map<String, Object> createField(String id, String key, String name, String fieldType, String entityParentId) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("_Type_", fieldType);
        field.put("Id", id);
        field.put("Key", key);
        field.put("Name", name);
        field.put("FieldType", fieldType);
        field.put("ParentId", entityParentId);
        field.put("MustInput", false);
        return field;
    }

    /** The name of a part of the group (fromcurr, tocurr, exratetable, exratedate, quotation). */
    @SuppressWarnings("unchecked")
    protected String loadMultiFieldName(String part) {
        Object parts = setting("Parts");
        Object name = parts instanceof Map ? ((Map<String, Object>) parts).get(part) : null;
        return name == null ? part : name.toString();
    }

    /** The default value design of the group's date (today). */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getDateDefValueMap() {
        Object value = setting("DateDefValue");
        return value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
    }

    /** The options of the group's quotation combo. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getQuotationOptionList() {
        List<Map<String, Object>> options = new ArrayList<>();
        Object value = setting("QuotationOptions");
        if (value instanceof List) {
            for (Object option : (List<Object>) value) {
                options.add(new LinkedHashMap<>((Map<String, Object>) option));
            }
        }
        return options;
    }

    private static Object setting(String name) {
        ElementType type = DomainModelType.of("BillFormModel").getElementType("ExchangeRateGroupField");
        return type == null ? null : type.getSetting(name);
    }
}
