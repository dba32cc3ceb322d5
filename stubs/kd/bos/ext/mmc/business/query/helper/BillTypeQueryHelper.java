// Stands in for the manufacturing extension's cached look-up of an entity's bill types (bos_billtype by billformid).
package kd.bos.ext.mmc.business.query.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BillTypeQueryHelper {
    private BillTypeQueryHelper() {
    }

    /** The entity's default bill type (isdefault), or null. */
    public static DynamicObject getBillTypesCache(String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                new QFilter[]{new QFilter("billformid", "=", entity), new QFilter("isdefault", "=", true)});
    }

    public static List<DynamicObject> getBillTypesCacheList(String entity) {
        return Arrays.asList(BusinessDataServiceHelper.load("bos_billtype", "id", new QFilter[]{new QFilter("billformid", "=", entity)}));
    }
}
