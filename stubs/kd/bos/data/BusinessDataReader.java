// Host platform stand-in: loads the references of data objects (the stand-in loads them when read).
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
