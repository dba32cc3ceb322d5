// Host platform stand-in: a data object, a property bag typed by a DynamicObjectType.
// Base data properties may hold a primary key; it is loaded from the store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.DataEntityState;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && !type.isDynamic()) {
            throw new IllegalArgumentException("property not found: " + type.getName() + "." + name);
        }
        return p;
    }

    /** The raw stored value, without loading references or applying defaults. */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    public boolean hasValue(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                Object v = values.get(key(base.getName()));
                return v == null ? 0L : Values.pkOf(v);
            }
        }
        if (p == null && name.indexOf('.') > 0 && type.getProperty(name.substring(0, name.indexOf('.'))) != null) {
            Object head = get(name.substring(0, name.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        if (p == null) {
            prop(name);
            return values.get(key(name));
        }
        String k = key(name);
        Object v = values.get(k);
        if (v == null && !values.containsKey(k)) {
            if (p.isCollection()) {
                v = "mulbasedata".equals(p.getKind()) ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                        : new DynamicObjectCollection(p.getItemType(), this);
                values.put(k, v);
                return v;
            }
            Object d = p.defaultValue();
            return d != null && p.isRef() && p.getRefEntity() != null ? Host.store().reference(p.getRefEntity(), d) : d;
        }
        if (p.isRef() && v != null && !(v instanceof DynamicObject) && p.getRefEntity() != null) {
            v = Host.store().reference(p.getRefEntity(), v);
            values.put(k, v);
        }
        return v;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null && base.isRef()) {
                set(base.getName(), value);
                return;
            }
        }
        if (p == null) {
            prop(name);
            p = type.addProperty(new DynamicProperty(name, inferKind(value),
                    value instanceof DynamicObject ? ((DynamicObject) value).getDynamicObjectType().getName() : null));
            if (value instanceof DynamicObjectCollection) {
                p.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
            }
        }
        value = convert(p, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key(name), value);
    }

    private static String inferKind(Object v) {
        if (v instanceof DynamicObject) {
            return "basedata";
        }
        if (v instanceof DynamicObjectCollection) {
            return "entry";
        }
        return "any";
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "decimal":
                return Values.decimal(v);
            case "integer":
                return (int) Values.toLong(v);
            case "long":
                return Values.emptyPk(v) && !(v instanceof Number) ? 0L : Values.toLong(v);
            case "boolean":
                return Values.toBoolean(v);
            case "date":
                return Values.date(v);
            case "text":
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Values.text(v);
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                return Values.emptyPk(v) ? null : Values.normalizePk(v);
            default:
                return v;
        }
    }

    public String getString(String name) {
        return Values.text(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && type.getProperty(name) == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(name, true), this);
            set(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public Object getPkValue() {
        if (type.getProperty("id") == null && !values.containsKey("id")) {
            return null;
        }
        Object v = get("id");
        return v == null ? 0L : v;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
