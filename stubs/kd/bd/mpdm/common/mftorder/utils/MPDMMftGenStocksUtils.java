// Stands in for the mpdm component-list calculations: stockentry quantities from the row's own fields, a supply org's owners, the source order's status.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Values;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMMftGenStocksUtils {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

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
        return v.divide(denominator, scale(unit), RoundingMode.HALF_UP);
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
        BigDecimal rate = scraprate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal qty = "A".equals(wastagerateformula) ? standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP)
                : standQty.multiply(BigDecimal.ONE.add(rate));
        return qty.add(fixscrap).setScale(scale(unit), RoundingMode.HALF_UP);
    }

    /** The unit's precision; 10 places without a unit. */
    private static int scale(DynamicObject unit) {
        return unit == null ? 10 : unit.getInt("precision");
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

    /**
     * After a change of the row's ratio, scrap or loss formula (fieldKey, value: already on the row): standqty from the
     * header qty and useratio (in %); demandqty by calculateDemadQty, loss considered when the row has a formula; the limits (control "B": from the limit %, else
     * demand), cansendqty and unissueqty; header mirrors standqtyfield and demandqtyfield when the row is the selected one.
     */
    public static void change4qtyRes(String fieldKey, BigDecimal value, IDataModel model, int changeRow, int selectRow,
            IFormView view) {
        DynamicObject row = model.getEntryRowEntity("stockentry", changeRow);
        DynamicObject unit = row.getDynamicObject("materialunitid");
        BigDecimal stand = calculateStandQty(unit, row.getString("qtytype"),
            row.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP), model.getDataEntity().getBigDecimal("qty"),
            row.getBigDecimal("qtynumerator"), row.getBigDecimal("qtydenominator"));
        String formula = row.getString("wastagerateformula");
        BigDecimal demand = calculateDemadQty(unit, formula != null && !formula.isEmpty(), stand, row.getBigDecimal("scraprate"),
            row.getBigDecimal("fixscrap"), formula);
        boolean head = changeRow == selectRow;
        model.setValue("standqty", stand, changeRow);
        model.setValue("demandqty", demand, changeRow);
        if ("B".equals(row.getString("overissuecontrl"))) {
            calHighQty(changeRow, model, view, head);
            calLowQty(changeRow, model, view, head);
        } else {
            model.setValue("extraratioqty", demand, changeRow);
            model.setValue("lackraitioqty", demand, changeRow);
        }
        aculCanSendQty(changeRow, model, head);
        model.setValue("unissueqty", aculUnSendQty(row), changeRow);
        if (head) {
            model.setValue("standqtyfield", stand);
            model.setValue("demandqtyfield", demand);
        }
    }

    /** Sets the row's backflush mode; backflushtime is editable on the row only for mode "B", and cleared otherwise when clear is true. */
    public static void setbackflush(Object isbackflush, int row, IDataModel model, IFormView view, boolean clear) {
        model.setValue("isbackflush", isbackflush, row);
        boolean backflush = "B".equals(isbackflush == null ? null : isbackflush.toString());
        view.setEnable(backflush, row, "backflushtime");
        if (!backflush && clear) {
            model.setValue("backflushtime", null, row);
        }
    }

    /** extraratioqty = demandqty * (1 + issinhighlimit% to 4 places), also on the header's extraratioqtyfield when head. */
    public static void calHighQty(int row, IDataModel model, IFormView view, boolean head) {
        limit(row, model, head, "issinhighlimit", "extraratioqty", BigDecimal.ONE);
    }

    /** lackraitioqty = demandqty * (1 - issinlowlimit% to 4 places), also on the header's lackraitioqtyfield when head. */
    public static void calLowQty(int row, IDataModel model, IFormView view, boolean head) {
        limit(row, model, head, "issinlowlimit", "lackraitioqty", BigDecimal.ONE.negate());
    }

    private static void limit(int row, IDataModel model, boolean head, String percentKey, String qtyKey, BigDecimal sign) {
        DynamicObject r = model.getEntryRowEntity("stockentry", row);
        BigDecimal percent = r.getBigDecimal(percentKey).divide(HUNDRED, 4, RoundingMode.HALF_UP);
        BigDecimal qty = r.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(percent.multiply(sign)));
        model.setValue(qtyKey, qty, row);
        if (head) {
            model.setValue(qtyKey + "field", qty);
        }
    }

    /** Sets the row's cansendqty (see the one-row form), and the header's cansendqtyfield when head. */
    public static void aculCanSendQty(int row, IDataModel model, boolean head) {
        BigDecimal qty = aculCanSendQty(model.getEntryRowEntity("stockentry", row));
        model.setValue("cansendqty", qty, row);
        if (head) {
            model.setValue("cansendqtyfield", qty);
        }
    }

    /** Unissued qty: demandqty - actissueqty + rejectedqty - feedingqty. */
    public static BigDecimal aculUnSendQty(DynamicObject row) {
        return row.getBigDecimal("demandqty").subtract(issued(row));
    }

    /** Can-send qty: extraratioqty (the over-issue limit) - actissueqty + rejectedqty - feedingqty. */
    public static BigDecimal aculCanSendQty(DynamicObject row) {
        return row.getBigDecimal("extraratioqty").subtract(issued(row));
    }

    private static BigDecimal issued(DynamicObject row) {
        return row.getBigDecimal("actissueqty").subtract(row.getBigDecimal("rejectedqty")).add(row.getBigDecimal("feedingqty"));
    }

    /**
     * Used qty: the order line's (treeentryentity of orderEntity) stock-in qty stockqty times the row's demandqty (standqty
     * when the transaction type does not consider loss) per order qty; 0 without the line or its qty.
     */
    public static BigDecimal aculUseQty(DynamicObject row, Object orderEntryPk, DynamicObject transactiontype, String orderEntity) {
        DynamicObject line = orderEntity == null ? null : QueryServiceHelper.queryOne(orderEntity,
            "treeentryentity.qty,treeentryentity.stockqty", new QFilter("treeentryentity.id", "=", orderEntryPk).toArray());
        if (line == null || line.getBigDecimal("treeentryentity.qty").signum() == 0) {
            return BigDecimal.ZERO;
        }
        boolean loss = transactiontype != null && transactiontype.getBoolean("isconsiderloss");
        DynamicObject unit = row.getDynamicObject("materialunitid");
        return line.getBigDecimal("treeentryentity.stockqty").multiply(row.getBigDecimal(loss ? "demandqty" : "standqty"))
            .divide(line.getBigDecimal("treeentryentity.qty"), scale(unit), RoundingMode.HALF_UP);
    }

    /** Work in process: actissueqty - rejectedqty - useqty. */
    public static BigDecimal aculWIPQty(DynamicObject row) {
        return row.getBigDecimal("actissueqty").subtract(row.getBigDecimal("rejectedqty")).subtract(row.getBigDecimal("useqty"));
    }

    /** The row's issue mode: the material's own code, "" when it has none. */
    public static String getIssuemode(Object materialIssueMode) {
        return materialIssueMode == null ? "" : materialIssueMode.toString();
    }

    /** A row without warehouse gets the warehouse of its material's inventory info at the org (when there is one). */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        if (model.getValue("warehouseid", row) != null) {
            return;
        }
        DynamicObject inv = MaterialInvInfoHelper.getMaterialInvInfo(org, (DynamicObject) model.getValue("materielmasterid", row));
        if (inv != null && inv.get("warehouse") != null) {
            model.setValue("warehouseid", inv.get("warehouse"), row);
        }
    }
}
