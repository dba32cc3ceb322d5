// Stands in for the manufacturing data module's unit helper: quantities converted between units
// by bd_measureunitconv (material or none, srcunit, desunit, numerator, denominator: numerator
// destination units per denominator source units), rounded to the destination unit's precision.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BillUnitAndQtytHelper {
    private BillUnitAndQtytHelper() {
    }

    /** The quantity in the destination unit; null without one; unchanged for the same unit or without a conversion. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject destUnit) {
        if (destUnit == null || srcQty == null) {
            return null;
        }
        if (srcUnit == null || srcUnit.getLong("id") == destUnit.getLong("id")) {
            return srcQty;
        }
        BigDecimal qty = srcQty;
        for (DynamicObject c : BusinessDataServiceHelper.load("bd_measureunitconv", "material,srcunit,desunit,numerator,denominator", null)) {
            if (c.getLong("material") != 0L && (material == null || c.getLong("material") != material.getLong("id"))) {
                continue;
            }
            long from = c.getLong("srcunit");
            long to = c.getLong("desunit");
            if (from == srcUnit.getLong("id") && to == destUnit.getLong("id")) {
                qty = srcQty.multiply(c.getBigDecimal("numerator")).divide(c.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
            } else if (to == srcUnit.getLong("id") && from == destUnit.getLong("id")) {
                qty = srcQty.multiply(c.getBigDecimal("denominator")).divide(c.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
            } else {
                continue;
            }
            break;
        }
        return destUnit.containsProperty("precision") ? qty.setScale(destUnit.getInt("precision"), RoundingMode.HALF_UP) : qty;
    }
}
