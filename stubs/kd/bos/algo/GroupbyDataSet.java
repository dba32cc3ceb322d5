// Host platform stand-in: a group-by under construction; finish() gives one row per group (in
// the order the groups first appear) with the group fields and then the aggregates asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.runner.Values;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String> names = new ArrayList<>();
    private final List<String> kinds = new ArrayList<>();
    private final List<Expr.Node> nodes = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        names.add(alias);
        kinds.add("count");
        nodes.add(null);
        return this;
    }

    private GroupbyDataSet add(String kind, String field, String alias) {
        names.add(alias);
        kinds.add(kind);
        nodes.add(Expr.compile(field, meta));
        return this;
    }

    public DataSet finish() {
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(groupFields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(keyOf(r[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        String[] fieldNames = new String[keys.length + names.size()];
        for (int i = 0; i < keys.length; i++) {
            fieldNames[i] = groupFields[i].trim();
        }
        for (int i = 0; i < names.size(); i++) {
            fieldNames[keys.length + i] = names.get(i);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[fieldNames.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = group.get(0)[keys[i]];
            }
            for (int i = 0; i < names.size(); i++) {
                values[keys.length + i] = aggregate(kinds.get(i), nodes.get(i), group);
            }
            out.add(values);
        }
        return new MemDataSet(fieldNames, out);
    }

    /** Numbers that are equal group together whatever their type. */
    private static Object keyOf(Object v) {
        v = Values.pkOf(v);
        if (v instanceof Number) {
            return Values.decimal(v).stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    private static Object aggregate(String kind, Expr.Node node, List<Object[]> group) {
        if ("count".equals(kind)) {
            return (long) group.size();
        }
        Object result = null;
        boolean whole = true;
        BigDecimal sum = BigDecimal.ZERO;
        for (Object[] r : group) {
            Object v = node.eval(r);
            if (v == null) {
                continue;
            }
            if ("sum".equals(kind)) {
                whole = whole && Expr.isWhole(v);
                sum = sum.add(Values.decimal(v));
                result = sum;
            } else if (result == null || ("max".equals(kind) ? Values.compare(v, result) > 0 : Values.compare(v, result) < 0)) {
                result = v;
            }
        }
        if ("sum".equals(kind) && result != null && whole) {
            return sum.longValue();
        }
        return result;
    }

    @Override
    public String toString() {
        return "groupBy " + Arrays.toString(groupFields) + " " + names;
    }
}
