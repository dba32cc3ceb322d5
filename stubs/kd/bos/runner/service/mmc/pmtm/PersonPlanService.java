// Stands in for the project management app's person plan service: the people planned on a
// project (pmtm_personplan rows: project, maintrade, user = a mpdm_manuperson id), read from the store.
package kd.bos.runner.service.mmc.pmtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PersonPlanService {
    /** {success, errInfo, data: [{user}]}: the project's planned people, of the main trade when one is given; fails for a project with no plan. */
    public Map<String, Object> getPersonPlanList(Long projectId, Long maintradeId) {
        Map<String, Object> result = new HashMap<>();
        QFilter filter = new QFilter("project", "=", projectId);
        if (!QueryServiceHelper.exists("pmtm_personplan", new QFilter[]{filter})) {
            result.put("success", Boolean.FALSE);
            result.put("errInfo", "project " + projectId + " has no person plan");
            return result;
        }
        if (maintradeId != null) {
            filter.and(new QFilter("maintrade", "=", maintradeId));
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject plan : QueryServiceHelper.query("pmtm_personplan", "user", new QFilter[]{filter})) {
            Map<String, Object> row = new HashMap<>();
            row.put("user", plan.get("user"));
            data.add(row);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
