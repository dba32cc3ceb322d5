// Stands in for the mpdm material-manufacturing look-up: bd_materialmftinfo records read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {

    /** The bd_materialmftinfo record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }
}
