// Stands in for the mpdm unit precision helper: quantities rounded to their unit's precision.
package kd.bd.mpdm.common.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class UnitPrecisionUtils {

    /** Rounds each quantity field the row has, half up, to the precision of the unit in unitProp; a row without unit is left as it is. */
    public static void caleQtyPrecision(DynamicObject row, String unitProp, String[] qtyKeys) {
        DynamicObject unit = row.getDynamicObject(unitProp);
        if (unit == null) {
            return;
        }
        for (String key : qtyKeys) {
            if (row.containsProperty(key)) {
                row.set(key, row.getBigDecimal(key).setScale(unit.getInt("precision"), RoundingMode.HALF_UP));
            }
        }
    }
}
