// Host platform stand-in: values of new entry rows, column by column, for batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** Adds a column holding the given values for the first rows. */
    public void addField(String field, Object... values) {
        columns.put(field, new ArrayList<>(Arrays.asList(values)));
    }

    /** Adds a row: one value per column, in the order the columns were added. */
    public void addRow(Object... values) {
        int row = getCount();
        int i = 0;
        for (List<Object> column : columns.values()) {
            while (column.size() < row) {
                column.add(null);
            }
            column.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    /** The number of rows: the longest column. */
    public int getCount() {
        int n = 0;
        for (List<Object> column : columns.values()) {
            n = Math.max(n, column.size());
        }
        return n;
    }

    public Object get(String field, int row) {
        List<Object> column = columns.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }
}
