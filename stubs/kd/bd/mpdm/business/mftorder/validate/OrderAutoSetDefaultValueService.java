// Stands in for the manufacturing data module's order defaults: co-product lines from the BOM
// and the quality org of new orders.
package kd.bd.mpdm.business.mftorder.validate;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrderAutoSetDefaultValueService {
    private OrderAutoSetDefaultValueService() {
    }

    /**
     * Under each main-product line ("C") with a BOM, one line per row of the BOM's co-product
     * entry (copentry: copentrymaterial, copentrytype, copentryqty per unit of the main product).
     */
    public static void autoGenEntryByBom(DynamicObject[] orders, String entityName) {
        for (DynamicObject order : orders) {
            DynamicObjectCollection lines = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject main : new ArrayList<>(lines)) {
                DynamicObject bom = main.getDynamicObject("bomid");
                if (bom == null || !"C".equals(main.getString("producttype"))) {
                    continue;
                }
                bom = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom");
                if (bom == null) {
                    continue;
                }
                for (DynamicObject cop : bom.getDynamicObjectCollection("copentry")) {
                    DynamicObject line = lines.addNew();
                    line.set("pid", main.getPkValue());
                    line.set("producttype", cop.getString("copentrytype"));
                    line.set("material", cop.get("copentrymaterial"));
                    line.set("baseqty", main.getBigDecimal("baseqty").multiply(cop.getBigDecimal("copentryqty")));
                    line.set("qty", line.get("baseqty"));
                }
            }
        }
    }

    /** Lines without a quality org get the order's org. */
    public static void assignQualityOrg(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            for (DynamicObject line : order.getDynamicObjectCollection("treeentryentity")) {
                if (line.getDynamicObject("qualityorg") == null) {
                    line.set("qualityorg", order.get("org"));
                }
            }
        }
    }
}
