// Stands in for the mpdm stock-change bill template plug-in: the base of component change bills
// (head org, entry stockentry).
package kd.bd.mpdm.formplugin.stockchange;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;

public class StockChangeTplEdit extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("stockentry");
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    /** A new bill takes the current org, when there is one. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            this.getModel().setValue("org", orgId);
        }
    }

    /** The first selected row of stockentry, or -1. */
    public int getSelectEntryRowIndex() {
        EntryGrid grid = this.getView().getControl("stockentry");
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        return rows.length > 0 ? rows[0] : -1;
    }
}
