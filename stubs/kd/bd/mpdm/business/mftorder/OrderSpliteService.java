// Stand-in for the manufacturing data module's order-split service: shows the split logs of order lines.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrderSpliteService {
    private OrderSpliteService() {
    }

    /** Opens the split-log list of the lines, its org filter preset to the orgs; a tip when they were never split. */
    public static void viewSplitOrder(List<Object> entryIds, List<Long> orgIds, IFormView view) {
        List<Object> logIds = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("pom_mftorder_splitlog", "id",
                new QFilter[]{new QFilter("orderentryid", "in", entryIds)})) {
            logIds.add(log.getLong("id"));
        }
        if (logIds.isEmpty()) {
            view.showTipNotification("The selected lines have no split orders.");
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pom_mftorder_splitlog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", logIds));
        parameter.setCustomParam("useorgIdFilter", orgIds);
        view.showForm(parameter);
    }
}
