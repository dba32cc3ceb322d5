// Host platform stand-in: reads the forms' metadata (src/main/resources/metadata/<key>.json) and
// the run script's "types", and makes the entity types from them.
package kd.bos.runner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;

public final class Meta {
    private Meta() {
    }

    /** The metadata file of a form or entity, or null when it has none. */
    public static JSONObject read(String key) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The keys of all metadata files. */
    public static List<String> keys() {
        List<String> keys = new ArrayList<>();
        try {
            for (String f : new File(Meta.class.getClassLoader().getResource("metadata").toURI()).list()) {
                keys.add(f.substring(0, f.length() - ".json".length()));
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    private static final Map<String, String> TABLES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The store table of an entity: the "table" its metadata names (entities sharing one table), else its own. */
    public static String table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> {
            JSONObject meta = read(e);
            return meta == null || meta.getString("table") == null ? e : meta.getString("table");
        });
    }

    public static MainEntityType build(String key, JSONObject meta, boolean dynamic) {
        MainEntityType t = new MainEntityType(key, dynamic);
        t.setDisplayName(meta == null ? key : meta.getString("name"));
        t.addProperty(new DynamicProperty("id", "long", null));
        if (meta != null) {
            t.setTable(meta.getString("table"));
            fill(t, meta);
        }
        return t;
    }

    static void fill(DynamicObjectType t, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                t.addProperty(field(f.getKey(), f.getValue()));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject em = (JSONObject) e.getValue();
                EntityType it = new EntityType(e.getKey(), false);
                it.setTree(em.getBooleanValue("tree"));
                it.setTable(em.getString("table"));
                it.addProperty(new DynamicProperty("id", "long", null));
                it.addProperty(new DynamicProperty("seq", "integer", null));
                if (it.isTree()) {
                    it.addProperty(new DynamicProperty("pid", "long", null));
                }
                fill(it, em);
                DynamicProperty p = new DynamicProperty(e.getKey(), "entry", null);
                p.setItemType(it);
                t.addProperty(p);
            }
        }
    }

    /** A field from its spec: "decimal", "basedata:bd_material", or {"type": ..., "default": ..., "column": ...,
     * "table": the table of a multi-select field's rows}. */
    public static DynamicProperty field(String name, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String s = spec instanceof JSONObject ? o.getString("type") : spec.toString();
        Object def = o.get("default");
        String kind = s;
        String ref = null;
        int colon = s.indexOf(':');
        if (colon > 0) {
            kind = s.substring(0, colon);
            ref = s.substring(colon + 1);
        }
        DynamicProperty p;
        switch (kind) {
            case "qty": case "amount": case "price":
                kind = "decimal";
                break;
            case "combo": case "billno": case "textarea": case "muilang":
                kind = "text";
                break;
            case "billstatus":
                kind = "text";
                def = def == null ? "A" : def;
                break;
            case "checkbox":
                kind = "boolean";
                break;
            case "datetime":
                kind = "date";
                break;
            case "user":
                kind = "basedata";
                ref = "bos_user";
                break;
            case "org":
                kind = "basedata";
                ref = ref == null ? "bos_org" : ref;
                break;
            default:
                break;
        }
        if ("mainorg".equals(kind)) {
            p = new MainOrgProp(name, ref == null ? "bos_org" : ref);
        } else {
            p = new DynamicProperty(name, kind, ref);
        }
        if ("mulbasedata".equals(kind)) {
            EntityType it = new EntityType(name, false);
            it.addProperty(new DynamicProperty("id", "long", null));
            it.addProperty(new DynamicProperty("fbasedataid", "basedata", ref)).setColumn("fbasedataid");
            it.setTable(o.getString("table"));
            p.setItemType(it);
        }
        p.setColumn(o.getString("column"));
        p.setDefaultValue(def);
        return p;
    }
}
