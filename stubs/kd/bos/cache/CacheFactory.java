// Host platform stand-in: hands out the caches, kept per region in the run's state.
package kd.bos.cache;

import kd.bos.runner.Host;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache of the region; the same one until the run is reset. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return Host.cache("DistributeSessionlessCache/" + region, DistributeSessionlessCache::new);
    }
}
