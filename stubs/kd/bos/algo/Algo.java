// Host platform stand-in: entry of the algorithm service: contexts and the cache of data sets,
// which the runner seeds from a run's script and clears with reset().
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public final class Algo {
    private static final Map<String, CachedDataSet> CACHE = new HashMap<>();

    private Algo() {
    }

    public static AlgoContext newContext() {
        return () -> {
        };
    }

    /** The cached data set under that id; fails when there is none (gone or expired). */
    public static synchronized CachedDataSet getCacheDataSet(String id) {
        CachedDataSet ds = CACHE.get(id);
        if (ds == null) {
            throw new IllegalStateException("cached data set " + id + " does not exist or has expired");
        }
        return ds;
    }

    /** Keeps the rows of the data set (those not read yet) under that id. */
    public static synchronized void putCacheDataSet(String id, DataSet ds) {
        CACHE.put(id, new CachedDataSet(ds.getRowMeta(), MemDataSet.rowsOf(ds)));
    }

    public static synchronized void reset() {
        CACHE.clear();
    }
}
