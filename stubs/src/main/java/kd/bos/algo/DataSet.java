/*
 * Stand-in for the platform's DataSet: the rows of a query, held in memory. It is read once
 * through next() (or iterated), joined to another DataSet and sorted, all in memory.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    final List<Row> rows = new ArrayList<>();
    private int next;

    /** Host side: a DataSet of rows, each a map of field names to values. */
    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(values -> this.rows.add(new Row(values)));
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /** The rows not read yet. */
    @Override
    public Iterator<Row> iterator() {
        return rows.subList(next, rows.size()).iterator();
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** The rows sorted by fields, each "field" or "field asc|desc"; no value sorts first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            Comparator<Row> one = Comparator.comparing(row -> (Comparable) comparable(row.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        List<Map<String, Object>> sorted = new ArrayList<>();
        rows.subList(next, rows.size()).stream().sorted(order).forEach(row -> sorted.add(row.values()));
        return new DataSet(sorted);
    }

    private static Comparable<?> comparable(Object value) {
        return value == null || value instanceof Comparable ? (Comparable<?>) value : value.toString();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
