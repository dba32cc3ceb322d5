// Stands in for the mpdm manufacture version query helper: records of mpdm_manuversion read from the store.
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsManuVersionQueryHelper {
    /** The mpdm_manuversion record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_manuversion");
    }
}
