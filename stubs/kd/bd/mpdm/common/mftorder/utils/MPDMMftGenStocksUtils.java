// Stands in for the mpdm component-list calculations: quantities of stockentry rows worked out from the row's own fields.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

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
        return v.divide(denominator, unit == null ? 10 : unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /**
     * After a change of the row's ratio, scrap or loss formula (fieldKey, value: already on the row): standqty from the
     * header qty and useratio (in %); demandqty = standqty with loss: formula "A" (standqty + fixscrap) / (1 - scraprate%),
     * "B" standqty * (1 + scraprate%) + fixscrap, none: standqty; the limits (control "B": from the limit %, else
     * demand), cansendqty and unissueqty; header mirrors standqtyfield and demandqtyfield when the row is the selected one.
     */
    public static void change4qtyRes(String fieldKey, BigDecimal value, IDataModel model, int changeRow, int selectRow,
            IFormView view) {
        DynamicObject row = model.getEntryRowEntity("stockentry", changeRow);
        DynamicObject unit = row.getDynamicObject("materialunitid");
        BigDecimal stand = calculateStandQty(unit, row.getString("qtytype"),
            row.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP), model.getDataEntity().getBigDecimal("qty"),
            row.getBigDecimal("qtynumerator"), row.getBigDecimal("qtydenominator"));
        BigDecimal rate = row.getBigDecimal("scraprate").divide(HUNDRED, 6, RoundingMode.HALF_UP);
        BigDecimal fix = row.getBigDecimal("fixscrap");
        String formula = row.getString("wastagerateformula");
        BigDecimal demand = stand;
        if ("A".equals(formula) && rate.compareTo(BigDecimal.ONE) < 0) {
            demand = stand.add(fix).divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP);
        } else if ("B".equals(formula)) {
            demand = stand.multiply(BigDecimal.ONE.add(rate)).add(fix);
        }
        demand = demand.setScale(unit == null ? 10 : unit.getInt("precision"), RoundingMode.HALF_UP);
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
            .divide(line.getBigDecimal("treeentryentity.qty"), unit == null ? 10 : unit.getInt("precision"), RoundingMode.HALF_UP);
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

    /** The owners of a supply org: the orgs above it holding the accounting view "10", nearest first. */
    public static List<Object> getOwners(Long orgId) {
        return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("10", orgId, "10"));
    }
}
