// Host platform stand-in: evaluates QFilters and query select strings in memory over the store.
// Dotted paths go through referenced objects and entry rows; entries named in a query's select,
// filters or order are joined row by row (an empty entry gives one row with empty values).
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One joined row: the head object and the bound row of each joined entry (null: none). */
    static final class Ctx {
        final DynamicObject head;
        final Map<String, DynamicObject> rows = new LinkedHashMap<>();

        Ctx(DynamicObject head) {
            this.head = head;
        }

        Ctx with(String entry, DynamicObject row) {
            Ctx c = new Ctx(head);
            c.rows.putAll(rows);
            c.rows.put(entry, row);
            return c;
        }
    }

    /** Select columns as {path, alias}: "a.b", "a.b as x" and "a.b x" are understood. */
    public static List<String[]> columns(String select) {
        List<String[]> cols = new ArrayList<>();
        if (select == null) {
            return cols;
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                cols.add(new String[]{words[0], words[words.length - 1]});
            } else if (words.length == 2) {
                cols.add(new String[]{words[0], words[1]});
            } else {
                cols.add(new String[]{s, s});
            }
        }
        return cols;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return matches(new Ctx(obj), filters);
    }

    static boolean matches(Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !eval(ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean eval(Ctx ctx, QFilter f) {
        boolean r = f.isConstant() ? f.test(null) : f.test(values(ctx, f.getProperty()));
        for (Object[] nest : f.getNests()) {
            boolean n = eval(ctx, (QFilter) nest[1]);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    /** The stored objects of the entity that pass the filters, in store order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Host.store().all(entity)) {
            if (matches(new Ctx(o), filters)) {
                out.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Ctx> ctxs = new ArrayList<>();
            for (DynamicObject o : out) {
                ctxs.add(new Ctx(o));
            }
            sort(ctxs, orderBy);
            out.clear();
            for (Ctx c : ctxs) {
                out.add(c.head);
            }
        }
        return out;
    }

    /** Flat rows keyed by the select's names, one per joined entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> cols = columns(select);
        DynamicObjectType headType = Host.type(entity);
        List<String> paths = new ArrayList<>();
        for (String[] c : cols) {
            paths.add(c[0]);
        }
        collectFilterPaths(filters, paths);
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    paths.add(o.trim().split("\\s+")[0]);
                }
            }
        }
        List<String> joins = new ArrayList<>();
        for (String p : paths) {
            addJoins(headType, p, joins);
        }
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject o : Host.store().all(entity)) {
            for (Ctx c : expand(new Ctx(o), joins)) {
                if (matches(c, filters)) {
                    ctxs.add(c);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(ctxs, orderBy);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        for (String[] c : cols) {
            rowType.addProperty(new DynamicProperty(c[1], "any", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Ctx c : ctxs) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] col : cols) {
                List<Object> vs = values(c, col[0]);
                row.set(col[1], flat(vs.isEmpty() ? null : vs.get(0)));
            }
            result.add(row);
        }
        return result;
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static void collectFilterPaths(QFilter[] filters, List<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            if (!f.isConstant()) {
                paths.add(f.getProperty());
            }
            for (Object[] n : f.getNests()) {
                collectFilterPaths(new QFilter[]{(QFilter) n[1]}, paths);
            }
        }
    }

    /** Adds the entries a path walks through, outer ones first, as dotted entry chains. */
    private static void addJoins(DynamicObjectType type, String path, List<String> joins) {
        String[] segs = path.split("\\.");
        String chain = null;
        DynamicObjectType t = type;
        for (String seg : segs) {
            DynamicProperty p = t.getProperty(seg);
            if (p == null || !"entry".equals(p.getKind()) || p.getItemType() == null) {
                break;
            }
            chain = chain == null ? p.getName().toLowerCase() : chain + "." + p.getName().toLowerCase();
            if (!joins.contains(chain)) {
                joins.add(chain);
            }
            t = p.getItemType();
        }
    }

    private static List<Ctx> expand(Ctx start, List<String> joins) {
        List<Ctx> ctxs = new ArrayList<>();
        ctxs.add(start);
        for (String chain : joins) {
            List<Ctx> next = new ArrayList<>();
            int dot = chain.lastIndexOf('.');
            String entry = chain.substring(dot + 1);
            for (Ctx c : ctxs) {
                DynamicObject owner = dot < 0 ? c.head : c.rows.get(chain.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(entry);
                if (rows == null || rows.isEmpty()) {
                    next.add(c.with(chain, null));
                } else {
                    for (DynamicObject r : rows) {
                        next.add(c.with(chain, r));
                    }
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The values found at a dotted path; several when it fans out over unjoined rows. */
    static List<Object> values(Ctx ctx, String path) {
        List<Object> out = new ArrayList<>();
        walk(ctx, ctx.head, "", path.split("\\."), 0, out);
        return out;
    }

    private static void walk(Ctx ctx, Object cur, String chain, String[] segs, int i, List<Object> out) {
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        DynamicProperty p = obj.getDynamicObjectType().getProperty(seg);
        if (p != null && "entry".equals(p.getKind())) {
            String c = chain.isEmpty() ? p.getName().toLowerCase() : chain + "." + p.getName().toLowerCase();
            if (i == segs.length - 1) {
                out.add(obj.get(seg));
                return;
            }
            if (ctx.rows.containsKey(c) && obj == ownerOf(ctx, c)) {
                walk(ctx, ctx.rows.get(c), c, segs, i + 1, out);
            } else {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(seg);
                if (rows.isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject r : rows) {
                    walk(ctx, r, c, segs, i + 1, out);
                }
            }
            return;
        }
        Object v = obj.get(seg);
        if (i == segs.length - 1) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r);
                }
                if (((DynamicObjectCollection) v).isEmpty()) {
                    out.add(null);
                }
            } else {
                out.add(v);
            }
            return;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : rows) {
                if ("fbasedataid".equalsIgnoreCase(segs[i + 1]) || !r.containsProperty("fbasedataid")) {
                    walk(ctx, r, chain, segs, i + 1, out);
                } else {
                    walk(ctx, r.get("fbasedataid"), chain, segs, i + 1, out);
                }
            }
            return;
        }
        walk(ctx, v, chain, segs, i + 1, out);
    }

    private static DynamicObject ownerOf(Ctx ctx, String chain) {
        int dot = chain.lastIndexOf('.');
        return dot < 0 ? ctx.head : ctx.rows.get(chain.substring(0, dot));
    }

    private static void sort(List<Ctx> ctxs, String orderBy) {
        Comparator<Ctx> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Ctx> c = (a, b) -> {
                List<Object> va = values(a, w[0]);
                List<Object> vb = values(b, w[0]);
                return Values.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            Collections.sort(ctxs, cmp);
        }
    }
}
