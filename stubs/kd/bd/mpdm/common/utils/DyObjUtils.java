// Stands in for the mpdm data-object helpers: ids of data objects or plain keys.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DyObjUtils {

    /** The id of a data object or of a key (number or digits); 0 for null or anything else. */
    public static Long getDyObjId(Object o) {
        Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk != null && pk.toString().matches("-?\\d+") ? Long.valueOf(pk.toString()) : 0L;
    }

    /** True for null or 0. */
    public static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}
