// Stand-in for the host platform: a query condition "property cp value", joined with and/or; becomes a
// parameterised WHERE part (cp: = <> != < > <= >= in, not in, like, not like, is null, is not null).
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
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    /** The SQL of this condition; column turns a property name into its column expression. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(condition(column, params));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(column, params));
        }
        return sb.append(')').toString();
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        if (cp.startsWith("is ")) {
            return col + " " + cp.toUpperCase();
        }
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(col).append(' ').append(cp.toUpperCase()).append(" (");
            String sep = "";
            for (Object v : values) {
                sb.append(sep).append('?');
                sep = ", ";
                params.add(v);
            }
            return sb.append(')').toString();
        }
        if (value == null && (cp.equals("=") || cp.equals("<>") || cp.equals("!="))) {
            return col + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        return col + " " + (cp.equals("!=") ? "<>" : cp.toUpperCase()) + " ?";
    }
}
