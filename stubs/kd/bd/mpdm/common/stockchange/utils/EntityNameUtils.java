// Stands in for the mpdm entity names of component lists, their change bills and their orders.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Collection;
import java.util.Map;

public class EntityNameUtils {
    private static final Map<String, String> STOCK_ORDER = Map.of("pom_mftstock", "pom_mftorder", "om_mftstock", "om_mftorder",
        "pom_xmftstock", "pom_mftorder");
    private static final Map<String, String> CHANGE_ORDER = Map.of("pom_mftstockchange", "pom_mftorder",
        "om_mftstockchange", "om_mftorder");

    /** The component-list change bills, whose rows each name their order line. */
    public static Collection<String> getAllStockChangeName() {
        return CHANGE_ORDER.keySet();
    }

    /** The order entity of a component list (kind 1) or of a change bill (kind 3); null otherwise. */
    public static String getEntityName(int kind, int unused, String entityName) {
        return kind == 1 ? STOCK_ORDER.get(entityName) : kind == 3 ? CHANGE_ORDER.get(entityName) : null;
    }
}
