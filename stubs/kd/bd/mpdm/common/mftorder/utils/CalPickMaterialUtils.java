// Stands in for the manufacturing data module's kit calculation: complete kits per order entry
// from the component lists (pom_mftstock) and the stock on hand (im_inv_realbalance).
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CalPickMaterialUtils {
    private CalPickMaterialUtils() {
    }

    /**
     * Kits per order entry, keyed billno@entry id: for each component, stock on hand (qty of
     * im_inv_realbalance by material) divided by the demand per unit of the order entry, the
     * smallest, rounded down. With occupy, each entry's kits (at most its qty) take their stock
     * from the next ones.
     */
    public static Map<String, BigDecimal> calPickPairs(List<DynamicObject> orders, boolean occupy) {
        List<Object> entryIds = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                entryIds.add(entry.getPkValue());
            }
        }
        Map<Long, DynamicObject> stocks = new HashMap<>();
        for (DynamicObject stock : BusinessDataServiceHelper.load("pom_mftstock", "orderentryid,stockentry.materielmasterid,stockentry.demandqty",
                new QFilter[]{new QFilter("orderentryid", "in", entryIds)})) {
            stocks.put(stock.getLong("orderentryid"), stock);
        }
        Map<Long, BigDecimal> onHand = new HashMap<>();
        for (DynamicObject inv : BusinessDataServiceHelper.load("im_inv_realbalance", "material,qty", null)) {
            onHand.merge(inv.getLong("material"), inv.getBigDecimal("qty"), BigDecimal::add);
        }
        Map<String, BigDecimal> kits = new HashMap<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject stock = stocks.get(entry.getLong("id"));
                BigDecimal qty = entry.getBigDecimal("qty");
                if (stock == null || qty.signum() <= 0) {
                    continue;
                }
                BigDecimal min = null;
                Map<Long, BigDecimal> perKit = new HashMap<>();
                for (DynamicObject c : stock.getDynamicObjectCollection("stockentry")) {
                    BigDecimal per = c.getBigDecimal("demandqty").divide(qty, 10, RoundingMode.HALF_UP);
                    if (per.signum() <= 0) {
                        continue;
                    }
                    long material = c.getLong("materielmasterid");
                    perKit.merge(material, per, BigDecimal::add);
                }
                for (Map.Entry<Long, BigDecimal> c : perKit.entrySet()) {
                    BigDecimal k = onHand.getOrDefault(c.getKey(), BigDecimal.ZERO).max(BigDecimal.ZERO)
                            .divide(c.getValue(), 0, RoundingMode.DOWN);
                    min = min == null ? k : min.min(k);
                }
                if (min == null) {
                    continue;
                }
                if (occupy) {
                    BigDecimal taken = min.min(qty);
                    for (Map.Entry<Long, BigDecimal> c : perKit.entrySet()) {
                        onHand.merge(c.getKey(), c.getValue().multiply(taken).negate(), BigDecimal::add);
                    }
                }
                kits.put(order.getString("billno") + "@" + entry.getPkValue(), min);
            }
        }
        return kits;
    }
}
