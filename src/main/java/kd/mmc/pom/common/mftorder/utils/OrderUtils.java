package kd.mmc.pom.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产工单树形分录工具
 */
public final class OrderUtils {
    /** Product type of a main product; joint and by-product rows hang under the main row above them. */
    private static final String MAIN = "C";

    private OrderUtils() {
    }

    /** Sets each tree row's parent id in memory: main products are roots, other rows take the last main row above. */
    public static void updatePID(DynamicObject bill) {
        // Rows above the first main row keep parent 0.
        long mainId = 0L;
        for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
            // Relies on row order: C, X, Y, C, Z puts X and Y under the first main row and Z under
            // the second.
            if (MAIN.equals(row.getString("producttype"))) {
                // Uses the row's current id, so main rows must already carry their ids for the
                // other rows to point at them.
                mainId = row.getLong("id");
                row.set("pid", 0L);
            } else {
                row.set("pid", mainId);
            }
        }
    }
}
