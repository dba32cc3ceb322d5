// Stands in for the mpdm module's trace helper: the show parameter of a traced bill.
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public final class ManuFactureTraceUtils {
    private ManuFactureTraceUtils() {
    }

    /** Opens the bill of that form on its primary key, for viewing, in a new main tab. */
    public static BillShowParameter createBillShowParam(String formId, Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
