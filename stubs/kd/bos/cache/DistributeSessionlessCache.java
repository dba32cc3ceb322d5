// Host platform stand-in: a shared cache region, in memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Map<String, Object>> typed = new HashMap<>();

    /** The value put under the key, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /** Puts a value under a key within a type (a map of its own). */
    public synchronized void put(String type, String key, Object value) {
        typed.computeIfAbsent(type, k -> new HashMap<>()).put(key, value);
    }
}
