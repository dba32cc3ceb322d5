// Stands in for the mpdm process route query helper: records of pdm_route read from the store.
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsProcessRouteQueryHelper {
    /** The pdm_route record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_route");
    }
}
