package kd.mmc.pom.common.resready.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Readiness status rules: each org gives its status codes a level; the higher level is the worse.
 */
public class ResReadyBussinessUtil {

    /** The level of each status code of the org (readiness statuses of that org). */
    public static Map<String, Integer> getLeveMap(long orgId) {
        Map<String, Integer> levels = new HashMap<>(8);
        QFilter filter = new QFilter("org.id", "=", orgId);
        // When a code is listed twice for the org, the last level read wins.
        for (DynamicObject status : QueryServiceHelper.query("pom_resreadystatus", "number,level", new QFilter[]{filter})) {
            levels.put(status.getString("number"), status.getInt("level"));
        }
        return levels;
    }

    /**
     * The worse of two statuses. An empty one gives way to the other; on equal levels, and for codes
     * without a level (taken as 0), the previous status stays.
     */
    public static String getLevelToStatus(String preStatus, String newStatus, Map<String, Integer> levelMap) {
        if (StringUtils.isEmpty(preStatus)) {
            return newStatus;
        }
        if (StringUtils.isEmpty(newStatus)) {
            return preStatus;
        }
        // With levels {A: 1, B: 3}, (A, B) and (B, A) both give B. (A, X) gives A, because X
        // counts as 0 and does not beat 1. Two empty statuses give the empty newStatus.
        return levelMap.getOrDefault(newStatus, 0) > levelMap.getOrDefault(preStatus, 0) ? newStatus : preStatus;
    }
}
