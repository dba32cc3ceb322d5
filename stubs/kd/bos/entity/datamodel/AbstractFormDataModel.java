// Host platform stand-in: the form's data model. setValue on a changed value fires
// propertyChanged at once (not for an equal value, not between beginInit/endInit); base data set
// by id loads the referenced object; entry fields without a row index use the entry's current row.
// New data takes the run's org as its main org.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.ModelListener;
import kd.bos.runner.Query;
import kd.bos.runner.Values;

public class AbstractFormDataModel implements IBillModel {
    private final MainEntityType type;
    private final ModelListener listener;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, ModelListener listener) {
        this.type = type;
        this.listener = listener;
        this.data = new DynamicObject(type);
    }

    public void createNewData() {
        data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.MainOrgProp) {
                data.set(p.getName(), Host.orgId());
            }
        }
        currentRows.clear();
        changed = false;
    }

    /** Loads the stored object; false when the store has none. */
    public boolean load(Object pk) {
        DynamicObject o = Host.store().load(type.getName(), pk);
        if (o == null) {
            return false;
        }
        data = o;
        currentRows.clear();
        changed = false;
        return true;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub, so the same object comes back either way,
     * whereas the platform returns the data with all its entry rows loaded when true is passed.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        DynamicProperty entry = type.findEntryOf(key);
        return entry == null ? (type.getProperty(key) != null ? type.getProperty(key) : type.findEntry(key))
                : entry.getItemType().getProperty(key);
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    // ---- entries

    private DynamicProperty entryProp(String entry) {
        DynamicProperty p = type.findEntry(entry);
        if (p == null) {
            throw new IllegalArgumentException("entry not found: " + type.getName() + "." + entry);
        }
        return p;
    }

    /** The entry that holds this entry, or null for a top-level entry. */
    private DynamicProperty ownerEntry(DynamicProperty entry) {
        DynamicObjectType owner = entry.getParent();
        if (owner == type) {
            return null;
        }
        return type.findEntry(owner.getName());
    }

    private DynamicObjectCollection rows(DynamicProperty entry, int parentRow) {
        DynamicProperty owner = ownerEntry(entry);
        if (owner == null) {
            return data.getDynamicObjectCollection(entry.getName());
        }
        int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(owner.getName());
        DynamicObjectCollection ownerRows = rows(owner, -1);
        if (pr < 0 || pr >= ownerRows.size()) {
            return new DynamicObjectCollection(entry.getItemType(), null);
        }
        return ownerRows.get(pr).getDynamicObjectCollection(entry.getName());
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entryProp(entry), -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        String k = entry.toLowerCase();
        if (currentRows.containsKey(k)) {
            return currentRows.get(k);
        }
        return getEntryRowCount(entry) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }

    public int createNewEntryRow(String entry) {
        DynamicProperty p = entryProp(entry);
        DynamicObjectCollection rows = rows(p, -1);
        rows.addNew();
        int row = rows.size() - 1;
        setEntryCurrentRowIndex(entry, row);
        listener.afterAddRow(new AfterAddRowEventArgs(p, new RowDataEntity[]{new RowDataEntity(row, rows.get(row))}, parentRow(p)));
        return row;
    }

    /** The current row of the entry that holds this entry; -1 for a top-level entry. */
    private int parentRow(DynamicProperty entry) {
        DynamicProperty owner = ownerEntry(entry);
        return owner == null ? -1 : getEntryCurrentRowIndex(owner.getName());
    }

    public int insertEntryRow(String entry, int row) {
        DynamicProperty p = entryProp(entry);
        DynamicObjectCollection rows = rows(p, -1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(p.getItemType()));
        renumber(rows);
        setEntryCurrentRowIndex(entry, at);
        listener.afterAddRow(new AfterAddRowEventArgs(p, new RowDataEntity[]{new RowDataEntity(at, rows.get(at))}, parentRow(p)));
        return at;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicProperty p = entryProp(entry);
        DynamicObjectCollection rows = rows(p, -1);
        int count = setter.getCount();
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            for (String field : setter.getFields()) {
                row.set(field, refValue(p.getItemType().getProperty(field), setter.get(field, i)));
            }
            added[i] = new RowDataEntity(idx[i], row);
        }
        if (count > 0) {
            listener.afterAddRow(new AfterAddRowEventArgs(p, added, parentRow(p)));
        }
        return idx;
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicProperty p = entryProp(entry);
        DynamicObjectCollection rows = rows(p, -1);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        setEntryCurrentRowIndex(entry, rows.isEmpty() ? -1 : Math.min(sorted[0], rows.size() - 1));
        listener.afterDeleteRow(new AfterDeleteRowEventArgs(p, rowIndexes));
    }

    public void deleteEntryData(String entry) {
        rows(entryProp(entry), -1).clear();
        setEntryCurrentRowIndex(entry, -1);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    // ---- values

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicObject target = target(key, row, parentRow);
        return target == null ? null : target.get(key);
    }

    /** The head, or the entry row that holds the field (null when the row is missing). */
    private DynamicObject target(String key, int row, int parentRow) {
        DynamicProperty entry = type.findEntryOf(key);
        if (entry == null) {
            if (type.getProperty(key) == null) {
                throw new IllegalArgumentException("field not found: " + type.getName() + "." + key);
            }
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry.getName());
        return r < 0 || r >= rows.size() ? null : rows.get(r);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicProperty entry = type.findEntryOf(key);
        int r = entry == null ? -1 : (row >= 0 ? row : getEntryCurrentRowIndex(entry.getName()));
        DynamicObject target = target(key, r, parentRow);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + r + " in " + entry.getName() + " for " + key);
        }
        DynamicProperty p = target.getDynamicObjectType().getProperty(key);
        Object was = target.get(key);
        Object old = snapshot(was);
        target.set(key, refValue(p, value));
        Object now = target.get(key);
        Host.log("set " + key + (entry == null ? "" : "[" + r + "]") + " " + Host.show(now));
        if (initDepth == 0 && !Values.same(old, snapshot(now))) {
            changed = true;
            DynamicProperty owner = entry == null ? null : ownerEntry(entry);
            ChangeData cd = new ChangeData(target, r, parentRow >= 0 || owner == null ? parentRow
                    : getEntryCurrentRowIndex(owner.getName()), was instanceof DynamicObject ? was : old, now);
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{cd}));
        }
    }

    /** What a value is compared by: a reference by its key, several by their keys. */
    private static Object snapshot(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                pks.add(Values.pkOf(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r));
            }
            return pks.toString();
        }
        return Values.pkOf(v);
    }

    /** Base data given by id is loaded from the store; multi base data takes ids or objects. */
    private Object refValue(DynamicProperty p, Object value) {
        if (p == null || value == null) {
            return value;
        }
        if (p.isRef() && !(value instanceof DynamicObject)) {
            return Values.emptyPk(value) ? null : Host.store().reference(p.getRefEntity(), value);
        }
        if ("mulbasedata".equals(p.getKind()) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(p.getItemType(), null);
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
            for (Object item : items) {
                rows.addNew().set("fbasedataid", refValue(p.getItemType().getProperty("fbasedataid"), item));
            }
            return rows;
        }
        return value;
    }

    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    public void setItemValueByNumber(String key, String number, int row) {
        DynamicProperty p = (DynamicProperty) getProperty(key);
        List<DynamicObject> found = number == null ? new ArrayList<>()
                : Query.load(p.getRefEntity(), new QFilter[]{new QFilter("number", "=", number)}, null);
        setValue(key, found.isEmpty() ? null : found.get(0), row);
    }

    // ---- state

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean getDataChanged() {
        return changed;
    }

    /** What changed, as a text; empty when nothing did. */
    public String getChangeDesc() {
        return changed ? "data changed" : "";
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * This does nothing in this stub, whereas the platform writes the model's current data to the
     * form's page cache.
     */
    public void updateCache() {
    }

    /**
     * This does nothing in this stub, so blank entry rows stay in place, whereas the platform
     * removes entry rows that hold no data.
     */
    public void clearNoDataRow() {
    }

    /**
     * As with clearNoDataRow, nothing is removed in this stub, unlike the platform, which removes
     * entry rows without data.
     */
    public void forceClearNoDataRow() {
    }
}
