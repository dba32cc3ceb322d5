// Stands in for the mpdm warehouse look-up: bd_warehouse records read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarehouseQueryHelper {

    /** The bd_warehouse record of the id, or null. */
    public static DynamicObject getDataCacheByID(long pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_warehouse");
    }
}
