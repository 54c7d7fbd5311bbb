/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-process cache of one region and type, with the timeout and size of its config.
 */
public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized boolean contains(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && config.getTimeout() > 0 && System.currentTimeMillis() > (long) entry[1]) {
            entries.remove(key);
            return false;
        }
        return entry != null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return contains(key) ? (T) entries.get(key)[0] : null;
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        entries.put(key, new Object[] {value, System.currentTimeMillis() + config.getTimeout() * 1000L});
        if (config.getMaxItemSize() > 0 && entries.size() > config.getMaxItemSize()) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
