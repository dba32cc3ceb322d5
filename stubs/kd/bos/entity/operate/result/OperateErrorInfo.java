// Host platform stand-in: one error of an operation, for a bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private Object pkValue;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
