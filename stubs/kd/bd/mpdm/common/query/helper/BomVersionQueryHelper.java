// Stands in for the manufacturing data module's cached look-up of BOM versions (pdm_bomversion).
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BomVersionQueryHelper {
    private BomVersionQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_bomversion");
    }
}
