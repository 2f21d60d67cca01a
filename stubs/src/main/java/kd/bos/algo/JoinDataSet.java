/*
 * Stand-in for the platform's JoinDataSet: a join of two DataSets being set up, on a field of each
 * side (values compared as text), with the fields kept from each side; finish() makes the joined
 * DataSet.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> joined = new ArrayList<>();
        for (Row l : left) {
            boolean matched = false;
            Object key = l.get(leftField);
            for (Row r : right) {
                if (key != null && r.get(rightField) != null && Objects.equals(key.toString(), r.get(rightField).toString())) {
                    joined.add(pick(l, r));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                joined.add(pick(l, null));
            }
        }
        return new DataSet(joined);
    }

    private Map<String, Object> pick(Row l, Row r) {
        Map<String, Object> values = new LinkedHashMap<>();
        fields(l, leftFields, values);
        if (r != null) {
            fields(r, rightFields, values);
        } else if (rightFields != null) {
            for (String field : rightFields) {
                values.putIfAbsent(field, null);
            }
        }
        return values;
    }

    private static void fields(Row row, String[] names, Map<String, Object> values) {
        if (names == null) {
            row.values().forEach(values::putIfAbsent);
        } else {
            for (String name : names) {
                values.putIfAbsent(name, row.get(name));
            }
        }
    }
}
