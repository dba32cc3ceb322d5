// Stands in for the manufacturing data module's process-route service: the routes of a material (pdm_route).
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class MsProcessRouteQueryHelper {
    private MsProcessRouteQueryHelper() {
    }

    /** The pdm_route record of the id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_route");
    }

    /** The audited, enabled routes of the production material that the org may use, by id; null for none. */
    public static Object queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, String select) {
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache("pdm_route", select, new QFilter[]{
            new QFilter("material", "=", mftMaterial.getPkValue()), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            BaseDataServiceHelper.getBaseDataFilter("pdm_route", org == null ? 0L : org.getLong("id"))});
        return routes.isEmpty() ? null : routes;
    }
}
