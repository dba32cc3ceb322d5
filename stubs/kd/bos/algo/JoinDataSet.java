// Host platform stand-in: a join of two data sets under construction: on(left, right) for each
// pair of key fields, select(...) for the fields kept (all of both when not called), finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.runner.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lrows = MemDataSet.rowsOf(left);
        List<Object[]> rrows = MemDataSet.rowsOf(right);
        List<Expr.Item> items = new ArrayList<>();
        List<Boolean> fromLeft = new ArrayList<>();
        if (leftFields == null) {
            for (String n : lm.getFieldNames()) {
                items.addAll(Expr.selectItems(n, lm));
                fromLeft.add(true);
            }
            for (String n : rm.getFieldNames()) {
                if (lm.getField(n, false) == null) {
                    items.addAll(Expr.selectItems(n, rm));
                    fromLeft.add(false);
                }
            }
        } else {
            for (String f : leftFields) {
                for (Expr.Item item : Expr.selectItems(f, lm)) {
                    items.add(item);
                    fromLeft.add(true);
                }
            }
            for (String f : rightFields) {
                for (Expr.Item item : Expr.selectItems(f, rm)) {
                    items.add(item);
                    fromLeft.add(false);
                }
            }
        }
        int[][] keys = new int[on.size()][];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new int[]{lm.getFieldIndex(on.get(i)[0]), rm.getFieldIndex(on.get(i)[1])};
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        Object[] noLeft = new Object[lm.getFieldCount()];
        Object[] noRight = new Object[rm.getFieldCount()];
        List<Object[]> out = new ArrayList<>();
        boolean[] rightUsed = new boolean[rrows.size()];
        for (Object[] l : lrows) {
            boolean matched = false;
            for (int j = 0; j < rrows.size(); j++) {
                if (matches(keys, l, rrows.get(j))) {
                    matched = true;
                    rightUsed[j] = true;
                    out.add(combine(items, fromLeft, l, rrows.get(j)));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(combine(items, fromLeft, l, noRight));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    out.add(combine(items, fromLeft, noLeft, rrows.get(j)));
                }
            }
        }
        return new MemDataSet(names, out);
    }

    private static boolean matches(int[][] keys, Object[] l, Object[] r) {
        for (int[] k : keys) {
            Object a = l[k[0]];
            Object b = r[k[1]];
            if (a == null || b == null || !Values.same(a, b)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(List<Expr.Item> items, List<Boolean> fromLeft, Object[] l, Object[] r) {
        Object[] values = new Object[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = items.get(i).node.eval(fromLeft.get(i) ? l : r);
        }
        return values;
    }
}
