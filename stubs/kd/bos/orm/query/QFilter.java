// Host platform stand-in: a query condition, evaluated in memory by kd.bos.runner.Query.
// and/or add to this filter and return it, as the callers expect.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.runner.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Supports "1=1" and "property cp ?" with one parameter. */
    public static QFilter of(String expr, Object... params) {
        // Only the first operator found and the first parameter are read, so "a = ? and b = ?"
        // gives a = params[0] and drops the rest, where the platform reads the whole expression.
        String e = expr.trim();
        if (e.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        String[] ops = {"not in", "is not null", "is null", "in", "like", ">=", "<=", "!=", "<>", "=", ">", "<"};
        for (String op : ops) {
            int i = e.toLowerCase().indexOf(" " + op + " ");
            if (i < 0 && (op.startsWith("is"))) {
                i = e.toLowerCase().indexOf(" " + op);
            }
            if (i > 0) {
                return new QFilter(e.substring(0, i).trim(), op, params.length > 0 ? params[0] : null);
            }
        }
        throw new IllegalArgumentException("unsupported filter: " + expr);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, each as {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public boolean isConstant() {
        return property != null && property.matches("\\d+");
    }

    /** Whether one of the values found at the property's path passes the compare. */
    public boolean test(List<Object> found) {
        if (isConstant()) {
            return Values.same(Long.valueOf(property), value) == "=".equals(cp);
        }
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp) || "not like".equals(cp)) {
            String positive = "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
            for (Object v : found) {
                if (!compare(v, positive)) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : found) {
            if (compare(v, cp)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v, String op) {
        v = Values.pkOf(v);
        switch (op) {
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof java.math.BigDecimal));
            case "is not null":
                return !compare(v, "is null");
            case "in":
                for (Object item : items(value)) {
                    if (Values.same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "ftlike":
                if (v == null) {
                    return false;
                }
                String pattern = String.valueOf(value);
                // Here ftlike is a plain substring match on the value's text, with no full-text
                // search behind it.
                if ("ftlike".equals(op) && !pattern.contains("%")) {
                    pattern = "%" + pattern + "%";
                }
                String regex = Pattern.quote(pattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(Values.text(v)).matches();
            case "=":
                if (value == null) {
                    return v == null;
                }
                return v != null && Values.same(v, value);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare: " + op);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        String v = value == null ? "" : " " + (value instanceof String ? "'" + value + "'" : itemsText());
        StringBuilder sb = new StringBuilder(property + " " + cp + v);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ');
            QFilter q = (QFilter) n[1];
            sb.append(q.nests.isEmpty() ? q.toString() : "(" + q + ")");
        }
        return sb.toString();
    }

    private String itemsText() {
        List<Object> list = items(value);
        if (list.size() == 1 && !(value instanceof Collection) && !value.getClass().isArray()) {
            return Values.text(list.get(0));
        }
        List<String> texts = new ArrayList<>();
        for (Object o : list) {
            texts.add(o instanceof String ? "'" + o + "'" : Values.text(o));
        }
        return "(" + String.join(",", texts) + ")";
    }
}
