/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process caches, keyed by region and type.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, Map<String, LocalMemoryCache>> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region, r -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new LocalMemoryCache(config));
    }

    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Drops the local caches of the region whose type ends with the suffix. */
    public void $clearLocalMemoryCaches(String region, String typeSuffix) {
        Map<String, LocalMemoryCache> caches = localCaches.get(region);
        if (caches != null) {
            caches.keySet().removeIf(type -> type.endsWith(typeSuffix));
        }
    }
}
