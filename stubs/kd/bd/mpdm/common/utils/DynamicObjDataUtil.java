// Stands in for the mpdm model readers: header values read from a form model without failing on empty ones.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {

    /** The field's data object, or null when it is empty or no data object. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The field's value as text, "" when it is empty. */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v == null ? "" : v.toString();
    }
}
