// Host platform stand-in: JSON serialization (fastjson); whole numbers read back as Long.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return (T) longs(JSON.parseObject(json, type));
    }

    /** Ids are longs: whole numbers inside lists, sets and maps are made Long. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object o) {
        if (o instanceof Integer) {
            return Long.valueOf((Integer) o);
        }
        if (o instanceof Set || o instanceof List) {
            Collection<Object> items = new ArrayList<>((Collection<Object>) o);
            Collection<Object> c = (Collection<Object>) o;
            try {
                c.clear();
            } catch (UnsupportedOperationException e) {
                c = o instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            }
            for (Object item : items) {
                c.add(longs(item));
            }
            return c;
        }
        if (o instanceof Map) {
            Map<Object, Object> m = (Map<Object, Object>) o;
            for (Map.Entry<Object, Object> e : new LinkedHashMap<>(m).entrySet()) {
                m.put(e.getKey(), longs(e.getValue()));
            }
            return m;
        }
        return o;
    }
}
