// Host platform stand-in: saves data objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Host;
import kd.bos.runner.Operations;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] saved = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Host.store().save(dataEntities[i]);
            Host.log("saved " + dataEntities[i].getDynamicObjectType().getName() + " " + dataEntities[i].getPkValue());
            saved[i] = dataEntities[i];
        }
        return saved;
    }

    public static void save(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    /** Runs the entity's save operation on the objects. */
    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(entity, "save", dataEntities, option);
    }
}
