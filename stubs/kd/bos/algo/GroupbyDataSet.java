// Host platform stand-in: a group-by under construction; finish() gives one row per group (in
// the order the groups first appear) with the group fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] fields;

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        this.fields = fields;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] key = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                key[i] = r[meta.getFieldIndex(fields[i])];
            }
            groups.putIfAbsent(Arrays.asList(key), key);
        }
        return new MemDataSet(fields, new ArrayList<>(groups.values()));
    }
}
