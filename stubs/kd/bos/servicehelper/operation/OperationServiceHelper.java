// Host platform stand-in: runs an entity's operation on stored bills, without a form (each pk once).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Host;
import kd.bos.runner.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Object pk : pks) {
            DynamicObject o = seen.add(kd.bos.runner.Values.normalizePk(pk)) ? Host.store().load(entity, pk) : null;
            if (o != null) {
                bills.add(o);
            }
        }
        return executeOperate(operateKey, entity, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult r = Operations.execute(entity, operateKey, bills, option);
        Host.log("op " + entity + " " + operateKey + (r.isSuccess() ? " done" : " failed"));
        return r;
    }
}
