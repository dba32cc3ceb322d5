// Stands in for the manufacture-order module's helpers for generating orders and component lists.
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MPDMMftGenStocksUtils {
    private MPDMMftGenStocksUtils() {
    }

    /** The id of the entity's default bill type (bos_billtype with billformid = entity and isdefault); null if none. */
    public static Long getDefalutBillType(String entityNumber) {
        QFilter filter = new QFilter("billformid", "=", entityNumber).and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{filter});
        return type == null ? null : type.getLong("id");
    }
}
