package kd.mmc.pom.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.mmc.pom.common.utils.PomBigDecimaUtil;

/**
 * Import check of a component list's returns: on every stockentry row, the returned quantity plus the line-side
 * leftover must not exceed the issued quantity. Each failing row adds one line to the error text.
 */
public class MftStockReturnData {
    private final int rowCount;
    private final StringBuilder err = new StringBuilder();

    public MftStockReturnData(int rowCount, IDataModel model) {
        this.rowCount = rowCount;
    }

    /** Checks the first rowCount rows of the model; returns this. */
    public MftStockReturnData invoke(IDataModel model) {
        // Only indexes below rowCount are checked. Each call appends to the same text again.
        for (int i = 0; i < rowCount; i++) {
            BigDecimal issued = PomBigDecimaUtil.toBigDecimal(model.getValue("actissueqty", i));
            BigDecimal back = PomBigDecimaUtil.toBigDecimal(model.getValue("rejectedqty", i))
                    .add(PomBigDecimaUtil.toBigDecimal(model.getValue("feedingqty", i)));
            // Equal sums pass. Issued 10 with 6 returned and 4 left over passes; with 5 left over,
            // the sum of 11 fails.
            if (back.compareTo(issued) > 0) {
                // Row numbers in the message count from 1.
                err.append(String.format(ResManager.loadKDString("第%s行分录的“退回数量”与“线边仓余料”之和大于“实发数量”。",
                        "MftStockReturnData_0", "mmc-pom-business", new Object[0]), i + 1)).append('\n');
            }
        }
        return this;
    }

    /** The error text, empty when every row passed. */
    public StringBuilder getErr() {
        // The live builder, so a caller's changes show in later reads.
        return err;
    }
}
