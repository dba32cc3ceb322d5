// Host platform stand-in: the result of an operation (success, the bills done, errors, validation).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public OperationResult() {
    }

    public OperationResult(boolean success, String message, List<Object> successPkIds, Map<Object, String> billNos,
            List<OperateErrorInfo> allErrorInfo, ValidateResultCollection validateResult) {
        this.success = success;
        this.message = message;
        this.successPkIds = successPkIds;
        this.billNos = billNos;
        this.allErrorInfo = allErrorInfo;
        this.validateResult = validateResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The primary keys of the bills the operation succeeded on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The bill numbers of the bills operated on, by primary key. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** The operation's own errors (not the validation errors). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The operation's errors followed by every validation error. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }
}
