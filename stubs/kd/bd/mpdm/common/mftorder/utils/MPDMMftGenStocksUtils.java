// Stands in for the manufacturing data module's component-list utilities: the default bill type,
// and standard and demand quantities of components.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MPDMMftGenStocksUtils {
    private MPDMMftGenStocksUtils() {
    }

    /** The id of the entity's default bill type (bd_billtype billformid, isdefault); 0 for none. */
    public static Long getDefalutBillType(String entity) {
        DynamicObject t = BusinessDataServiceHelper.loadSingle("bd_billtype", "id",
                new QFilter[]{new QFilter("billformid", "=", entity), new QFilter("isdefault", "=", true)});
        return t == null ? 0L : t.getLong("id");
    }

    /**
     * Standard quantity: numerator / denominator x use ratio (a fraction), times the parent
     * quantity for a variable quantity (qtytype "A"), alone for a fixed one ("B").
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtytype, BigDecimal useratio, BigDecimal parentQty,
            BigDecimal numerator, BigDecimal denominator) {
        if (denominator == null || denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = numerator.multiply(useratio).divide(denominator, 10, RoundingMode.HALF_UP);
        return round(unit, "B".equals(qtytype) ? qty : qty.multiply(parentQty));
    }

    /**
     * Demand quantity: the standard quantity when loss is not considered; else with the scrap
     * rate (%) taken on the output (formula "A": std / (1 - rate)) or on the input ("B": std x
     * (1 + rate)), plus the fixed scrap.
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean considerLoss, BigDecimal standQty, BigDecimal scraprate,
            BigDecimal fixscrap, String wastagerateformula) {
        if (!considerLoss) {
            return standQty;
        }
        BigDecimal rate = scraprate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        BigDecimal qty = "A".equals(wastagerateformula) ? standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP)
                : standQty.multiply(BigDecimal.ONE.add(rate));
        return round(unit, qty.add(fixscrap));
    }

    private static BigDecimal round(DynamicObject unit, BigDecimal qty) {
        return unit != null && unit.containsProperty("precision") ? qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP)
                : qty.stripTrailingZeros();
    }
}
