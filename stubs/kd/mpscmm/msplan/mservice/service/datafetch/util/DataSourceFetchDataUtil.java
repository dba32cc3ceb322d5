// Stand-in for the supply-planning data fetch: runs a registered supply data source over the store.
// A source (msplan_resourceregister) names an entity, its entry and conditions (conditionentry:
// fieldkey, compare, value); the rows are the ids of the entry rows that meet them.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class DataSourceFetchDataUtil {
    private DataSourceFetchDataUtil() {
    }

    /** Rows with the column "entryentity.billentryid"; the extra filter (may be null) narrows them further. */
    public static DataSet getDataSetByModel(Long dataSourceId, QFilter extra) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(dataSourceId, "msplan_resourceregister");
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject c : source.getDynamicObjectCollection("conditionentry")) {
            filters.add(new QFilter(c.getString("fieldkey"), c.getString("compare"), c.get("value")));
        }
        if (extra != null) {
            filters.add(extra);
        }
        String entryId = source.getString("entrykey") + ".id";
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(source.getString("entitynumber"), entryId,
                filters.toArray(new QFilter[0]))) {
            rows.add(new Object[]{row.getLong(entryId)});
        }
        return new MemDataSet(new String[]{"entryentity.billentryid"}, rows);
    }
}
