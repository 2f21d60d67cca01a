/*
 * Dialog logic for adding a field to an entity: the user picks a field type, enters a key and a
 * name, and the new field's definition is returned to the parent view. On creation, the type combo
 * is filled from the visible Field categories of the domain model, filtered by a whitelist taken
 * from the show parameters, and the key is preset to the developer prefix. Edits to the key are
 * lowercased, and for a third-party developer they are forced to carry the "<isvId>_" prefix. On
 * OK, the key is checked against format rules and against the existing entity items parsed from
 * "entityContext". A map with Key, Name, type, parent id, a new Id and an optional FieldName is
 * then sent back, and the dialog closes.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.custom.util.CusDevMetaIsvChecker;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

public class CusDevAddEntityFieldPlugin extends AbstractFormPlugin {

    /**
     * 确定按钮
     */
    private static final String KEY_BTNOK = "btnok";

    /**
     * 取消按钮
     */
    private static final String KEY_BTNCANCEL = "btncancel";

    /**
     * 字段类型
     */
    private static final String KEY_FIELDTYPE = "cmbfieldtype";

    /**
     * 字段名
     */
    private static final String KEY_FIELDNAME = "txtfieldname";

    /**
     * 字段标识
     */
    private static final String KEY_FIELDNUMBER = "txtfieldnumber";

    /**
     * 实体id
     */
    private static final String ENTITY_ID = "entityId";

    /**
     * 是否标准
     */
    private static final String IS_STD = "isStd";

    /**
     * Leading characters that startWithNumber rejects in a key.
     */
    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    @Override
    public void initialize() {
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    /**
     * A missing or non-list "autoCreateWhiteList" parameter yields an empty list. Each element is
     * turned into text with String.valueOf, so a null element becomes "null".
     */
    private List<String> getAutoCreateWhiteList() {
        Object data = this.getView().getFormShowParameter().getCustomParam("autoCreateWhiteList");
        List<String> list = new ArrayList<>();
        if (data instanceof List) {
            List<Object> items = (List<Object>) data;
            for (Object it : items) {
                list.add(String.valueOf(it));
            }
        }
        return list;
    }

    @Override
    public void afterCreateNewData(EventObject evt) {

        ComboEdit comboFieldType = this.getControl(KEY_FIELDTYPE);

        List<ComboItem> comboItems = new ArrayList<>(10);

        // The model type comes from the "modelType" parameter and defaults to BillFormModel.
        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(this.getModelType(), true);

        List<String> whites = getAutoCreateWhiteList();

        for (Category category : domainModelType.getCategories()) {
            // Only visible categories whose base type is "Field" are offered, compared without
            // regard to case.
            if (!category.isVisible() || !"Field".equalsIgnoreCase(category.getBaseType())) {
                continue;
            }
            for (ElementType elementType : category.getElementTypes()) {
                // Element types with create type 1 are listed only when their id is in the
                // whitelist. All other element types are always listed.
                if (elementType.getCreateType() == 1 && !whites.contains(elementType.getId())) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(elementType.getName());
                comboItem.setValue(elementType.getId());
                comboItems.add(comboItem);
            }
        }

        comboFieldType.setComboItems(comboItems);

        // For a third-party developer the key starts as "<isvId>_". Otherwise it starts empty.
        this.getModel().setValue(KEY_FIELDNUMBER, this.createDefKey());

        // The first type is preselected. With no types the field stays empty, and doOk later
        // rejects it.
        if (!comboItems.isEmpty()) {
            this.getModel().setValue(KEY_FIELDTYPE, comboItems.get(0).getValue());
        }

        // This runs last so that a fixed "fieldType" parameter overrides the default selection and
        // hides the combo.
        this.setAndHideFieldType();
    }

    private void setAndHideFieldType() {

        // The parameter must be a String or null, or the cast fails.
        String fieldType = (String) this.getView().getFormShowParameter().getCustomParam("fieldType");

        if (StringUtils.isNotBlank(fieldType)) {
            this.getView().setVisible(false, KEY_FIELDTYPE);
            this.getModel().setValue(KEY_FIELDTYPE, fieldType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (KEY_FIELDNUMBER.equals(e.getProperty().getName())) {

            // The new value is lowercased with the English locale, so "Amount" becomes "amount".
            Object v = e.getChangeSet()[0].getNewValue();

            if (v != null && !StringUtils.isBlank(v)) {
                v = v.toString().toLowerCase(Locale.ENGLISH);
            }

            String isv = ISVService.getISVInfo().getId();

            // The value is written back inside beginInit/endInit, so the rewrite happens in the
            // model's init mode and not as an ordinary edit.
            if (this.isThirdIsv()) {
                this.getModel().beginInit();

                if (v != null && !StringUtils.isBlank(v)) {

                    // For example, with ISV id "abc", typing "Qty" gives "qty", which lacks the
                    // prefix and becomes "abc_qty", or a numbered variant if that key is taken.
                    // Typing "ABC_Qty" gives "abc_qty", which is stored as is.
                    if (!StringUtils.startsWithIgnoreCase(v.toString(), isv + "_")) {
                        this.getModel().setValue(KEY_FIELDNUMBER, this.appendIsvPrefix(v.toString()));
                    } else {
                        this.getModel().setValue(KEY_FIELDNUMBER, v);
                    }

                } else {
                    // A blank key is reset to the bare prefix, such as "abc_".
                    this.getModel().setValue(KEY_FIELDNUMBER, this.createDefKey());
                }
                this.getModel().endInit();

            } else if (StringUtils.isNotBlank(v)) {
                this.getModel().beginInit();
                this.getModel().setValue(KEY_FIELDNUMBER, v);
                this.getModel().endInit();
            }
        }
    }

    private String createDefKey() {
        boolean thirdIsv = this.isThirdIsv();

        String defKey = "";

        if (thirdIsv) {
            defKey = ISVService.getISVInfo().getId() + "_";
        }

        return defKey;
    }

    /**
     * Builds the candidate key, cuts it to 25 characters, then appends 1, 2, … while it clashes
     * with an existing key. With existing key "abc_qty" and input "qty", the first candidate is
     * taken, so "abc_qty1" is returned. The loop stops after suffix 201 even if that candidate is
     * still taken.
     */
    private String appendIsvPrefix(String v) {

        boolean thirdIsv = this.isThirdIsv();

        // Existing keys are lowercased so the comparison with the lowercased candidate ignores
        // case.
        Set<String> keys = this.getEntityItemList().stream()
                .map(t -> String.valueOf(t.get("Key")).toLowerCase())
                .collect(Collectors.toSet());

        String defKey;

        if (thirdIsv) {
            defKey = ISVService.getISVInfo().getId() + "_" + v.toLowerCase(Locale.ENGLISH);
        } else {
            defKey = v.toLowerCase(Locale.ENGLISH);
        }

        defKey = truncate(25, defKey, 0);

        String orgin = defKey;

        int i = 1;

        while (keys.contains(defKey)) {

            // The numeric suffix length is passed as i, so a 25-character base plus "1" keeps its
            // first 24 characters and ends in "1".
            defKey = truncate(25, orgin + i, (i + "").length());

            if (i++ > 200) {
                break;
            }
        }

        return defKey;
    }

    /**
     * The limit is raised to at least 25, so a smaller maxSize never applies. Text that fits is
     * returned unchanged. Otherwise the first maxSize−i characters are kept along with the last i
     * characters; for example, 27 characters with i=2 give the first 23 plus the last 2. If i is
     * at least the text length or exceeds the limit, the current time in milliseconds is returned
     * as text.
     */
    private String truncate(int maxSize, String str, int i) {

        maxSize = Math.max(maxSize, 25);

        if (str.length() <= maxSize) {
            return str;
        }

        if (i >= str.length() || i > maxSize) {
            return System.currentTimeMillis() + "";
        }
        if (i == 0) {
            return str.substring(0, maxSize - i);
        }
        return str.substring(0, maxSize - i) + str.substring(str.length() - i);
    }


    /**
     * Existing entity items are filled lazily on first use and then reused for the life of this
     * plugin instance. The list stays empty when "entityContext" is blank or has no "Items".
     */
    private List<Map<String, Object>> entityItemList = null;

    private List<Map<String, Object>> getEntityItemList() {

        if (this.entityItemList != null) {
            return entityItemList;
        }

        this.entityItemList = new ArrayList<>(10);

        Object context = this.getView().getFormShowParameter().getCustomParam("entityContext");

        if (StringUtils.isNotBlank(context)) {

            // A non-blank context must be a JSON String. Each entry in its "Items" list is read by
            // its "Key" entry.
            Map<String, Object> entityMeta = SerializationUtils.fromJsonString((String) context, Map.class);

            List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");

            if (items != null) {
                this.entityItemList.addAll(items);
            }
        }
        return this.entityItemList;
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The button key is lowercased before matching, because the constants are lowercase.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case KEY_BTNOK:
                this.doOk();
                break;
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private String getModelType() {

        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");

        return modelType == null ? "BillFormModel" : modelType;

    }


    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own message:
     * both blank, key blank, "_id" ending, leading digit, bad characters, duplicate, missing
     * developer prefix, name blank, then type blank.
     */
    private void doOk() {

        String fieldNumber = (String) this.getModel().getValue(KEY_FIELDNUMBER);

        String fieldName = (String) this.getModel().getValue(KEY_FIELDNAME);

        boolean thirdIsv = this.isThirdIsv();

        String isvId = ISVService.getISVInfo().getId();

        String isvPrefix = thirdIsv ? isvId + "_" : "";

        // For a third-party developer, a key that is only the prefix, such as "abc_" or " abc_ ",
        // counts as blank.
        boolean numberBlank = StringUtils.isBlank(fieldNumber)
                || thirdIsv && StringUtils.equalsIgnoreCase(fieldNumber.trim(), isvPrefix);

        boolean nameBlank = StringUtils.isBlank(fieldName);

        if (numberBlank && nameBlank) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入标识和名称。", "CusDevAddEntityFieldPlugin_8", "bos-custom-devportal-plugin"));
            return;
        }

        if (numberBlank) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入标识。", "CusDevAddEntityFieldPlugin_0", "bos-custom-devportal-plugin"));
            return;
        }

        // The "_id" ending is matched in any case, so "Qty_ID" is rejected.
        if (StringUtils.endsWithIgnoreCase(fieldNumber, "_id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("标识不能以特殊字符“_id”结尾。", "CusDevAddEntityFieldPlugin_1", "bos-custom-devportal-plugin"));
            return;
        }

        if (this.startWithNumber(fieldNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("标识不能以[0-9]数字开头。", "CusDevAddEntityFieldPlugin_2", "bos-custom-devportal-plugin"));
            return;
        }

        // Only ASCII letters, digits and underscores are accepted, with at least one character.
        if (!isValidIdentifier(fieldNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("标识只能包含英文字母、数字和下划线。", "CusDevAddEntityFieldPlugin_7", "bos-custom-devportal-plugin"));
            return;
        }

        // The key is compared case-insensitively with the Key of each item from "entityContext".
        if (this.repeated(fieldNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("标识不能重复。", "CusDevAddEntityFieldPlugin_6", "bos-custom-devportal-plugin"));
            return;
        }

        // This checks only that the key starts with the ISV id, ignoring case.
        if (thirdIsv && !StringUtils.startsWithIgnoreCase(fieldNumber, isvId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("标识需要以开发商为前缀。", "CusDevAddEntityFieldPlugin_5", "bos-custom-devportal-plugin"));
            return;
        }

        if (nameBlank) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入名称。", "CusDevAddEntityFieldPlugin_3", "bos-custom-devportal-plugin"));
            return;
        }

        String fieldType = (String) this.getModel().getValue(KEY_FIELDTYPE);

        if (StringUtils.isBlank(fieldType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入字段类型。", "CusDevAddEntityFieldPlugin_4", "bos-custom-devportal-plugin"));
            return;
        }


        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> data = new HashMap<>();
        data.put("Key", fieldNumber);
        data.put("Name", fieldName);
        data.put("_Type_", fieldType);
        data.put("ParentId", formShowParameter.getCustomParam(ENTITY_ID));
        data.put("isStd", formShowParameter.getCustomParam(IS_STD));
        data.put("isAdd", true);
        // A fresh Uuid16 gives each returned field its own Id.
        data.put("Id", Uuid16.create().toString());

        Property propDefinition = null;

        DomainModelType domainModelType = DomainModelTypeFactory.getDomainModelType(this.getModelType(), true);

        // The chosen type is looked up in every Field category, including hidden ones. The break
        // leaves only the inner loop.
        for (Category category : domainModelType.getCategories()) {

            if ("Field".equalsIgnoreCase(category.getBaseType())) {

                for (ElementType elementType : category.getElementTypes()) {
                    if (StringUtils.equals(elementType.getId(), fieldType)) {

                        Optional<Property> propertyOptional = elementType.getProperties().stream()
                                .filter(t -> StringUtils.equalsIgnoreCase(t.getPropertyName(), "FieldName"))
                                .findFirst();

                        if (propertyOptional.isPresent()) {
                            propDefinition = propertyOptional.get();
                        }
                        break;
                    }
                }
            }
        }

        // FieldName is set only when the type defines a FieldName property that isHide does not
        // hide. It is "fk_" plus the key for a third-party developer, else "f" plus the key, cut
        // to 25 characters; for example, "abc_qty" gives "fk_abc_qty".
        if (propDefinition != null && !isHide(propDefinition, fieldType)) {
            if (thirdIsv) {
                data.put("FieldName", truncate(25, "fk_" + fieldNumber, 0));
            } else {
                data.put("FieldName", truncate(25, "f" + fieldNumber, 0));
            }
        }

        List<String> whites = getAutoCreateWhiteList();

        // autoCreateType is true only for whitelisted types.
        boolean isAutoCreate = whites.contains(fieldType);

        data.put("autoCreateType", isAutoCreate);

        this.getView().returnDataToParent(data);
        this.getView().close();
    }


    /**
     * With no hide config, the property is shown. "hide" defaults to true, and without
     * "fieldTypes" that flag is the result. With a list, hide=true hides only the listed types and
     * hide=false hides all but them. For example, {hide:false, fieldTypes:["TextField"]} shows the
     * property for TextField and hides it for DateField. A non-list fieldTypes counts as matching
     * nothing.
     */
    private boolean isHide(Property property, String fieldType) {

        Map<String, Object> config = property.getHide();

        if (config == null) {
            return false;
        }

        boolean hide = Boolean.parseBoolean(String.valueOf(config.getOrDefault("hide", true)));

        Object fieldTypeList = config.get("fieldTypes");

        if (fieldTypeList == null) {
            return hide;
        }

        boolean includeType = false;

        if (fieldTypeList instanceof List) {
            List<String> fieldTypes = (List<String>) fieldTypeList;
            includeType = fieldTypes.stream().anyMatch(t -> StringUtils.equalsIgnoreCase(t, fieldType));
        }

        if (hide) {
            return includeType;
        } else {
            return !includeType;
        }
    }

    private boolean repeated(String fieldNumber) {

        Optional optional = this.getEntityItemList().stream()
                .filter(item -> StringUtils.equalsIgnoreCase(fieldNumber, String.valueOf(item.get("Key"))))
                .findFirst();

        return optional.isPresent();
    }

    private boolean isThirdIsv() {
        return CusDevMetaIsvChecker.isThirdIsv();
    }

    /**
     * The text is trimmed first, so " 1abc" also counts as starting with a digit.
     */
    private boolean startWithNumber(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return StringUtils.startsWithAny(str.trim(), NUMBERS);
    }

    private boolean isValidIdentifier(String identifier) {
        if (StringUtils.isBlank(identifier)) {
            return false;
        }
        return identifier.matches("^[a-zA-Z0-9_]+$");
    }
}
