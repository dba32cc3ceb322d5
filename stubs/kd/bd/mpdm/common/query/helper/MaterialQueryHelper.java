// Stands in for the mpdm material look-up: bd_material records read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {

    /** The bd_material record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_material");
    }
}
