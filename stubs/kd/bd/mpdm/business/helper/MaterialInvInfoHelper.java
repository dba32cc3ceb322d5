// Stands in for the mpdm material inventory-info look-up: bd_materialinventoryinfo records read from the store.
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialInvInfoHelper {

    /** The inventory info of the master material (masterid) created by the org (createorg; no org: any), or null. */
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        if (org != null) {
            filter.and(new QFilter("createorg", "=", org.getPkValue()));
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", filter.toArray());
    }
}
