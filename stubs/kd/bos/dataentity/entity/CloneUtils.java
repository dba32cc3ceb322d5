// Host platform stand-in: deep copies of data objects, optionally with primary keys cleared.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.runner.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty makes no difference here: every property is stored. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy of the object and its rows; referenced objects are shared. */
    public Object clone(DynamicObject src) {
        DynamicObject copy = Store.copy(src, false);
        if (clearPrimaryKeyValue) {
            clearPks(copy);
        }
        return copy;
    }

    private static void clearPks(DynamicObject o) {
        if (o.getPkValue() != null) {
            o.setPkValue(0L);
        }
        o.getDataEntityState().setFromDatabase(false);
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection() && o.hasValue(p.getName())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    clearPks(row);
                }
            }
        }
    }
}
