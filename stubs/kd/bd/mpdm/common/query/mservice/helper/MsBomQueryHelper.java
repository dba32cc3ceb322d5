// Stands in for the mpdm BOM query service: BOMs of entity pdm_mftbom (entry rows "entry") read from the store.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public class MsBomQueryHelper {
    // BOM entity; header refs material (bd_materialmftinfo), type, version (pdm_bomversion: effectdate, invaliddate),
    // auxproperty, configuredcode, createorg; text enable ("1") and status ("C"); entry rows in "entry"
    public static final String BOM = "pdm_mftbom";
    private static final String[][] HEAD_REFS = {{"material", "bd_materialmftinfo"}, {"type", "pdm_bomtype"},
        {"version", "pdm_bomversion"}, {"auxproperty", "bd_auxproperty"}, {"configuredcode", "bd_configuredcode"},
        {"createorg", "bos_org"}};
    private static final String[][] ENTRY_REFS = {{"entrymaterial", "bd_materialmftinfo"}, {"entryunit", "bd_measureunits"},
        {"entryowner", "bos_org"}, {"entrysupplyorg", "bos_org"}, {"entryconfiguredcode", "bd_configuredcode"},
        {"entryauxproperty", "bd_auxproperty"}};

    /** The BOM of the id with its references (and its rows' references) loaded, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        DynamicObject bom = Host.store().load(BOM, pk);
        return bom == null ? null : resolve(bom);
    }

    /** BOM entry rows by entry id; each row's getParent() is its loaded BOM. Unknown ids are left out. */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> entryIds) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject bom : Host.store().all(BOM)) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                if (entryIds.contains(row.getLong("id"))) {
                    resolve(bom);
                    map.put(row.getLong("id"), row);
                }
            }
        }
        return map;
    }

    /** See the nine-argument form, for any aux property and configured code. */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date date, String selectProperties, String orderBy) {
        return getBomFromCache(material, orgId, manuversion, bomTypeIds, date, selectProperties, orderBy, null, 0L);
    }

    /** See the nine-argument form, for any configured code. */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date date, String selectProperties, String orderBy, DynamicObject auxproperty) {
        return getBomFromCache(material, orgId, manuversion, bomTypeIds, date, selectProperties, orderBy, auxproperty, 0L);
    }

    /**
     * The first enabled, audited BOM of the master material (bd_material) created by the org, effective at the date
     * by its version, of one of the BOM types (none: any), the production version's BOM when one is given, with
     * the aux property (or none) and the configured code when they are given; null when none fits. The whole BOM
     * is returned: selectProperties and orderBy are not applied.
     */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date date, String selectProperties, String orderBy, DynamicObject auxproperty,
            Long configCode) {
        Object versionBom = manuversion == null ? null : Values.pkOf(manuversion.get("bom"));
        for (DynamicObject bom : Host.store().all(BOM)) {
            resolve(bom);
            DynamicObject mft = bom.getDynamicObject("material");
            DynamicObject version = bom.getDynamicObject("version");
            if (mft == null || !Values.same(mft.get("masterid"), material) || bom.getLong("createorg") != orgId
                    || !"1".equals(bom.getString("enable")) || !"C".equals(bom.getString("status"))
                    || (versionBom != null && !Values.same(versionBom, bom.getPkValue()))
                    || (bomTypeIds != null && !bomTypeIds.isEmpty() && !bomTypeIds.contains(bom.getLong("type")))
                    || (auxproperty != null && bom.getLong("auxproperty") != 0L && !Values.same(auxproperty, bom.get("auxproperty")))
                    || (configCode != null && configCode != 0L && bom.getLong("configuredcode") != configCode)) {
                continue;
            }
            Date from = version == null || !version.containsProperty("effectdate") ? null : version.getDate("effectdate");
            Date to = version == null || !version.containsProperty("invaliddate") ? null : version.getDate("invaliddate");
            if (date == null || ((from == null || !date.before(from)) && (to == null || !date.after(to)))) {
                return bom;
            }
        }
        return null;
    }

    /** Loads the references of the BOM and its rows that the store holds as primary keys. */
    private static DynamicObject resolve(DynamicObject bom) {
        refs(bom, HEAD_REFS);
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            refs(row, ENTRY_REFS);
        }
        return bom;
    }

    private static void refs(DynamicObject o, String[][] refs) {
        for (String[] r : refs) {
            Object v = o.containsProperty(r[0]) ? o.get(r[0]) : null;
            if (!(v instanceof DynamicObject) && !Values.emptyPk(v)) {
                o.set(r[0], Host.store().reference(r[1], v));
            }
        }
    }
}
