// Host platform stand-in: shows what a push made: the target bill, several of them, or its report.
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.form.IFormView;
import kd.bos.runner.Host;

public class Push {
    /**
     * Only logs the ids; the platform opens the pushed bill, but here view and inCurrentForm are
     * ignored.
     */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        Host.log("show " + args.getTargetEntityNumber() + " pushed " + ids(result));
    }

    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        Host.log("show " + args.getTargetEntityNumber() + " list pushed " + ids(result));
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        List<String> parts = new ArrayList<>();
        for (SourceBillReport r : result.getBillReports()) {
            parts.add(r.getBillNo() + (r.isSuccess() ? " ok" : " failed: " + r.getFailMessage()));
        }
        Host.log("push report " + args.getTargetEntityNumber() + ": " + (result.isSuccess() ? "success" : "failed")
                + " " + parts);
    }

    private static List<Object> ids(ConvertOperationResult result) {
        List<Object> ids = new ArrayList<>(result.getTargetBillIds());
        if (ids.isEmpty()) {
            for (DynamicObject t : result.getTargetDataObjects()) {
                ids.add(t.getPkValue());
            }
        }
        return ids;
    }
}
