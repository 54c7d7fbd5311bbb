/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property path. and/or change this filter and return it; they apply left to
 * right. Here filters are evaluated in Java on the rows of the ORM stand-in: values compare after
 * normalising (Boolean as "1"/"0", numbers by value, objects by pk).
 */
public class QFilter implements Serializable {

    /** The value of a property that is no field: it never matches. */
    public static final Object NO_FIELD = new Object();

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter and its nested filters name. */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    /** Evaluates the filter on one row, given the value of each property path. */
    public boolean test(Function<String, Object> values) {
        boolean result = compare(values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object left) {
        if (left == NO_FIELD) {
            return false;
        }
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            case "not in":
                return values().stream().noneMatch(v -> same(left, v));
            case "is null":
                return left == null || "".equals(normalise(left));
            case "is not null":
                return left != null && !"".equals(normalise(left));
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return left != null && normalise(left).matches(pattern);
            default:
                int c = compareValues(left, value);
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static boolean same(Object left, Object right) {
        return Objects.equals(normalise(left), normalise(right));
    }

    /** Numbers by value, texts as texts; null first. */
    public static int compareValues(Object left, Object right) {
        String l = normalise(left);
        String r = normalise(right);
        if (l == null || r == null) {
            return l == null ? (r == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(l).compareTo(new BigDecimal(r));
        } catch (NumberFormatException e) {
            return l.compareTo(r);
        }
    }

    private static String normalise(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof String ? "'" + value + "'" : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
