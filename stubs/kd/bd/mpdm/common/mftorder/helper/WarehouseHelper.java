// Stands in for the mpdm warehouse helper: reads the store's bd_warehouse objects.
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class WarehouseHelper {
    private WarehouseHelper() {
    }

    /** Ids of the org's warehouses (createorg) whose stock initialisation is finished (finishinit). */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        return QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter[]{new QFilter("createorg", "=", orgId).and("finishinit", "=", true)})
                .stream().map(o -> o.getLong("id")).toArray(Long[]::new);
    }
}
