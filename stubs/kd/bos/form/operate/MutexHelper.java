// Host platform stand-in: data locks (entity, id, operation), held in memory for the run.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.runner.Host;

public final class MutexHelper {
    private MutexHelper() {
    }

    /** Takes the lock; false with a message in err when it is already held. Every lock is strict here. */
    public static boolean require(String entity, String id, String opKey, boolean strict, StringBuilder err) {
        Set<String> locks = locks();
        synchronized (locks) {
            if (locks.add(key(entity, id, opKey))) {
                Host.log("lock " + key(entity, id, opKey));
                return true;
            }
        }
        err.append(String.format("%s %s is locked by %s.", entity, id, opKey));
        return false;
    }

    /** Frees the lock that require took; false when it was not held. */
    public static boolean release(String entity, String opKey, String id) {
        Set<String> locks = locks();
        synchronized (locks) {
            boolean held = locks.remove(key(entity, id, opKey));
            if (held) {
                Host.log("unlock " + key(entity, id, opKey));
            }
            return held;
        }
    }

    private static Set<String> locks() {
        return Host.cache("mutex", HashSet::new);
    }

    private static String key(String entity, String id, String opKey) {
        return entity + "/" + id + "/" + opKey;
    }
}
