/*
 * Expands one exchange-rate group request from the form designer into six entity fields: source
 * currency, target currency, a BasedataField keyed from exratetable, a date, the exchange-rate
 * field itself and a combo field keyed from quotation. createEntityElements fills two caller-owned
 * lists, with one add-field act per field from buildAddFieldAct and a run of property-update acts
 * from buildUpdatePropAct. Keys come from autoNumber, which skips keys already in the entity and
 * keys made earlier in the same call. createFieldWithFieldName derives each column name from its
 * key, and truncate caps both at 25 characters.
 */
package kd.bos.custom.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.custom.util.CusDevMetaIsvChecker;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;

public class CusExchangeRateGroupCreateListener extends ExchangeRateGroupCreateUIElemntListener {
    public static final String ENTITYPARENTID = "entityParentId";
    /**
     * Keys of the update-act maps from buildUpdatePropAct; PARAM_FIELDNAME is also the key under
     * which createFieldWithFieldName stores the column name.
     */
    public static final String PARAM_ITEM_ID = "itemId";
    public static final String PARAM_MODEL_TYPE = "modelType";
    public static final String PARAM_META_TYPE = "metaType";
    public static final String PARAM_PROPERTY_NAME = "propertyName";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_ISVFLAG = "IsvFlag";
    public static final String PARAM_FIELDNAME = "FieldName";

