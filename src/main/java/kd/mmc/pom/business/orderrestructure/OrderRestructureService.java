package kd.mmc.pom.business.orderrestructure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Server-side rules of the restructure bill (pom_restructurbill): its return (ret), scrap and demand (mrq) rows,
 * built from component-list rows or BOM rows, received quantities from the component list, and target
 * operations.
 */
public class OrderRestructureService {

    /** The accounting org of an inventory org: the org itself when it is one, else the nearest one above it. */
    public static DynamicObject queryAccountingByInventory(DynamicObject org) {
        // No org gives null without a lookup.
        if (org == null) {
            return null;
        }
        DynamicObject self = BusinessDataServiceHelper.loadSingleFromCache(org.getPkValue(), "bos_org");
        // An org not found in bos_org falls through to the lookup of the orgs above it.
        if (self != null && self.getBoolean("fisaccounting")) {
            return self;
        }
        List<Long> above = OrgUnitServiceHelper.getFromOrgs("04", org.getLong("id"), "10");
        // Only the first org returned is used. An empty result gives null.
        return above.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(above.get(0), "bos_org");
    }

    /** The component list (pom_mftstock) of the production order entry, with its rows, or null. */
    public static DynamicObject queryMftStockForReceivedBaseQty(long orderEntryId) {
        return BusinessDataServiceHelper.loadSingle("pom_mftstock",
                "id,stockentry.materialid,stockentry.processseq,stockentry.oprno,stockentry.configuredcode,stockentry.actissueqty",
                new QFilter[]{new QFilter("orderentryid", "=", orderEntryId)});
    }

    /**
     * The base quantity already issued of the material at the operation (process sequence and operation
     * number) in the component list: the sum of actissueqty of its rows with that material, operation and
     * configured code (none: rows without one). Zero without a component list.
     */
    public static BigDecimal calReceivedBaseQty(long mftMaterialId, String oprParent, String oprNo,
            DynamicObject configuredCode, DynamicObject stockBill) {
        BigDecimal qty = BigDecimal.ZERO;
        if (stockBill == null) {
            return qty;
        }
        // 0 stands for "no configured code", so a null code matches only rows whose code is also
        // empty.
        long codeId = configuredCode == null ? 0L : configuredCode.getLong("id");
        for (DynamicObject row : stockBill.getDynamicObjectCollection("stockentry")) {
            DynamicObject code = row.getDynamicObject("configuredcode");
            // Operation texts are trimmed and null counts as blank, so " 10" matches "10" and null
            // matches "".
            if (row.getLong("materialid_id") == mftMaterialId
                    && StringUtils.equals(text(oprParent), text(row.getString("processseq")))
                    && StringUtils.equals(text(oprNo), text(row.getString("oprno")))
                    && (code == null ? 0L : code.getLong("id")) == codeId) {
                qty = qty.add(row.getBigDecimal("actissueqty"));
            }
        }
        return qty;
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /** The names of the entity's properties. */
    public static Set<String> getAllProperties(String entity) {
        // Keeps the metadata's property order.
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    /** Appends return rows from the chosen component-list rows (map values), in their order on the list. */
    public static void addRetstockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
        addFromStock(model, stockEntries, "ret", "retmaterialunitid");
    }

    /** Appends scrap rows from the chosen component-list rows (map values), in their order on the list. */
    public static void addScrapStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntries) {
        addFromStock(model, stockEntries, "scrap", "scrapmaterialunit");
    }

    private static void addFromStock(IDataModel model, Map<String, DynamicObject> stockEntries, String p, String unitField) {
        List<DynamicObject> rows = new ArrayList<>(stockEntries.values());
        // Sorted by the row's seq, so the new rows follow the component list's order whatever the
        // map's order.
        rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        for (DynamicObject s : rows) {
            int row = model.createNewEntryRow(p + "stockentry");
            DynamicObject mft = s.getDynamicObject("materialid");
            // Material and unit come from the master of the manufacturing material. Without one,
            // both stay unset.
            DynamicObject material = mft == null ? null : mft.getDynamicObject("masterid");
            set(model, p + "mftmaterial", mft, row);
            set(model, p + "material", material, row);
            set(model, unitField, material == null ? null : material.get("baseunit"), row);
            set(model, p + "oprparent", s.get("processseq"), row);
            set(model, p + "oprno", s.get("oprno"), row);
            set(model, p + "configuredcode", s.get("configuredcode"), row);
            set(model, p + "supplymode", s.get("supplymode"), row);
            set(model, p + "supplyorgid", s.get("supplyorgid"), row);
            set(model, p + "supplierid", s.get("supplierid"), row);
            set(model, p + "qtynumerator", s.get("qtynumerator"), row);
        }
    }

