// Stands in for the manufacturing data module's order service: picks one process route.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderCommonService {
    /** The route whose version took effect last (routeversion.effectdate), or null for none. */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        DynamicObject latest = null;
        Date latestDate = null;
        for (DynamicObject route : routes.values()) {
            DynamicObject version = route.getDynamicObject("routeversion");
            Date d = version == null ? null : version.getDate("effectdate");
            if (latest == null || (d != null && (latestDate == null || d.after(latestDate)))) {
                latest = route;
                latestDate = d;
            }
        }
        return latest;
    }
}
