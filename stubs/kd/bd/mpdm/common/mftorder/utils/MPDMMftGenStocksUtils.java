// Stands in for the mpdm component-list calculations: stockentry quantities from the row's own fields, a supply org's owners, the source order's status.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.runner.Host;
import kd.bos.runner.Values;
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

    /**
     * Demand qty: the standard qty when loss is not considered; else with the scrap rate (%) taken
     * on the output (formula "A": std / (1 - rate)) or on the input ("B": std * (1 + rate)), plus
     * the fixed scrap; rounded half up to the unit's precision (no unit: 10 places).
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean considerLoss, BigDecimal standQty, BigDecimal scraprate,
            BigDecimal fixscrap, String wastagerateformula) {
        if (!considerLoss) {
            return standQty;
        }
        BigDecimal rate = scraprate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        BigDecimal qty = "A".equals(wastagerateformula) ? standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP)
                : standQty.multiply(BigDecimal.ONE.add(rate));
        return qty.add(fixscrap).setScale(unit == null ? 10 : unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** Reads bos_org.parent and fisaccounting: the accounting orgs above the org, nearest first. */
    public static List<Object> getOwners(Long orgId) {
        List<Object> owners = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        DynamicObject org = Host.store().load("bos_org", orgId);
        while (org != null && seen.add(org.getPkValue())) {
            org = Values.emptyPk(org.getRaw("parent")) ? null : Host.store().load("bos_org", org.getRaw("parent"));
            if (org != null && Values.toBoolean(org.getRaw("fisaccounting"))) {
                owners.add(org.getPkValue());
            }
        }
        return owners;
    }

    /** Shows the task status of the source order row (head orderid, orderentryid) in the head field orderstatus. */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        DynamicObject order = (DynamicObject) model.getValue("orderid");
        if (order == null) {
            return;
        }
        for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
            if (Values.same(row.getPkValue(), model.getValue("orderentryid"))) {
                model.beginInit();
                model.setValue("orderstatus", row.getString("taskstatus"));
                model.endInit();
            }
        }
    }

    /** The id of the entity's default bill type (bos_billtype with billformid = entity and isdefault); null if none. */
    public static Long getDefalutBillType(String entityNumber) {
        QFilter filter = new QFilter("billformid", "=", entityNumber).and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{filter});
        return type == null ? null : type.getLong("id");
    }
}
