// Host platform stand-in: a property of a data object type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The property's place among its type's properties. */
    int getOrdinal();
}
