// Stands in for the manufacturing data module's cached look-up of material production info (bd_materialmftinfo).
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MaterialMftQueryHelper {
    private MaterialMftQueryHelper() {
    }

    /** The bd_materialmftinfo record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }

    /** The stored objects of the ids, by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bd_materialmftinfo");
    }
}
