// Stands in for the manufacturing data module's cached look-up of transaction types (mpdm_transactproduct).
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class TransactionTypeQueryHelper {
    private TransactionTypeQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
    }

    /** The stored transaction types of the ids, by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "mpdm_transactproduct");
    }
}
