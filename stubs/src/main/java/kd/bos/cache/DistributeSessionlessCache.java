/* Stand-in for the platform's distributed cache, written from this project's calls: one in-process store per region. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Map<String, Object>> types = new ConcurrentHashMap<>();

    public void put(String type, String key, Object value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        Map<String, Object> entries = types.get(type);
        return entries == null ? null : (T) entries.get(key);
    }

    /** Drops every entry of the type. */
    public void remove(String type) {
        types.remove(type);
    }
}
