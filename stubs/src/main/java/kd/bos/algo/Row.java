/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row of a DataSet; names are case-insensitive.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * The index follows map order, and DB.queryDataSet rows sort their columns by name, not by
     * select order.
     */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }
}