    /**
     * Appends to addFieldActs and appendPropActs in place, reading entityItems only for their keys
     * and createInfo for _Type_, Key, Name and entityParentId; any other _Type_ appends nothing.
     */
    @Override
    public void createEntityElements(Map<String, Object> createInfo, List<Map<String, Object>> entityItems, List<Map<String, Object>> addFieldActs, List<Map<String, Object>> appendPropActs) {
        String _Type_ = "_Type_";
        if ("ExchangeRateGroupField".equals(createInfo.get(_Type_))) {
            // Keys are compared lower-cased, and each generated key is added right after its field
            // is built so later autoNumber calls in this method skip it.
            Set<String> existKeys = entityItems.stream().map(t -> String.valueOf(t.get("Key")).toLowerCase()).collect(Collectors.toSet());
            String entityParentId = (String)createInfo.get("entityParentId");
            String name = (String)createInfo.get("Name");
            // All six ids are drawn first because the exchange-rate field, built fourth, must
            // already hold the id of the quotation field built after it: 0 type table, 1 date, 2
            // exchange rate, 3 quotation, 4 source currency, 5 target currency.
            String[] newpks = ID.genStringIds(6);
            String tableId = newpks[0];
            String dateId = newpks[1];
            String exRateId = newpks[2];
            String quotationId = newpks[3];
            // This ISV id is written as IsvFlag on every generated field.
            String isv = ISVService.getISVInfo().getId();
            //原始币种
            String oriId = newpks[4];
            // The display name is the group name, a hyphen and the localized suffix; the key is
            // the first free variant of fromcurr, such as fromcurr1 when fromcurr is taken.
            Map<String, Object> fromCurrency = createFieldWithFieldName(oriId, autoNumber("fromcurr", existKeys), name + "-" + loadMultiFieldName("fromcurr"), "CurrencyField", entityParentId);
            existKeys.add((String)fromCurrency.get("Key"));
            // Every field gets one add act, then update acts for Key, FieldName, Name, MustInput
            // and IsvFlag plus its type-specific properties, all addressed by the field's Id.
            addFieldActs.add(buildAddFieldAct((String)fromCurrency.get("Id"), (String)fromCurrency.get("FieldType"), (String)fromCurrency.get("Name"), (String)fromCurrency.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)fromCurrency.get("Id"), "Key", fromCurrency.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)fromCurrency.get("Id"), PARAM_FIELDNAME, fromCurrency.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)fromCurrency.get("Id"), "Name", fromCurrency.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)fromCurrency.get("Id"), "MustInput", fromCurrency.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)fromCurrency.get("Id"), "IsvFlag", isv));
            //目标币种
            String tarId = newpks[5];
            Map<String, Object> toCurrency = createFieldWithFieldName(tarId, autoNumber("tocurr", existKeys), name + "-" + loadMultiFieldName("tocurr"), "CurrencyField", entityParentId);
            existKeys.add((String)toCurrency.get("Key"));
            addFieldActs.add(buildAddFieldAct((String)toCurrency.get("Id"), (String)toCurrency.get("FieldType"), (String)toCurrency.get("Name"), (String)toCurrency.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)toCurrency.get("Id"), "Key", toCurrency.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)toCurrency.get("Id"), PARAM_FIELDNAME, toCurrency.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)toCurrency.get("Id"), "Name", toCurrency.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)toCurrency.get("Id"), "MustInput", toCurrency.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)toCurrency.get("Id"), "IsvFlag", isv));
            //汇率类型
            Map<String, Object> exrateTable = createFieldWithFieldName(tableId, autoNumber("exratetable", existKeys), name + "-" + loadMultiFieldName("exratetable"), "BasedataField", entityParentId);
            // The base entity id is put on the field map and also sent as its own update act at
            // the end of this block.
            exrateTable.put("BaseEntityId", "5f87848900000bac");
            existKeys.add((String)exrateTable.get("Key"));
            addFieldActs.add(buildAddFieldAct((String)exrateTable.get("Id"), (String)exrateTable.get("FieldType"), (String)exrateTable.get("Name"), (String)exrateTable.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), "Key", exrateTable.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), PARAM_FIELDNAME, exrateTable.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), "Name", exrateTable.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), "MustInput", exrateTable.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), "IsvFlag", isv));
            appendPropActs.add(buildUpdatePropAct((String)exrateTable.get("Id"), "BaseEntityId", "5f87848900000bac"));
            //汇率日期
            Map<String, Object> exrateDate = createFieldWithFieldName(dateId, autoNumber("exratedate", existKeys), name + "-" + loadMultiFieldName("exratedate"), "DateField", entityParentId);
            // The default-value design from getDateDefValueMap goes out as the DefValueDesign
            // update act.
            exrateDate.put("DefValueDesign", getDateDefValueMap());
            existKeys.add((String)exrateDate.get("Key"));
            addFieldActs.add(buildAddFieldAct((String)exrateDate.get("Id"), (String)exrateDate.get("FieldType"), (String)exrateDate.get("Name"), (String)exrateDate.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), "Key", exrateDate.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), PARAM_FIELDNAME, exrateDate.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), "Name", exrateDate.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), "MustInput", exrateDate.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), "IsvFlag", isv));
            appendPropActs.add(buildUpdatePropAct((String)exrateDate.get("Id"), "DefValueDesign", exrateDate.get("DefValueDesign")));
            //汇率组件
            String key = (String)createInfo.get("Key");
            // Unlike its siblings, this field takes the Key and Name from createInfo as given,
            // without autoNumber, so its key is not checked against existKeys.
            Map<String, Object> exrate = createFieldWithFieldName(exRateId, key, name, "ExchangeRateField", entityParentId);
            // These properties tie the exchange-rate field to the other five by the ids reserved
            // in newpks, including quotationId for a field not yet built.
            exrate.put("OriginalCurrencyFieldId", oriId);
            exrate.put("TargetCurrencyFieldId", tarId);
            exrate.put("ExRateTypeFieldId", tableId);
            exrate.put("ExRateDateFieldId", dateId);
            exrate.put("ExRateQuotationId", quotationId);
            existKeys.add((String)exrate.get("Key"));
            addFieldActs.add(buildAddFieldAct((String)exrate.get("Id"), (String)exrate.get("FieldType"), (String)exrate.get("Name"), (String)exrate.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "Key", exrate.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), PARAM_FIELDNAME, exrate.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "Name", exrate.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "MustInput", exrate.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "IsvFlag", isv));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "OriginalCurrencyFieldId", exrate.get("OriginalCurrencyFieldId")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "TargetCurrencyFieldId", exrate.get("TargetCurrencyFieldId")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "ExRateTypeFieldId", exrate.get("ExRateTypeFieldId")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "ExRateDateFieldId", exrate.get("ExRateDateFieldId")));
            appendPropActs.add(buildUpdatePropAct((String)exrate.get("Id"), "ExRateQuotationId", exrate.get("ExRateQuotationId")));
            //汇率组件计算方式
            Map<String, Object> quotation = createFieldWithFieldName(quotationId, autoNumber("quotation", existKeys), name + "-" + loadMultiFieldName("quotation"), "ComboField", entityParentId);
            // The options from getQuotationOptionList are sent as the Items update act.
            quotation.put("Items", getQuotationOptionList());
            existKeys.add((String)quotation.get("Key"));
            addFieldActs.add(buildAddFieldAct((String)quotation.get("Id"), (String)quotation.get("FieldType"), (String)quotation.get("Name"), (String)quotation.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), "Key", quotation.get("Key")));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), PARAM_FIELDNAME, quotation.get(PARAM_FIELDNAME)));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), "Name", quotation.get("Name")));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), "MustInput", quotation.get("MustInput")));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), "IsvFlag", isv));
            appendPropActs.add(buildUpdatePropAct((String)quotation.get("Id"), "Items", quotation.get("Items")));
        }
    }

    /**
     * itemId names the target field and metaType is always entitymeta; value may be any object,
     * such as the map or list sent for DefValueDesign and Items.
     */
    private Map<String, Object> buildUpdatePropAct(String itemId, String propertyName, Object value) {
        Map<String, Object> para = new HashMap();
        para.put(PARAM_ITEM_ID, itemId);
        para.put(PARAM_META_TYPE, "entitymeta");
        para.put(PARAM_PROPERTY_NAME, propertyName);
        para.put("value", value);
        return para;
    }

    /**
     * The id is stored under both Id and id; fieldNumber carries the key and fieldName the display
     * name, not the FieldName column name.
     */
    private Map<String, Object> buildAddFieldAct(String itemId, String type, String name, String key) {
        Map<String, Object> data = new HashMap(10);
        String fieldNumber = "fieldNumber";
        data.put(fieldNumber, key);
        String fieldName = "fieldName";
        data.put(fieldName, name);
        String fieldType = "fieldType";
        data.put(fieldType, type);
        data.put("Id", itemId);
        data.put("id", itemId);
        return data;
    }

    /**
     * Starts from the lower-cased type, prefixed with the ISV id and an underscore for a
     * third-party ISV, and appends 1, 2 and so on while the candidate is taken. Example: with
     * fromcurr and fromcurr1 present, i=1 gives fromcurr1 (taken), i=2 gives fromcurr2, which is
     * returned.
     */
    private String autoNumber(String type, Set<String> existKeys) {
        String defKey;
        boolean thirdIsv = CusDevMetaIsvChecker.isThirdIsv();
        if (thirdIsv) {
            defKey = ISVService.getISVInfo().getId() + "_" + type.toLowerCase(Locale.ENGLISH);
        } else {
            defKey = type.toLowerCase(Locale.ENGLISH);
        }

        // orgin keeps the capped base so each retry appends one fresh counter instead of stacking
        // digits.
        defKey = this.truncate(25, defKey, 0);
        String orgin = defKey;
        int i = 1;

        while(existKeys.contains(defKey)) {
            // Passing the counter's digit count makes truncate keep the counter at the end when
            // the candidate exceeds 25 characters.
            defKey = this.truncate(25, orgin + i, (i + "").length());
            ++i;
            // The loop stops once the candidate with counter 201 is built and returns it whether
            // or not it is free.
            if (i > 201) {
                break;
            }
        }

        return defKey;
    }

    /**
     * maxSize is raised to at least 25; shorter strings pass through, longer ones keep the first
     * maxSize-i characters plus the last i. Example: 30 characters with i=2 gives characters 0 to
     * 22 plus the final two, 25 in all. If i is not below the length or exceeds maxSize, the
     * current time in milliseconds is returned as text.
     */
    private String truncate(int maxSize, String str, int i) {
        maxSize = Math.max(maxSize, 25);
        if (str.length() <= maxSize) {
            return str;
        } else if (i < str.length() && i <= maxSize) {
            return i == 0 ? str.substring(0, maxSize - i) : str.substring(0, maxSize - i) + str.substring(str.length() - i);
        } else {
            return System.currentTimeMillis() + "";
        }
    }

    /**
     * Adds FieldName to the parent's createField result: fk_ plus the key for a third-party ISV,
     * otherwise f plus the key, capped at 25 characters; key fromcurr gives ffromcurr.
     */
    private Map<String, Object> createFieldWithFieldName(String id, String key, String name, String fieldType, String entityParentId) {
        Map<String, Object> fieldInfo = super.createField(id, key, name, fieldType, entityParentId);
        String fieldName = "";
        if (CusDevMetaIsvChecker.isThirdIsv()) {
            fieldName = this.truncate(25, "fk_" + key, 0);
        } else {
            fieldName = this.truncate(25, "f" + key, 0);
        }

        fieldInfo.put(PARAM_FIELDNAME, fieldName);
        return fieldInfo;
    }
}
