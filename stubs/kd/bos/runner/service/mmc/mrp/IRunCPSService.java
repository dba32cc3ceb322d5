// Stand-in for the MRP app's kit-analysis service: records a calculation log of the plan over the
// given order lines and returns its id.
package kd.bos.runner.service.mmc.mrp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Host;

public class IRunCPSService {
    public Long startCPS(Object planId, String entity, List<Long[]> orderEntries) {
        DynamicObject log = new DynamicObject(Host.type("mrp_cps_calc_log"));
        log.set("planpro", planId);
        log.set("billentity", entity);
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        StringBuilder lines = new StringBuilder();
        for (Long[] pair : orderEntries) {
            DynamicObject row = rows.addNew();
            row.set("orderid", pair[0]);
            row.set("orderentryid", pair[1]);
            lines.append(lines.length() == 0 ? "" : ",").append(pair[0]).append('/').append(pair[1]);
        }
        Host.store().save(log);
        Host.log("cps started plan " + planId + " " + entity + " [" + lines + "] log " + log.getPkValue());
        return (Long) log.getPkValue();
    }
}
