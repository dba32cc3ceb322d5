// Stands in for the manufacturing data module's cached look-up of material plan info (mpdm_materialplan).
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class MaterialPlanQueryHelper {
    private MaterialPlanQueryHelper() {
    }

    /** The plan info of the material (masterid) that the org may use, or null. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", new QFilter[]{
            new QFilter("masterid", "=", material.getPkValue()),
            BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org == null ? 0L : org.getLong("id"))});
    }

    /** The plan info of the master material that the org may use, or null; selectProperties is not applied. */
    public static DynamicObject getDataCacheByMaterialID(long masterId, long orgId, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", new QFilter[]{
            new QFilter("masterid", "=", masterId), BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId)});
    }
}
