// Host platform stand-in: how one source bill fared in a push.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private Object billId;
    private String billNo;
    private boolean success;
    private String failMessage;

    public SourceBillReport() {
    }

    public SourceBillReport(Object billId, String billNo, boolean success, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.success = success;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
