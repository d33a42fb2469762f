/* Stand-in of the host platform: hands out the cache regions and the temp file cache. */
package kd.bos.cache;

import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance keeps a single cache per region name, created on first request, and the HA
 * policy argument is ignored.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentHashMap<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache =
            new TempFileCache(Paths.get(System.getProperty("java.io.tmpdir"), "nocode-tempfiles"));

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
