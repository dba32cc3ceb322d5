// Host platform stand-in: reads a form's runtime metadata from its metadata file (controls with
// their captions); a form's metadata id is its number.
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.runner.Meta;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the form's metadata, or null when the form has none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.read(number) == null ? null : number;
    }

    /** The form's controls, each with its key and its caption ("name" of the control's spec). */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        JSONObject controls = Meta.read(id).getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                Object spec = c.getValue();
                form.getItems().add(new ControlAp<>(c.getKey(), spec instanceof JSONObject ? ((JSONObject) spec).getString("name") : null));
            }
        }
        return form;
    }
}
