// Host platform stand-in: the result of a push (target bills made, saved or cached, and a report per source bill).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private List<SourceBillReport> billReports = new ArrayList<>();
    private Set<Object> targetBillIds = new LinkedHashSet<>();
    private List<String> cachePageIds = new ArrayList<>();
    private List<DynamicObject> targetDataObjects = new ArrayList<>();

    public ConvertOperationResult() {
    }

    public ConvertOperationResult(boolean success, String message, List<SourceBillReport> billReports,
            Set<Object> targetBillIds, List<String> cachePageIds, List<DynamicObject> targetDataObjects) {
        this.success = success;
        this.message = message;
        this.billReports = billReports;
        this.targetBillIds = targetBillIds;
        this.cachePageIds = cachePageIds;
        this.targetDataObjects = targetDataObjects;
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

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public void setBillReports(List<SourceBillReport> billReports) {
        this.billReports = billReports;
    }

    /** The primary keys of the saved target bills. */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public void setTargetBillIds(Set<Object> targetBillIds) {
        this.targetBillIds = targetBillIds;
    }

    /** The page cache ids of the unsaved target bills. */
    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public void setCachePageIds(List<String> cachePageIds) {
        this.cachePageIds = cachePageIds;
    }

    /** The target bills the push made, saved or not. */
    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public void setTargetDataObjects(List<DynamicObject> targetDataObjects) {
        this.targetDataObjects = targetDataObjects;
    }

    /** The target bills of the given type, after the reference loader has filled their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> loadReference,
            DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : targetDataObjects) {
            if (o.getDynamicObjectType().getName().equals(type.getName())) {
                list.add(o);
            }
        }
        loadReference.accept(list.toArray(), type);
        return list;
    }
}
