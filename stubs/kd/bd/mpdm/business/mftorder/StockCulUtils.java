// Stands in for the mpdm component-list calculation helper: the select list of a component-list bill.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class StockCulUtils {
    /** Every head field of the entity and every field of its stockentry rows (as stockentry.x), comma separated. */
    public static String selectStockProperties(String entity) {
        List<String> names = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                names.add(p.getName());
            }
        }
        DynamicProperty entry = type.findEntry("stockentry");
        if (entry != null) {
            for (IDataEntityProperty p : entry.getItemType().getProperties()) {
                names.add("stockentry." + p.getName());
            }
        }
        return String.join(",", names);
    }
}
