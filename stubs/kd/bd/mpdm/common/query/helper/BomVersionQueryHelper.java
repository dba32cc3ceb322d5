// Stands in for the mpdm BOM version query helper: records of pdm_bomversion read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomVersionQueryHelper {
    /** The pdm_bomversion record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_bomversion");
    }
}
