// Host platform stand-in: the state of one run (store, journal, user and org, id sequence,
// caches, permissions, entity types). The runner resets it at the start of every run.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public final class Host {
    private static Store store = new Store();
    private static List<String> journal = new ArrayList<>();
    private static AtomicLong sequence = new AtomicLong(100000L);
    private static Map<String, MainEntityType> types = new HashMap<>();
    private static Map<String, JSONObject> scriptTypes = new HashMap<>();
    private static Map<String, Object> caches = new HashMap<>();
    private static Set<String> revoked = new HashSet<>();
    private static long userId = 1L;
    private static long orgId = 100L;

    private Host() {
    }

    public static synchronized void reset() {
        store = new Store();
        journal = new ArrayList<>();
        sequence = new AtomicLong(100000L);
        types = new HashMap<>();
        scriptTypes = new HashMap<>();
        caches = new HashMap<>();
        revoked = new HashSet<>();
        userId = 1L;
        orgId = 100L;
    }

    public static Store store() {
        return store;
    }

    public static synchronized void log(String line) {
        journal.add(line);
    }

    public static synchronized List<String> journal() {
        return new ArrayList<>(journal);
    }

    public static long nextId() {
        return sequence.incrementAndGet();
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }

    public static void setUser(long user, long org) {
        userId = user;
        orgId = org;
    }

    /** Caches by region; each region is a map of its own. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T cache(String region, java.util.function.Supplier<T> create) {
        return (T) caches.computeIfAbsent(region, k -> create.get());
    }

    /** Permissions are granted unless the script revokes them (entity/permission item, or "*"). */
    public static boolean permitted(String entity, String permItem) {
        return !revoked.contains("*") && !revoked.contains(entity) && !revoked.contains(entity + "/" + permItem);
    }

    public static void revoke(String what) {
        revoked.add(what);
    }

    public static void defineType(String entity, JSONObject fields) {
        scriptTypes.put(entity, fields);
        types.remove(entity);
    }

    /** The type of an entity: from its metadata, else from the script's types, else a dynamic one. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = types.get(entity);
        if (t == null) {
            JSONObject meta = Meta.read(entity);
            if (meta != null && meta.containsKey("entity")) {
                // a form on another entity's data (metadata "entity")
                t = type(meta.getString("entity"));
            } else if (meta != null) {
                t = Meta.build(entity, meta, false);
            } else {
                JSONObject spec = scriptTypes.get(entity);
                JSONObject m = new JSONObject();
                m.put("fields", spec);
                t = Meta.build(entity, spec == null ? null : m, true);
            }
            types.put(entity, t);
        }
        return t;
    }

    /** A value as the journal shows it: references by key, decimals without trailing zeros. */
    public static String show(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            java.util.List<String> parts = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                parts.add(show(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r));
            }
            return parts.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return String.valueOf(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        if (v instanceof java.math.BigDecimal) {
            java.math.BigDecimal d = ((java.math.BigDecimal) v).stripTrailingZeros();
            return (d.signum() == 0 ? java.math.BigDecimal.ZERO : d).toPlainString();
        }
        if (v instanceof java.util.Date) {
            return Values.format((java.util.Date) v);
        }
        if (v instanceof java.util.Collection) {
            v = ((java.util.Collection<?>) v).stream().map(x -> x instanceof kd.bos.dataentity.entity.DynamicObject ? rowOrKey(x) : x).toList();
        }
        if (v instanceof java.util.Map || v instanceof java.util.Collection || (v != null && v.getClass().isArray())) {
            return com.alibaba.fastjson.JSON.toJSONString(v, new com.alibaba.fastjson.serializer.SerializeConfig(),
                    new com.alibaba.fastjson.serializer.SerializeFilter[]{(com.alibaba.fastjson.serializer.ValueFilter) (o, k, x) -> x instanceof kd.bos.dataentity.entity.DynamicObject ? rowOrKey(x) : x instanceof java.math.BigDecimal || x instanceof java.util.Date ? show(x) : x},
                    "yyyy-MM-dd HH:mm:ss", com.alibaba.fastjson.JSON.DEFAULT_GENERATE_FEATURE,
                    com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
        }
        return String.valueOf(v);
    }

    /** A data object inside a collection or map: its key, or its values when it has no key (a form's row). */
    private static Object rowOrKey(Object o) {
        kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) o;
        return Values.emptyPk(d.getPkValue()) ? Runner.dump(d) : show(d);
    }
}
