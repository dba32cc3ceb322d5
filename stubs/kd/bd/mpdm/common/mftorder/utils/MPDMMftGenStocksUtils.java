// Stands in for the mpdm component-list calculations: quantities of stockentry rows worked out from the row's own fields.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMMftGenStocksUtils {

    /**
     * Standard qty of a component: qty * numerator / denominator * useratio for type "A" (varies with the
     * quantity), numerator / denominator * useratio otherwise (fixed); useratio null counts as 1, denominator 0
     * gives 0; rounded half up to the unit's precision (no unit: 10 places).
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtytype, BigDecimal useratio, BigDecimal qty,
            BigDecimal numerator, BigDecimal denominator) {
        if (denominator == null || denominator.signum() == 0 || numerator == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal v = numerator.multiply(useratio == null ? BigDecimal.ONE : useratio);
        if ("A".equals(qtytype)) {
            v = v.multiply(qty == null ? BigDecimal.ZERO : qty);
        }
        return v.divide(denominator, unit == null ? 10 : unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** The id of the entity's default bill type (bos_billtype with billformid = entity and isdefault); null if none. */
    public static Long getDefalutBillType(String entityNumber) {
        QFilter filter = new QFilter("billformid", "=", entityNumber).and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{filter});
        return type == null ? null : type.getLong("id");
    }
}
