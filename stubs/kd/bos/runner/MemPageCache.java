// Host platform stand-in: a page cache in memory.
package kd.bos.runner;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class MemPageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}
