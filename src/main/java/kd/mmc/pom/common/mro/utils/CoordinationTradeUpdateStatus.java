/*
 * Two helpers for the coordination bill: one finds a user's level-two specialty through the
 * production-person records tied to that user; the other copies returned values onto a bill, sets
 * its business status and saves it.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 跨行业协调单：人员专业、申请/协助结果回写
 */
public class CoordinationTradeUpdateStatus {

    private CoordinationTradeUpdateStatus() {
    }

    /**
     * 人员（用户）的二级专业：生产人员中第一个 isltwo 为真的专业，没有时为 null
     */
    public static DynamicObject getManupersonTrade(Object userPk) {
        Map<Object, DynamicObject> persons = BusinessDataServiceHelper.loadFromCache("mpdm_manuperson",
                "id,professiona,professiona.isltwo,user", new QFilter[]{new QFilter("user", "=", userPk)});
        // With several person records per user, which specialty comes first follows the map's
        // iteration order.
        for (DynamicObject person : persons.values()) {
            DynamicObject professiona = person.getDynamicObject("professiona");
            if (professiona != null && professiona.getBoolean("isltwo")) {
                return professiona;
            }
        }
        return null;
    }

    /**
     * 把中间页返回的字段写到协调单上，并设置业务状态后保存
     */
    public static void updateCoordinationTradeStatus(Map<String, Object> data, List<String> keys, Object pk, String status) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "pom_coordination");
        // A bill that cannot be loaded is skipped without any error.
        if (bill == null) {
            return;
        }
        // Only the listed keys are copied; a key missing from data writes null.
        for (String key : keys) {
            bill.set(key, data.get(key));
        }
        // Set after the copied fields, so a "businessstatus" key in keys is overwritten by status.
        bill.set("businessstatus", status);
        SaveServiceHelper.save(bill);
    }
}
