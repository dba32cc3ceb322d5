// Stands in for the project app's similar-project service, reached through the host's dispatcher.
package kd.bos.runner.service.mmc.pmpd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class ISimilarProjectService {
    /**
     * Reads pmpd_project (similarproject: its benchmark) and the order's tree entry projects: the benchmark
     * and the projects that name it, except the order's own, as {status, result: JSON ids} or {status, msg}.
     */
    public Map<String, Object> getSimilarProject(Long mroOrderId, long projectId) {
        Map<String, Object> result = new HashMap<>();
        if (Host.store().load("pmpd_project", projectId) == null) {
            result.put("status", "error");
            result.put("msg", "project " + projectId + " not found");
            return result;
        }
        Set<Object> own = new HashSet<>();
        DynamicObject order = mroOrderId == null ? null : Host.store().load("pom_mroorder", mroOrderId);
        if (order != null) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                own.add(Values.normalizePk(row.getRaw("project")));
            }
        }
        List<String> ids = new ArrayList<>();
        for (DynamicObject p : Host.store().all("pmpd_project")) {
            boolean similar = Values.same(p.getPkValue(), projectId) || Values.same(p.getRaw("similarproject"), projectId);
            if (similar && !own.contains(Values.normalizePk(p.getPkValue()))) {
                ids.add(String.valueOf(p.getPkValue()));
            }
        }
        result.put("status", "success");
        result.put("result", JSON.toJSONString(ids));
        return result;
    }
}
