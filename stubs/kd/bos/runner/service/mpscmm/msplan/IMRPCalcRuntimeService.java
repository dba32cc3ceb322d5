// Stands in for the msplan calculation runtime service (dispatcher): makes the run log and finishes its run at once.
package kd.bos.runner.service.mpscmm.msplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IMRPCalcRuntimeService {
    /** Stores a new log row of the entity and gives its id. */
    public Long initRuntime(String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        SaveServiceHelper.save(log);
        return (Long) log.getPkValue();
    }

    /** Runs the calculation of the log: no plan engine here, the log is finished (status "A"). */
    public Long startCalc(Long ctxId, Object param, Long orgId, String orgName, String formId, String title,
            String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        log.set("calculatestatus", "A");
        SaveServiceHelper.update(log);
        return ctxId;
    }
}
