// Host platform stand-in: the in-memory database of data objects, one table per entity (or the
// table its metadata names, shared with another entity, or an entry's), with ids from one sequence.
// Stored objects keep base data references as primary keys.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class Store {
    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private synchronized LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Meta.table(entity), k -> new LinkedHashMap<>());
    }

    /** A copy of the stored object, or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject o = table(entity).get(Values.normalizePk(pk));
        return o != null ? copy(o, true) : Meta.table(entity).equals(entity) ? null : entryRow(entity, pk);
    }

    /** For an entity on the table of an entry (an order's lines): the stored row of that id, its values
     * taken by column. */
    private DynamicObject entryRow(String entity, Object pk) {
        for (Map<Object, DynamicObject> t : tables.values()) {
            for (DynamicObject bill : t.values()) {
                DynamicObject row = SqlTables.find(bill, pk);
                if (row != null && Meta.table(entity).equals(row.getDynamicObjectType().getTable())) {
                    DynamicObject o = new DynamicObject(Host.type(entity));
                    for (IDataEntityProperty f : o.getDynamicObjectType().getProperties()) {
                        for (IDataEntityProperty r : row.getDynamicObjectType().getProperties()) {
                            if (((DynamicProperty) r).getColumn().equals(((DynamicProperty) f).getColumn()) && row.hasValue(r.getName())) {
                                o.set(f.getName(), row.getRaw(r.getName()));
                            }
                        }
                    }
                    return o;
                }
            }
        }
        return null;
    }

    /** The referenced object, or a bare one with only its id when the store has none. */
    public DynamicObject reference(String entity, Object pk) {
        DynamicObject o = load(entity, pk);
        if (o == null) {
            o = new DynamicObject(Host.type(entity));
            o.set("id", Values.normalizePk(pk));
        }
        return o;
    }

    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(copy(o, true));
        }
        return list;
    }

    public synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(Values.normalizePk(pk));
    }

    /** Gives the object and its rows ids where they have none, and stores a copy. */
    public synchronized void save(DynamicObject o) {
        assignIds(o);
        DynamicObject stored = copy(o, true);
        table(o.getDynamicObjectType().getName()).put(Values.normalizePk(o.getPkValue()), stored);
        o.getDataEntityState().setFromDatabase(true);
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.normalizePk(pk)) != null;
    }

    /** The stored objects as they are (stored copies are replaced, never changed), for a transaction. */
    public synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    /** Puts back the stored objects of a snapshot: a transaction's rollback. */
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
    }

    /** Gives the object, and each row of its entries, an id where it has none. */
    public static void assignIds(DynamicObject o) {
        if (Values.emptyPk(o.getPkValue())) {
            o.set("id", Host.nextId());
        }
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getKind()) && o.hasValue(p.getName())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy; with refsAsPk, base data values are kept as their primary keys. */
    public static DynamicObject copy(DynamicObject src, boolean refsAsPk) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty ip : src.getDynamicObjectType().getProperties()) {
            String name = ip.getName();
            if (!src.hasValue(name)) {
                continue;
            }
            Object v = src.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = from instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), dst)
                        : new DynamicObjectCollection(from.getDynamicObjectType(), dst);
                for (DynamicObject row : from) {
                    to.add(copy(row, refsAsPk));
                }
                dst.set(name, to);
            } else if (v instanceof DynamicObject && refsAsPk && ((DynamicProperty) ip).isRef()
                    && ((DynamicProperty) ip).getRefEntity() != null) {
                dst.set(name, ((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObject && !refsAsPk) {
                dst.set(name, v);
            } else {
                dst.set(name, v instanceof DynamicObject ? copy((DynamicObject) v, refsAsPk) : v);
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }

    /** Makes a data object of the entity from the script's JSON. */
    public DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                if ((p == null || !p.isCollection()) && !arr.isEmpty() && !(arr.get(0) instanceof JSONObject)) {
                    o.set(k, new ArrayList<>(arr));
                    continue;
                }
                if (p == null) {
                    p = type.addProperty(new DynamicProperty(k, "entry", null));
                    EntityType it = new EntityType(k, true);
                    p.setItemType(it);
                }
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object item : arr) {
                    if ("mulbasedata".equals(p.getKind())) {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", item instanceof JSONObject ? ref(p.getItemType().getProperty("fbasedataid"), (JSONObject) item) : item);
                    } else {
                        rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) item));
                    }
                }
            } else if (v instanceof JSONObject) {
                if (p == null && type.isDynamic() && ((JSONObject) v).containsKey("id")) {
                    // an undeclared object with an id refers to an entity named as the field, first one too
                    p = type.addProperty(new DynamicProperty(k, "basedata", k));
                }
                if (p != null && p.isRef()) {
                    o.set(k, ref(p, (JSONObject) v));
                } else {
                    o.set(k, fromJson(new DynamicObjectType(k, true), (JSONObject) v));
                }
            } else {
                o.set(k, Runner.javaValue(v));
            }
        }
        return o;
    }

    /** A reference written as an object: stored under its entity when it has more than its id. */
    private Object ref(DynamicProperty p, JSONObject json) {
        if (p.getRefEntity() == null) {
            return fromJson(new DynamicObjectType(p.getName(), true), json);
        }
        if (json.size() > 1) {
            save(fromJson(Host.type(p.getRefEntity()), json));
        }
        return json.get("id");
    }
}
