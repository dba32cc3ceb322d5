// Host platform stand-in: a data set kept in the algorithm cache, read by position.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to length rows from position start. */
    public List<Row> getList(int start, int length) {
        List<Row> list = new ArrayList<>();
        for (int i = start; i < Math.min(rows.size(), start + length); i++) {
            list.add(new MemRow(meta, rows.get(i)));
        }
        return list;
    }
}
