// Host platform stand-in: code rules; each entity numbers its bills with a running counter
// (1, 2, 3, ...) kept in the run's state.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The entity's next number; the bill and org are not read. */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        Map<String, Long> counters = Host.cache("coderule", HashMap::new);
        synchronized (counters) {
            long next = counters.getOrDefault(entity, 0L) + 1;
            counters.put(entity, next);
            return String.valueOf(next);
        }
    }

    /** The entity's next number, taken as getNumber does, so that each bill gets its own. */
    public static String readNumber(String entity, DynamicObject bill, String orgId) {
        // Unlike the platform, whose readNumber only previews the number.
        return getNumber(entity, bill, orgId);
    }
}
