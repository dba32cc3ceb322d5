// Stands in for the production master data module's warehouse helper: warehouses by org.
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class WarehouseHelper {
    /** Reads the store's im_warehousesetup objects (org, warehouse, isfinishinit): the org's warehouses whose initialisation is finished. */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject setup : Host.store().all("im_warehousesetup")) {
            if (Values.toLong(setup.getRaw("org")) == orgId && Values.toBoolean(setup.getRaw("isfinishinit"))) {
                ids.add(Values.toLong(setup.getRaw("warehouse")));
            }
        }
        return ids.toArray(new Long[0]);
    }
}
