// Host platform stand-in: gives data objects primary keys from the run's id sequence.
package kd.bos.orm.sequence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.runner.Store;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** Gives each object, and each row of its entries, an id where it has none. */
    public void autoSetPrimaryKey(List<DynamicObject> objects, IDataEntityType type) {
        for (DynamicObject o : objects) {
            Store.assignIds(o);
        }
    }
}
