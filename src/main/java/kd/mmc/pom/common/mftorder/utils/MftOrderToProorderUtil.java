/*
 * Builds the conversion parameter that pushes a production order's component list into a pick,
 * return or supplement request. The selected order line ids come from the bill's tree grid or from
 * the list, their component lists are loaded, and every stock row that canPush accepts for the
 * button key becomes one selected row. targetOf maps the same key to the target entity.
 */
package kd.mmc.pom.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单下推领料、退料、补料申请的参数
 */
public final class MftOrderToProorderUtil {
    private MftOrderToProorderUtil() {
    }

    /**
     * The component-list rows of the selected order lines (from the list view, else the bill view)
     * that still have something to push for the button: pick while a quantity can be sent, return
     * while issued exceeds returned, supplement once something was issued.
     */
    public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String type) {
        List<Object> entryIds = new ArrayList<>();
        // The bill view wins when both are given; otherwise listView must be an IListView or the
        // cast fails.
        if (billView != null) {
            EntryGrid grid = billView.getControl("treeentryentity");
            for (int row : grid.getSelectRows()) {
                DynamicObject entry = billView.getModel().getEntryRowEntity("treeentryentity", row);
                // Grid indexes with no row entity are skipped.
                if (entry != null) {
                    entryIds.add(entry.getPkValue());
                }
            }
        } else {
            for (ListSelectedRow row : ((IListView) listView).getSelectedRows()) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock",
            "id,billno,stockentry.id,stockentry.cansendqty,stockentry.actissueqty,stockentry.rejectedqty",
            new QFilter[] {new QFilter("orderentryid", "in", entryIds)});
        for (DynamicObject stock : stocks) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                if (canPush(type, stockEntry)) {
                    // Each pushed row carries the component list id plus its own stockentry id, so
                    // only rows that passed canPush are converted, not whole lists.
                    ListSelectedRow row = new ListSelectedRow(stock.getPkValue());
                    row.setEntryPrimaryKeyValue(stockEntry.getPkValue());
                    row.setEntryEntityKey("stockentry");
                    row.setBillNo(stock.getString("billno"));
                    rows.add(row);
                }
            }
        }
        return new ConvertOpParameter("pom_mftstock", targetOf(type), null, rows);
    }

    private static boolean canPush(String type, DynamicObject stockEntry) {
        BigDecimal issued = stockEntry.getBigDecimal("actissueqty");
        // Any key other than pushpick or pushreturn counts as a supplement, here and in targetOf,
        // so both switches must stay in step; a null key throws NullPointerException. For return,
        // issued 10 and rejected 10 leaves 0 and is skipped, while rejected 4 leaves 6 and is
        // pushed.
        switch (type) {
            case "pushpick":
                return stockEntry.getBigDecimal("cansendqty").signum() > 0;
            case "pushreturn":
                return issued.subtract(stockEntry.getBigDecimal("rejectedqty")).signum() > 0;
            default:
                return issued.signum() > 0;
        }
    }

    private static String targetOf(String type) {
        switch (type) {
            case "pushpick":
                return "im_mdc_mftproorder";
            case "pushreturn":
                return "im_mdc_mftreturnorder";
            default:
                return "im_mdc_mftfeedorder";
        }
    }
}