    /** Appends return rows from the chosen BOM rows of pom_querybomconfig (map keyed by their seq). */
    public static void addRetstockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
        addFromBom(model, bomRows, "ret", "retmaterialunitid", "retoprparent", "retoprno");
    }

    /** Appends scrap rows from the chosen BOM rows of pom_querybomconfig (map keyed by their seq). */
    public static void addScrapStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
        addFromBom(model, bomRows, "scrap", "scrapmaterialunit", "scrapoprparent", "scrapoprno");
    }

    /** Appends demand rows (source type "A", from the BOM) from the chosen BOM rows of pom_querybomconfig. */
    public static void addMrpStockentry(IDataModel model, Map<String, DynamicObject> bomRows) {
        addFromBom(model, bomRows, "mrq", "mrqbaseunitid", "mrqprocessseq", "mrqoprno");
    }

    private static void addFromBom(IDataModel model, Map<String, DynamicObject> bomRows, String p, String unitField,
            String seqField, String oprField) {
        List<String> keys = new ArrayList<>(bomRows.keySet());
        // Keys must be integer text, or parseInt throws. Numeric order puts "9" before "10", which
        // text order would not.
        keys.sort(Comparator.comparingInt(Integer::parseInt));
        for (String key : keys) {
            DynamicObject b = bomRows.get(key);
            int row = model.createNewEntryRow(p + "stockentry");
            // Only demand rows get the source type, denominator, quantity type and auxiliary
            // property.
            if ("mrq".equals(p)) {
                set(model, "mrqsourcetype", "A", row);
                set(model, "mrqqtydenominator", b.get("entryqtydenominator"), row);
                set(model, "mrqqtytype", b.get("entryqtytype"), row);
                set(model, "mrqauxpropertyid", b.get("entryauxproperty"), row);
            }
            set(model, p + "mftmaterial", b.get("entrymaterial"), row);
            set(model, p + "material", b.get("entrymaterialid"), row);
            set(model, unitField, b.get("baseunit"), row);
            set(model, p + "qtynumerator", b.get("entryqtynumerator"), row);
            set(model, seqField, b.get("entryprocessseq"), row);
            set(model, oprField, b.get("entryoperationnumber"), row);
            set(model, p + "configuredcode", b.get("entryconfiguredcode"), row);
            set(model, p + "supplymode", b.get("entryownertype"), row);
            set(model, p + "supplyorgid", b.get("entrysupplyorg"), row);
            set(model, p + "supplierid", b.get("entryowner"), row);
        }
    }

    /** Sets a row value the source has; empty values (null, blank, id 0) are left out. */
    private static void set(IDataModel model, String field, Object value, int row) {
        // Emptiness is judged on the primary key of a base-data value, but the value itself is
        // what gets set.
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // Only a Long zero counts as empty. A BigDecimal zero reads "0", is not blank, and is set.
        if (v == null || StringUtils.isBlank(v.toString()) || (v instanceof Long && (Long) v == 0L)) {
            return;
        }
        model.setValue(field, value, row);
    }

    /**
     * Rebuilds each bill's target operations (toentryentity) from its source operations (srcentryentity): one
     * row per source row, unchanged (tochangetype "A"), each to* field taken from the src* field of that name.
     */
    public static void createRestructToEntity(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection target = bill.getDynamicObjectCollection("toentryentity");
            // Existing target rows are dropped, so every call rebuilds from the source rows alone.
            target.clear();
            for (DynamicObject src : bill.getDynamicObjectCollection("srcentryentity")) {
                DynamicObject row = target.addNew();
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    // The "to" prefix is swapped for "src", e.g. "tooprno" is read from
                    // "srcoprno". A to* field with no src* twin stays empty.
                    String from = "src" + p.getName().substring(Math.min(2, p.getName().length()));
                    if (p.getName().startsWith("to") && src.getDynamicObjectType().getProperty(from) != null) {
                        row.set(p.getName(), src.get(from));
                    }
                }
                // Set after the copy, so it overrides any value copied for this field.
                row.set("tochangetype", "A");
                // seq counts from 1 in source order: the third source row gets seq 3.
                row.set("seq", target.size());
            }
        }
    }

    /** A modal form of formId with the caption, whose close returns to the plug-in under actionId. */
    public static FormShowParameter importBom(String caption, AbstractFormPlugin plugin, String actionId, String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }
}
