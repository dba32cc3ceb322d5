// Host platform stand-in: an operation has run; carries its key and result. The source is the
// operation.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final Object source;
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        this.source = source;
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public Object getSource() {
        return source;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
