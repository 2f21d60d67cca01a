/*
 * Stand-in for the platform's DomainModelType: the element types (in categories) of a model type,
 * as data/domainmodel.json describes them (one domain model serves every model type).
 */
package kd.bos.metadata.domainmodel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class DomainModelType {
    private static JSONObject model;
    private final List<Category> categories = new ArrayList<>();

    DomainModelType() {
        for (Object category : model().getJSONArray("Categories")) {
            categories.add(new Category((JSONObject) category));
        }
    }

    /** The domain model file, read once. */
    static synchronized JSONObject model() {
        if (model == null) {
            try (InputStream in = DomainModelType.class.getClassLoader().getResourceAsStream("data/domainmodel.json")) {
                model = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (Exception e) {
                throw new IllegalStateException("data/domainmodel.json: " + e.getMessage(), e);
            }
        }
        return model;
    }

    /** The domain model of a model type (the factory's way in): the same for every model type. */
    public static DomainModelType of(String modelType) {
        return new DomainModelType();
    }

    /** The version of the domain model. */
    public static String getVersion() {
        return model().getString("Version");
    }

    public List<Category> getCategories() {
        return categories;
    }

    /** The element type of that id (its first occurrence), or null. */
    public ElementType getElementType(String elementTypeId) {
        for (Category category : categories) {
            for (ElementType type : category.getElementTypes()) {
                if (type.getId().equalsIgnoreCase(elementTypeId)) {
                    return type;
                }
            }
        }
        return null;
    }
}
