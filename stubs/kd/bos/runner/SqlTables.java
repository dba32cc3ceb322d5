// Host platform stand-in: the tables behind the entities, for raw SQL. The forms' metadata names the
// table of an entity, an entry or a multi-select field ("table"), and a field's column where it is not
// "f" + its name ("column"). Before a statement, each such table that it names is made afresh in H2
// from the stored objects: a bill's row has its id as fid; an entry row has fentryid and its bill's
// fid; a multi-select row has fpkid, its owner's fid and fbasedataid. After an update, what the
// statement changed in the rows of bills and entries is written back to the stored objects.
package kd.bos.runner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SqlTables {
    /** A row written to H2: its table, id column and values, and the stored bill it belongs to. */
    private static final class Written {
        final String table;
        final String idColumn;
        final Map<String, Object> values;
        final DynamicObject bill;

        Written(String table, String idColumn, Map<String, Object> values, DynamicObject bill) {
            this.table = table;
            this.idColumn = idColumn;
            this.values = values;
            this.bill = bill;
        }
    }

    private static final List<Written> WRITTEN = new ArrayList<>();

    private SqlTables() {
    }

    /** A value as JDBC takes it: references by primary key, dates as timestamps. */
    public static Object jdbc(Object v) {
        v = Values.pkOf(v);
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    /** Makes the tables that the statement names from the stored objects. */
    public static synchronized void fill(Connection c, String sql) throws SQLException {
        WRITTEN.clear();
        String text = sql.toLowerCase();
        Map<String, Map<String, DynamicProperty>> tables = new LinkedHashMap<>();
        Set<String> entities = new LinkedHashSet<>();
        for (String key : Meta.keys()) {
            if (columns(Host.type(key), "fid", text, tables)) {
                entities.add(key);
            }
        }
        Set<String> seen = new HashSet<>();
        for (String key : entities) {
            if (seen.add(Meta.table(key))) {
                for (DynamicObject o : Host.store().all(key)) {
                    rows(o, "fid", null, o, tables);
                }
            }
        }
        try (Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, DynamicProperty>> t : tables.entrySet()) {
                List<String> cols = new ArrayList<>();
                for (Map.Entry<String, DynamicProperty> col : t.getValue().entrySet()) {
                    cols.add(col.getKey() + " " + sqlType(col.getValue()));
                }
                st.execute("drop table if exists " + t.getKey());
                st.execute("create table " + t.getKey() + " (" + String.join(", ", cols) + ")");
            }
        }
        for (Written w : WRITTEN) {
            String[] cols = w.values.keySet().toArray(new String[0]);
            try (PreparedStatement ps = c.prepareStatement("insert into " + w.table + " (" + String.join(", ", cols)
                    + ") values (" + "?, ".repeat(cols.length - 1) + "?)")) {
                for (int i = 0; i < cols.length; i++) {
                    ps.setObject(i + 1, jdbc(w.values.get(cols[i])));
                }
                ps.executeUpdate();
            }
        }
    }

    /** Adds the columns of the type's tables that the statement names; true when it names one. */
    private static boolean columns(DynamicObjectType t, String idColumn, String text, Map<String, Map<String, DynamicProperty>> tables) {
        String table = t.getTable() == null ? null : t.getTable().toLowerCase();
        boolean named = table != null && Pattern.compile("\\b" + Pattern.quote(table) + "\\b").matcher(text).find();
        Map<String, DynamicProperty> cols = named ? tables.computeIfAbsent(table, k -> new LinkedHashMap<>()) : new LinkedHashMap<>();
        if (!"fid".equals(idColumn)) {
            cols.put("fid", null);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                named |= columns(p.getItemType(), "entry".equals(p.getKind()) ? "fentryid" : "fpkid", text, tables);
            } else {
                cols.put("id".equals(p.getName()) ? idColumn : p.getColumn(), p);
            }
        }
        return named;
    }

    /** Notes the rows of the object and of its entries and multi-select fields that go to the tables. */
    private static void rows(DynamicObject o, String idColumn, Object ownerPk, DynamicObject bill, Map<String, Map<String, DynamicProperty>> tables) {
        DynamicObjectType t = o.getDynamicObjectType();
        Map<String, Object> values = new LinkedHashMap<>();
        if (ownerPk != null) {
            values.put("fid", ownerPk);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    rows(r, "entry".equals(p.getKind()) ? "fentryid" : "fpkid", o.getPkValue(), bill, tables);
                }
            } else {
                values.put("id".equals(p.getName()) ? idColumn : p.getColumn(), o.hasValue(p.getName()) ? o.getRaw(p.getName()) : p.defaultValue());
            }
        }
        if (t.getTable() != null && tables.containsKey(t.getTable().toLowerCase())) {
            WRITTEN.add(new Written(t.getTable().toLowerCase(), idColumn, values, bill));
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p == null ? "long" : p.getKind()) {
            case "long": case "basedata": return "bigint";
            case "integer": return "int";
            case "decimal": return "decimal(38, 10)";
            case "boolean": return "boolean";
            case "date": return "timestamp";
            default: return "varchar";
        }
    }

    /** Writes what an update changed in the rows of bills and entries back to the stored objects. */
    public static synchronized void readBack(Connection c) throws SQLException {
        Map<String, Map<Object, Map<String, Object>>> now = new HashMap<>();
        Map<String, DynamicObject> changed = new LinkedHashMap<>();
        for (Written w : WRITTEN) {
            if ("fpkid".equals(w.idColumn)) {
                continue;
            }
            if (!now.containsKey(w.table)) {
                now.put(w.table, read(c, w.table, w.idColumn));
            }
            Object pk = w.values.get(w.idColumn);
            Map<String, Object> row = now.get(w.table).get(Values.normalizePk(pk));
            if (row == null) {
                continue;
            }
            String entity = w.bill.getDynamicObjectType().getName();
            String key = entity + "/" + w.bill.getPkValue();
            DynamicObject bill = changed.containsKey(key) ? changed.get(key) : Host.store().load(entity, w.bill.getPkValue());
            DynamicObject target = find(bill, pk);
            for (IDataEntityProperty ip : target.getDynamicObjectType().getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (!p.isCollection() && !"id".equals(p.getName()) && !Values.same(row.get(p.getColumn()), w.values.get(p.getColumn()))) {
                    target.set(p.getName(), row.get(p.getColumn()));
                    changed.put(key, bill);
                }
            }
        }
        for (DynamicObject bill : changed.values()) {
            Host.store().save(bill);
        }
    }

    /** The rows of the table by their id, with lower-case column names and dates as dates. */
    private static Map<Object, Map<String, Object>> read(Connection c, String table, String idColumn) throws SQLException {
        Map<Object, Map<String, Object>> rows = new HashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
                }
                rows.put(Values.normalizePk(row.get(idColumn)), row);
            }
        }
        return rows;
    }

    /** The object or entry row of that primary key within the bill (the bill is only read). */
    static DynamicObject find(DynamicObject o, Object pk) {
        if (Values.same(o.getPkValue(), pk)) {
            return o;
        }
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            if ("entry".equals(((DynamicProperty) ip).getKind()) && o.hasValue(ip.getName())) {
                for (DynamicObject r : o.getDynamicObjectCollection(ip.getName())) {
                    DynamicObject f = find(r, pk);
                    if (f != null) {
                        return f;
                    }
                }
            }
        }
        return null;
    }
}
