// Host platform stand-in: queries the in-memory store; rows are flat objects keyed by the
// select's names, one per entry row when entry fields are selected or filtered.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return kd.bos.runner.Host.store().exists(entity, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is not read here, whereas the platform uses it to name the data set;
     * the rows are also gathered into memory at once.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = Query.columns(select);
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : Query.query(entity, select, filters, orderBy, top)) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                r[i] = o.get(names[i]);
            }
            rows.add(r);
        }
        return new MemDataSet(names, rows);
    }
}
