// Stands in for the mpdm material-plan look-up: bd_materialplaninfo records read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialPlanQueryHelper {

    /** The plan info of the master material created by the org (masterid, createorg), or null; selectProperties is not applied. */
    public static DynamicObject getDataCacheByMaterialID(long masterId, long orgId, String selectProperties) {
        QFilter filter = new QFilter("masterid", "=", masterId).and(new QFilter("createorg", "=", orgId));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialplaninfo", filter.toArray());
    }
}
