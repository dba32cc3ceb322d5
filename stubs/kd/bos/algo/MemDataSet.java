// Host platform stand-in: a data set whose rows are held in memory. The other host parts make
// their data sets with new MemDataSet(fieldNames, rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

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
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, remaining(), fields == null ? new String[0] : fields);
    }
}
