// Stands in for the manufacturing data module's cached look-up of orgs (bos_org).
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgQueryHelper {
    private OrgQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
    }
}
