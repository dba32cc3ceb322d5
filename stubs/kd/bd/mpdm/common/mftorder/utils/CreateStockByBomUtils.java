// Stands in for the mpdm BOM expansion service: expands the store's BOMs level by level and leaves the rows in cache "mmc-fmm-bomsearch".
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

/**
 * An expansion param names the BOM (bomId) or the master material (materialid, with org and configcode) and the
 * date (searchDate). Its rows, depth first, go to the cache as a JSON array text, one object per BOM entry:
 * entry_Id (entry id), entrymaterialInfo (bd_materialmftinfo id), entrymaterialId (bd_material id),
 * entrymaterialattr, entryunit (unit id), entryqtytype, entryqtynumerator, entryqtydenominator, entryfixscrap,
 * entryscraprate, entryisjumplevel, entryauxproperty, configCode and entryConfigCode (configured code id),
 * bomVer (version id of the component's own BOM, expanded next), level ("1" for the BOM's own entries),
 * bomlevel ("1.2.1": 1, then the row's place among its parent's rows at each level) and longnumber (the entry ids
 * from level 1 down to the row, joined by "-"). A BOM or material without a BOM leaves no rows.
 */
public class CreateStockByBomUtils {
    private static final String REGION = "mmc-fmm-bomsearch";

    /** The param {bomId, num, searchDate, showtype, routeId} of one BOM's expansion. */
    public static JSONObject getBomFilterJsonType(Long bomId, BigDecimal qty, Date searchDate, String showtype, Long routeId) {
        JSONObject p = new JSONObject();
        p.put("bomId", bomId);
        p.put("num", qty);
        p.put("searchDate", searchDate);
        p.put("showtype", showtype);
        p.put("routeId", routeId);
        return p;
    }

    /** The cache key of the rows of getBomFilterJsonType's param for the same arguments. */
    public static String getBomFilterStrType(Long bomId, BigDecimal qty, Date searchDate, String showtype, Long routeId) {
        return getMulBomFilterStr(getBomFilterJsonType(bomId, qty, searchDate, showtype, routeId));
    }

    /** The param of one expansion from the caller's map (bomId, materialid, searchDate, configcode, org, num, ...). */
    public static JSONObject getMulBOMJsonObjectParam(Map<String, Object> params) {
        return new JSONObject(params);
    }

    /** The cache key of one param's rows: a hash of the param as JSON text with sorted keys, so it survives a JSON round trip. */
    public static String getMulBomFilterStr(JSONObject param) {
        return "bomsearch:" + Hashing.sha256().hashString(JSON.toJSONString(new TreeMap<>(param)), StandardCharsets.UTF_8);
    }

    /** Expands every param of the JSON array text; {"success":true} or, at the first failure, {"success":false,"msg":..}. */
    public static String getQueryDataRes(String params) {
        JSONArray res = JSON.parseArray(getQueryDataResMulType(params));
        for (Object r : res) {
            if (!((JSONObject) r).getBooleanValue("success")) {
                return ((JSONObject) r).toJSONString();
            }
        }
        JSONObject ok = new JSONObject();
        ok.put("success", true);
        return ok.toJSONString();
    }

    /** Expands every param of the JSON array text; a JSON array text of {success, msg, dataKey} in the params' order. */
    public static String getQueryDataResMulType(String params) {
        JSONArray out = new JSONArray();
        for (Object o : JSON.parseArray(params)) {
            JSONObject p = (JSONObject) o;
            JSONObject r = new JSONObject();
            r.put("dataKey", getMulBomFilterStr(p));
            long bomId = p.getLongValue("bomId");
            Date date = p.getDate("searchDate") == null ? new Date() : p.getDate("searchDate");
            DynamicObject bom = bomId != 0L ? MsBomQueryHelper.getDataCacheByID(bomId)
                : MsBomQueryHelper.getBomFromCache(Host.store().reference("bd_material", p.getLongValue("materialid")),
                    p.getLongValue("org"), null, null, date, "", "", null, p.getLong("configcode"));
            r.put("success", bomId == 0L || bom != null);
            r.put("msg", bom != null || bomId == 0L ? "" : "BOM " + bomId + " not found");
            if (bom != null) {
                JSONArray rows = new JSONArray();
                long org = p.getLongValue("org") != 0L ? p.getLongValue("org") : bom.getLong("createorg");
                expand(bom, org, date, 1, "1", "", new HashSet<>(), rows);
                if (!rows.isEmpty()) {
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).put(r.getString("dataKey"), rows.toJSONString());
                }
            }
            out.add(r);
        }
        return out.toJSONString();
    }

    /** Adds the BOM's rows at the level, each followed by the rows of its component's own BOM (a BOM met again on its own path stops). */
    private static void expand(DynamicObject bom, long org, Date date, int level, String bomlevel, String longnumber,
            Set<Object> path, JSONArray rows) {
        if (!path.add(bom.getPkValue())) {
            return;
        }
        int place = 0;
        for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
            DynamicObject mft = e.getDynamicObject("entrymaterial");
            Object material = mft == null ? null : Values.pkOf(mft.get("masterid"));
            DynamicObject child = material == null ? null : MsBomQueryHelper.getBomFromCache(Host.store().reference("bd_material", material), org, null, null,
                date, "", "", e.getDynamicObject("entryauxproperty"), e.getLong("entryconfiguredcode"));
            JSONObject row = new JSONObject();
            row.put("entry_Id", e.getLong("id"));
            row.put("entrymaterialInfo", mft == null ? null : mft.getPkValue());
            row.put("entrymaterialId", material);
            row.put("entrymaterialattr", mft == null ? null : mft.getString("materialattr"));
            row.put("entryunit", pk(e, "entryunit"));
            row.put("entryqtytype", e.getString("entryqtytype"));
            row.put("entryqtynumerator", e.getBigDecimal("entryqtynumerator"));
            row.put("entryqtydenominator", e.getBigDecimal("entryqtydenominator"));
            row.put("entryfixscrap", e.getBigDecimal("entryfixscrap"));
            row.put("entryscraprate", e.getBigDecimal("entryscraprate"));
            row.put("entryisjumplevel", e.getBoolean("entryisjumplevel"));
            row.put("entryauxproperty", pk(e, "entryauxproperty"));
            row.put("configCode", pk(e, "entryconfiguredcode"));
            row.put("entryConfigCode", pk(e, "entryconfiguredcode"));
            row.put("bomVer", child == null ? null : pk(child, "version"));
            row.put("level", String.valueOf(level));
            String rowLevel = bomlevel + "." + (++place);
            String rowNumber = longnumber.isEmpty() ? e.getString("id") : longnumber + "-" + e.getString("id");
            row.put("bomlevel", rowLevel);
            row.put("longnumber", rowNumber);
            rows.add(row);
            if (child != null) {
                expand(child, org, date, level + 1, rowLevel, rowNumber, path, rows);
            }
        }
        path.remove(bom.getPkValue());
    }

    private static Object pk(DynamicObject o, String field) {
        DynamicObject v = o.containsProperty(field) ? o.getDynamicObject(field) : null;
        return v == null ? null : v.getPkValue();
    }
}
