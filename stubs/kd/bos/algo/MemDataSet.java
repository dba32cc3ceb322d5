// Host platform stand-in: a data set whose rows are held in memory. The other host parts make
// their data sets with new MemDataSet(fieldNames, rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.runner.Values;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames), rows);
    }

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    /** The rows of a data set not read yet; a data set of this class is not moved. */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            MemDataSet m = (MemDataSet) ds;
            return m.rows.subList(m.cursor, m.rows.size());
        }
        List<Object[]> list = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = r.get(i);
            }
            list.add(values);
        }
        return list;
    }

    private List<Object[]> remaining() {
        return rowsOf(this);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        // nothing is held but memory
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, remaining());
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Node cond = Expr.compile(expression, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (Values.toBoolean(cond.eval(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String fields) {
        return select(Expr.selectItems(fields, meta));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.selectItems(f, meta));
        }
        return select(items);
    }

    private DataSet select(List<Expr.Item> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = items.get(i).node.eval(r);
            }
            out.add(values);
        }
        return new MemDataSet(names, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr.Node n = Expr.compile(expression, meta);
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
        names[names.length - 1] = alias;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] values = Arrays.copyOf(r, names.length);
            values[names.length - 1] = n.eval(r);
            out.add(values);
        }
        return new MemDataSet(names, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            Expr.Item item = Expr.orderItem(f, meta);
            Comparator<Object[]> c = (a, b) -> Values.compare(item.node.eval(a), item.node.eval(b));
            cmp = cmp.thenComparing(item.desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(cmp);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(remaining());
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of data sets with different field counts");
            }
            out.addAll(rowsOf(o));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, remaining(), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }
}
