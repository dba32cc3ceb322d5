// Host platform stand-in: gives data objects primary keys from the run's id sequence.
package kd.bos.orm.sequence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** Gives each object, and each row of its entries, an id where it has none. */
    public void autoSetPrimaryKey(List<DynamicObject> objects, IDataEntityType type) {
        for (DynamicObject o : objects) {
            setPrimaryKey(o);
        }
    }

    private static void setPrimaryKey(DynamicObject o) {
        if (Values.emptyPk(o.getPkValue())) {
            o.set("id", Host.nextId());
        }
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getKind()) && o.hasValue(p.getName())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    setPrimaryKey(row);
                }
            }
        }
    }
}
