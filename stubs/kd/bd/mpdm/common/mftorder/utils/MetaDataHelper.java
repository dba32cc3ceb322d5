// Stand-in for the manufacturing data module's metadata helper: the field names of an entry.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class MetaDataHelper {
    private MetaDataHelper() {
    }

    /** The entry's fields, without its id, seq and pid columns. */
    public static String[] getAllPropertyName4Entry(IDataEntityType type, String entryKey) {
        DynamicProperty entry = ((DynamicObjectType) type).findEntry(entryKey);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : entry.getItemType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !"pid".equals(p.getName())) {
                names.add(p.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
