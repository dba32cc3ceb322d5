// Stands in for the mpdm multi-select base data helper: reads the picked ids of a multi base data value.
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBaseDataUtils {
    /** The primary keys (fbasedataid) of the rows, in order; an empty or null collection gives none. */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                pks.add(row.getLong("fbasedataid_id"));
            }
        }
        return pks;
    }
}
