package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成子工单工具
 */
public final class OrderGenChildOrderUtils {
    private OrderGenChildOrderUtils() {
    }

    /**
     * The seqs of the given lines of the bill that have child orders: production or outsourcing
     * orders generated from the line carry its id in "parentorderid".
     */
    public static List<String> queryExistsChildOrder(String entityName, Object billPk, Object billno, List<Object> entryIds) {
        Set<Long> parents = new HashSet<>();
        for (String childEntity : new String[] {"pom_mftorder", "om_mftorder"}) {
            for (DynamicObject child : QueryServiceHelper.query(childEntity, "parentorderid",
                new QFilter[] {new QFilter("parentorderid", "in", entryIds)})) {
                parents.add(child.getLong("parentorderid"));
            }
        }
        List<String> seqs = new ArrayList<>();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, entityName);
        if (bill != null) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                if (parents.contains(entry.getLong("id"))) {
                    seqs.add(entry.getString("seq"));
                }
            }
        }
        return seqs;
    }

    /** A modal form whose close comes back to the plug-in under the action id, with the given custom params. */
    public static FormShowParameter createShowParameter(Map<String, Object> customParams, AbstractFormPlugin plugin,
        String actionId, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return parameter;
    }
}
