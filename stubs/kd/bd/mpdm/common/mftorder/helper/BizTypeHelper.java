// Stands in for the manufacturing data module's business type helper: the business types a bill
// type allows, from its parameter rows (billtype, biztype, isdefault).
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BizTypeHelper {
    private BizTypeHelper() {
    }

    /** The business types of the bill type's parameter rows in the parameter entity. */
    public static List<Long> getAllBizTypes(String entity, long billTypeId, String paramEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject p : BusinessDataServiceHelper.load(paramEntity, "biztype",
                new QFilter[]{new QFilter("billtype", "=", billTypeId)})) {
            ids.add(p.getLong("biztype"));
        }
        return ids;
    }
}
