// Stands in for the mpdm helper that reads typed values from a form's data model.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public final class DynamicObjDataUtil {
    private DynamicObjDataUtil() {
    }

    /** The field's value as a data object; null when it is empty. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The field's value as a decimal; zero when it is empty. */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v instanceof BigDecimal ? (BigDecimal) v : v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** The field's value as text, "" when it is empty. */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v == null ? "" : v.toString();
    }
}
