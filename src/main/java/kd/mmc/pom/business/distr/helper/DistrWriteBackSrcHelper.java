package kd.mmc.pom.business.distr.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Undoes what one distribution-plan run wrote back to its source bills: the source links
 * (entryentity_lk) of the run's plan rows are dropped, and the plans that had any are saved.
 */
public class DistrWriteBackSrcHelper {
    private final Long logId;

    public DistrWriteBackSrcHelper(Long logId) {
        this.logId = logId;
    }

    public void clearSrc() {
        DynamicObject[] plans = BusinessDataServiceHelper.load("pom_distribplan", "id,entryentity.entryentity_lk",
                new QFilter[]{new QFilter("logid", "=", logId)});
        List<DynamicObject> linked = new ArrayList<>();
        for (DynamicObject plan : plans) {
            // Set once any row of the plan had links. The links of every row are cleared either
            // way.
            boolean found = false;
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection links = row.getDynamicObjectCollection("entryentity_lk");
                found |= !links.isEmpty();
                links.clear();
            }
            // Plans that had no links are not added, so only plans whose rows changed are saved.
            if (found) {
                linked.add(plan);
            }
        }
        // With no linked plans, the save call is skipped.
        if (!linked.isEmpty()) {
            SaveServiceHelper.save(linked.toArray(new DynamicObject[0]));
        }
    }
}
