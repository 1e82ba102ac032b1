// Stand-in for the host platform: a query condition "property cp value", joined with and; becomes a
// parameterised WHERE part (cp: = <> < > <= >= like, in).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Conditions here can only be joined with and; the platform's QFilter also offers or.
     */
    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    /** The SQL of this condition; column turns a property name into its column expression. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(condition(column, params));
        for (QFilter n : nests) {
            sb.append(" AND ").append(n.toSql(column, params));
        }
        return sb.append(')').toString();
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        if (cp.equals("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return "1 = 0";
            }
            StringBuilder sb = new StringBuilder(col).append(" IN (");
            String sep = "";
            for (Object v : values) {
                sb.append(sep).append('?');
                sep = ", ";
                params.add(v);
            }
            return sb.append(')').toString();
        }
        if (value == null && (cp.equals("=") || cp.equals("<>"))) {
            return col + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        return col + " " + cp.toUpperCase() + " ?";
    }
}
