// Host platform stand-in: the server side of an operation that is this project's own logic,
// named in the metadata as {"handler": "<class>"}.
package kd.bos.runner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface OperationHandler {
    void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result);
}
