// Host platform stand-in: the type of a DynamicObject. A type without metadata ("dynamic") takes
// any property the first time it is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    private boolean dynamic;
    private boolean tree;
    private String displayName;
    private String table;

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean dynamic) {
        this.name = name;
        this.dynamic = dynamic;
    }

    public String getName() {
        return name;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    /** The table behind the entity, entry or multi-select field, as its metadata names it (null: none). */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty addProperty(DynamicProperty p) {
        p.setParent(this);
        props.put(p.getName().toLowerCase(), p);
        return p;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(name.toLowerCase());
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The database the entity is kept in; there is one. */
    public String getDBRouteKey() {
        return "sys";
    }

    /** The entry property of this type, or of a nested entry, that holds the field, or null when the field is on this type. */
    public DynamicProperty findEntryOf(String field) {
        if (getProperty(field) != null) {
            return null;
        }
        for (DynamicProperty p : props.values()) {
            if ("entry".equals(p.getKind()) && p.getItemType() != null) {
                DynamicObjectType it = p.getItemType();
                if (it.getProperty(field) != null) {
                    return p;
                }
                DynamicProperty inner = it.findEntryOf(field);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entry property with this name on this type or a nested entry type. */
    public DynamicProperty findEntry(String entryKey) {
        for (DynamicProperty p : props.values()) {
            if ("entry".equals(p.getKind()) && p.getItemType() != null) {
                if (p.getName().equalsIgnoreCase(entryKey)) {
                    return p;
                }
                DynamicProperty inner = p.getItemType().findEntry(entryKey);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
