// Host platform stand-in: a property of a DynamicObjectType. Its kind (text, decimal, integer,
// long, boolean, date, basedata, mulbasedata, entry) decides defaults and conversions.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private String kind;
    private String refEntity;
    private Object defaultValue;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;
    private String column;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** Its column in the table behind its entity: as the metadata names it, else "f" + its name. */
    public String getColumn() {
        return column != null ? column : "f" + name;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    /** Row type of an entry or of a multi base data collection. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isRef() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Class<?> getPropertyType() {
        switch (kind) {
            case "decimal": return BigDecimal.class;
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            case "text": return String.class;
            default: return DynamicObject.class;
        }
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value an unset property reads as. */
    public Object defaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
