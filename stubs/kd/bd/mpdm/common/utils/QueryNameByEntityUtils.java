// Stands in for the manufacturing master data module's caption lookup: a field's caption ("name")
// from the entity's metadata, head or entry field.
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Meta;

public final class QueryNameByEntityUtils {
    private QueryNameByEntityUtils() {
    }

    /** The caption of the field; null when the metadata gives none. */
    public static String queryName(String fieldKey, String entityNumber) {
        return caption(Meta.read(entityNumber), fieldKey);
    }

    private static String caption(JSONObject meta, String fieldKey) {
        if (meta == null) {
            return null;
        }
        JSONObject fields = meta.getJSONObject("fields");
        Object spec = fields == null ? null : fields.get(fieldKey);
        if (spec instanceof JSONObject) {
            return ((JSONObject) spec).getString("name");
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (spec == null && entries != null) {
            for (String entry : entries.keySet()) {
                String name = caption(entries.getJSONObject(entry), fieldKey);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }
}
