// Stands in for the mpdm unit and quantity helper: converts quantities by the store's unit conversions.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillUnitAndQtytHelper {
    /**
     * The quantity in the destination unit. Conversions are bd_measureunitconv records (materialid: the
     * material's own, or none for every material; measureunitid: from unit; desmuid: to unit; numerator,
     * denominator: 1 from unit = numerator/denominator to units), the material's own first; either direction
     * is used. Equal units, or units without a conversion, leave the quantity as it is; no destination unit
     * gives no quantity.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (desUnit == null) {
            return null;
        }
        if (qty == null || srcUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        Object materialId = material == null ? 0L : material.getPkValue();
        for (Object mat : new Object[]{materialId, 0L}) {
            for (boolean forward : new boolean[]{true, false}) {
                DynamicObject conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", new QFilter[]{
                    mat.equals(0L) ? QFilter.isNull("materialid") : new QFilter("materialid", "=", mat),
                    new QFilter("measureunitid", "=", (forward ? srcUnit : desUnit).getPkValue()),
                    new QFilter("desmuid", "=", (forward ? desUnit : srcUnit).getPkValue())});
                if (conv != null) {
                    BigDecimal num = conv.getBigDecimal("numerator");
                    BigDecimal den = conv.getBigDecimal("denominator");
                    return forward ? qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros()
                        : qty.multiply(den).divide(num, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
        }
        return qty;
    }
}
