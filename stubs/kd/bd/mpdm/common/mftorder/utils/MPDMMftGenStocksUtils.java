// Stands in for the production master data module's component-list helper.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class MPDMMftGenStocksUtils {
    /** Reads bos_org.parent and fisaccounting: the accounting orgs above the org, nearest first. */
    public static List<Object> getOwners(Long orgId) {
        List<Object> owners = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        DynamicObject org = Host.store().load("bos_org", orgId);
        while (org != null && seen.add(org.getPkValue())) {
            org = Values.emptyPk(org.getRaw("parent")) ? null : Host.store().load("bos_org", org.getRaw("parent"));
            if (org != null && Values.toBoolean(org.getRaw("fisaccounting"))) {
                owners.add(org.getPkValue());
            }
        }
        return owners;
    }

    /** Shows the task status of the source order row (head orderid, orderentryid) in the head field orderstatus. */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        DynamicObject order = (DynamicObject) model.getValue("orderid");
        if (order == null) {
            return;
        }
        for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
            if (Values.same(row.getPkValue(), model.getValue("orderentryid"))) {
                model.beginInit();
                model.setValue("orderstatus", row.getString("taskstatus"));
                model.endInit();
            }
        }
    }
}
