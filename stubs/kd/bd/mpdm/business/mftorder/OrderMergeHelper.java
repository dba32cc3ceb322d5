// Stands in for the manufacturing data module's order helper: the error text of an operation.
package kd.bd.mpdm.business.mftorder;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class OrderMergeHelper {
    private OrderMergeHelper() {
    }

    /** The result's message and its error and validation messages, one a line. */
    public static String getOperationResultErrorInfos(OperationResult result) {
        StringJoiner text = new StringJoiner("\n");
        if (result.getMessage() != null) {
            text.add(result.getMessage());
        }
        for (OperateErrorInfo e : result.getAllErrorOrValidateInfo()) {
            text.add(e.getMessage());
        }
        return text.toString();
    }
}
