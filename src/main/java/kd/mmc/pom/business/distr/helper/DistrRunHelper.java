package kd.mmc.pom.business.distr.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Saved settings of automatic distribution-plan runs (pom_distrrunset), found by their trigger key.
 */
public final class DistrRunHelper {
    private DistrRunHelper() {
    }

    /**
     * The org and scheme saved under the trigger key, keyed by the run form's field names; null
     * when nothing is saved under it.
     */
    public static Map<String, Object> loadRunSet(String autoTrigger) {
        // A null trigger key returns null without querying.
        DynamicObject runSet = autoTrigger == null ? null : QueryServiceHelper.queryOne("pom_distrrunset",
                "scheduling_org,scheduling_scheme", new QFilter[]{new QFilter("number", "=", autoTrigger)});
        if (runSet == null) {
            return null;
        }
        // Sized for the two entries it ever holds.
        Map<String, Object> map = new HashMap<>(2);
        map.put("scheduling_org", runSet.get("scheduling_org"));
        map.put("scheduling_scheme", runSet.get("scheduling_scheme"));
        return map;
    }
}
