// Host platform stand-in: the selected rows of a list, with their primary keys.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' primary keys, each once, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** The entry rows' primary keys, each once; null when a selected row has no entry key. */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() == null) {
                return null;
            }
            pks.add(row.getEntryPrimaryKeyValue());
        }
        return pks.toArray();
    }
}
