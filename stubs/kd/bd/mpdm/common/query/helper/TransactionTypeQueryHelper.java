// Stands in for the mpdm production transaction type query helper: records of mpdm_transactproduct read from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {
    /** The mpdm_transactproduct record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_transactproduct");
    }
}
