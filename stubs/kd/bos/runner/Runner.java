// Host platform stand-in: the runner. It does the host's part: it loads a run script (JSON),
// fills the store and the H2 database, opens the form with its plug-ins as the host would,
// replays the user's steps and prints what the host was told, then the form's data.
// Usage: java -cp ... kd.bos.runner.Runner script.json
package kd.bos.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;


import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Runner {
    private FormView view;
    private final List<Object> plugins = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner script.json");
            System.exit(2);
        }
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (String line : run(script)) {
            System.out.println(line);
        }
    }

    /** Runs a script and returns the printed lines. */
    public static List<String> run(String script) {
        return new Runner().execute(JSON.parseObject(script, Feature.OrderedField));
    }

    private List<String> execute(JSONObject s) {
        Host.reset();
        DB.reset();
        Algo.reset();
        Host.setUser(s.getLongValue("user") == 0 ? 1L : s.getLongValue("user"), s.containsKey("org") ? s.getLongValue("org") : 100L);
        for (Object r : array(s, "revoke")) {
            Host.revoke(r.toString());
        }
        JSONObject types = s.getJSONObject("types");
        if (types != null) {
            for (String entity : types.keySet()) {
                Host.defineType(entity, types.getJSONObject(entity));
            }
        }
        JSONObject data = s.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object o : data.getJSONArray(entity)) {
                    Host.store().save(Host.store().fromJson(Host.type(entity), (JSONObject) o));
                }
            }
        }
        for (Object sql : array(s, "sql")) {
            DB.execute(DBRoute.of("sql"), sql.toString());
        }
        JSONObject caches = s.getJSONObject("cachedDataSets");
        if (caches != null) {
            for (String id : caches.keySet()) {
                JSONObject ds = caches.getJSONObject(id);
                List<Object[]> rows = new ArrayList<>();
                for (Object row : ds.getJSONArray("rows")) {
                    rows.add(((JSONArray) row).stream().map(Runner::javaValue).toArray());
                }
                Algo.putCacheDataSet(id, new MemDataSet(ds.getJSONArray("fields").toArray(new String[0]), rows));
            }
        }
        for (Object l : array(s, "locks")) {
            JSONArray lock = (JSONArray) l;
            kd.bos.form.operate.MutexHelper.require(lock.getString(0), lock.getString(1), lock.getString(2), true, new StringBuilder());
        }
        for (Object p : array(s, "plugins")) {
            try {
                plugins.add(Class.forName(p.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + p, e);
            }
        }
        String form = s.getString("form");
        if (form != null) {
            step(() -> open(form, s));
        }
        for (Object st : array(s, "steps")) {
            JSONObject step = (JSONObject) st;
            if (view == null && !step.containsKey("push")) {
                throw new IllegalStateException("no form is open for step " + step);
            }
            step(() -> replay(step));
        }
        List<String> out = Host.journal();
        if (view != null && !(view instanceof ListView)) {
            out.add("data " + JSON.toJSONString(dump(view.model().getDataEntity()), com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
        }
        return out;
    }

    private static JSONArray array(JSONObject s, String key) {
        JSONArray a = s.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** Runs one step; what a plug-in throws is printed and the run goes on. */
    private static void step(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | Error e) {
            Throwable t = e;
            while (t.getCause() != null && t.getCause() != t) {
                t = t.getCause();
            }
            Host.log("exception: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private void open(String form, JSONObject s) {
        boolean list = false;
        boolean bill = false;
        for (Object p : plugins) {
            list |= p instanceof AbstractListPlugin;
            bill |= p instanceof AbstractBillPlugIn;
        }
        Object pk = s.get("pk");
        FormShowParameter param;
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(form);
            param = lp;
        } else if (bill || pk != null) {
            param = new BillShowParameter();
            param.setFormId(form);
            ((BillShowParameter) param).setPkId(pk == null ? null : javaValue(pk));
        } else {
            param = new FormShowParameter();
            param.setFormId(form);
        }
        if (pk != null || s.containsKey("status")) {
            param.setStatus(OperationStatus.valueOf(s.getString("status") == null ? "EDIT" : s.getString("status")));
        }
        customParams(s.getJSONObject("params"), param);
        view = list ? new ListView(form, param) : new FormView(form, param);
        JSONObject parent = s.getJSONObject("parent");
        if (parent != null) {
            // a parent list ("list": true) is shown with its custom params ("params")
            FormShowParameter pp = parent.getBooleanValue("list") ? new ListShowParameter() : new FormShowParameter();
            pp.setFormId(parent.getString("form"));
            customParams(parent.getJSONObject("params"), pp);
            FormView pv = new FormView(parent.getString("form"), pp);
            if (parent.get("pk") != null) {
                pv.model().load(javaValue(parent.get("pk")));
            }
            JSONObject values = parent.getJSONObject("values");
            if (values != null) {
                pv.model().beginInit();
                for (String k : values.keySet()) {
                    pv.model().setValue(k, javaValue(values.get(k)));
                }
                pv.model().endInit();
            }
            view.setParentView(pv);
            param.setParentFormId(parent.getString("form"));
        }
        for (Object p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                view.addPlugin((AbstractFormPlugin) p);
            }
        }
        EventObject e = new EventObject(view);
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(e));
        if (list && !view.getMeta().getBooleanValue("bind")) {
            return;
        }
        if (pk != null && !list) {
            if (!view.model().load(javaValue(pk))) {
                throw new IllegalArgumentException("no " + form + " " + pk + " in the store");
            }
            view.fire(p -> p.afterLoadData(e));
        } else {
            view.model().createNewData();
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
    }

    private static void customParams(JSONObject params, FormShowParameter param) {
        if (params != null) {
            for (String k : params.keySet()) {
                param.setCustomParam(k, javaValue(params.get(k)));
            }
        }
    }

    /** JSON values as the host hands them on: whole numbers as Long, decimals as BigDecimal. */
    public static Object javaValue(Object v) {
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private Control control(String key) {
        Control c = view.getControl(key);
        if (c == null) {
            c = new Control();
            c.init(key, view);
        }
        return c;
    }

    private void replay(JSONObject st) {
        int row = st.containsKey("row") ? st.getIntValue("row") : -1;
        if (st.containsKey("set")) {
            String key = st.getString("set");
            view.model().setValue(key, value(st.get("value")), row);
        } else if (st.containsKey("click")) {
            Control c = control(st.getString("click"));
            BeforeClickEvent be = new BeforeClickEvent(c);
            List<ClickListener> ls = view.listeners(c.getKey(), "click");
            for (ClickListener l : ls) {
                l.beforeClick(be);
            }
            if (be.isCancel()) {
                Host.log("click " + c.getKey() + " cancelled");
                return;
            }
            for (ClickListener l : ls) {
                l.click(new EventObject(c));
            }
        } else if (st.containsKey("item")) {
            String item = st.getString("item");
            List<AbstractFormPlugin> ls = st.containsKey("toolbar") ? view.listeners(st.getString("toolbar"), "item")
                    : view.listenersOfKind("item");
            if (view instanceof ListView && !st.containsKey("toolbar")) {
                // the list's own toolbar reaches every list plug-in without registration
                for (Object p : plugins) {
                    if (p instanceof AbstractListPlugin && !ls.contains(p)) {
                        ls.add((AbstractFormPlugin) p);
                    }
                }
            }
            // the item's operation key is the one the form's metadata binds it to ("controls": {item: {"operation": key}})
            Object spec = view.controlSpec(item);
            String opKey = spec instanceof JSONObject ? ((JSONObject) spec).getString("operation") : null;
            for (AbstractFormPlugin l : ls) {
                l.itemClick(new ItemClickEvent(control(st.containsKey("toolbar") ? st.getString("toolbar") : "tbmain"), item, opKey));
            }
        } else if (st.containsKey("op")) {
            view.invokeOperation(st.getString("op"));
        } else if (st.containsKey("select")) {
            select(st.getString("select"), st.getJSONArray("rows"), st.getString("entry"), st.getString("entity"));
        } else if (st.containsKey("rowClick")) {
            String key = st.getString("rowClick");
            EntryGrid grid = view.getControl(key);
            grid.selectRows(new int[]{row}, row);
            for (RowClickEventListener l : view.<RowClickEventListener>listeners(key, "rowClick")) {
                l.entryRowClick(new RowClickEvent(grid, row));
            }
        } else if (st.containsKey("cellClick")) {
            String key = st.getString("cellClick");
            EntryGrid grid = view.getControl(key);
            grid.selectRows(new int[]{row}, row);
            for (CellClickListener l : view.<CellClickListener>listeners(key, "cellClick")) {
                CellClickEvent ce = new CellClickEvent(grid, st.getString("field"));
                if (st.getBooleanValue("double")) {
                    l.cellDoubleClick(ce);
                } else {
                    l.cellClick(ce);
                }
            }
        } else if (st.containsKey("f7")) {
            f7(st.getString("f7"), row, st);
        } else if (st.containsKey("addRow")) {
            if (st.containsKey("row")) {
                view.model().insertEntryRow(st.getString("addRow"), row);
            } else {
                view.model().createNewEntryRow(st.getString("addRow"));
            }
        } else if (st.containsKey("deleteRow")) {
            view.model().deleteEntryRow(st.getString("deleteRow"), row);
        } else if (st.containsKey("confirm")) {
            String id = st.getString("confirm");
            if (!view.getConfirms().containsKey(id)) {
                throw new IllegalStateException("no confirm " + id + " was shown");
            }
            String r = st.getString("result") == null ? "Yes" : st.getString("result");
            MessageBoxResult result = MessageBoxResult.valueOf("OK".equals(r) ? "Yes" : r);
            ConfirmCallBackListener cb = view.getConfirms().remove(id);
            MessageBoxClosedEvent me = new MessageBoxClosedEvent(view, id, result, view.getConfirmValues().remove(id));
            if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) cb.getPlugin()).confirmCallBack(me);
            } else {
                view.fire(p -> p.confirmCallBack(me));
            }
        } else if (st.containsKey("closed")) {
            String id = st.getString("closed");
            Object data = st.containsKey("rows") ? rows(st.getJSONArray("rows"), st.getString("entity"), st.getString("entry"))
                    : st.containsKey("objects") ? objects(st.get("objects")) : value(st.get("returnData"));
            ClosedCallBackEvent ce = new ClosedCallBackEvent(view, id, data);
            Object target = null;
            for (FormShowParameter p : view.getShown()) {
                if (p.getCloseCallBack() != null && id.equals(p.getCloseCallBack().getActionId())) {
                    target = p.getCloseCallBack().getPlugin();
                }
            }
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(ce);
            } else {
                view.fire(p -> p.closedCallBack(ce));
            }
        } else if (st.containsKey("hyperlink")) {
            hyperlink(st.getString("hyperlink"), row, st.getString("entry"));
        } else if (st.containsKey("tab")) {
            Control tab = control(st.containsKey("tabap") ? st.getString("tabap") : "tabap");
            if (tab instanceof kd.bos.form.container.Tab) {
                ((kd.bos.form.container.Tab) tab).setCurrentTab(st.getString("tab"));
            }
            for (TabSelectListener l : view.<TabSelectListener>listenersOfKind("tabSelect")) {
                l.tabSelected(new TabSelectEvent(tab, st.getString("tab")));
            }
        } else if (st.containsKey("search")) {
            String key = st.getString("search");
            for (SearchEnterListener l : view.<SearchEnterListener>listeners(key, "search")) {
                l.search(new SearchEnterEvent(control(key), st.getString("text"),
                        st.containsKey("fields") ? st.getJSONArray("fields").toJavaList(String.class) : new ArrayList<>()));
            }
        } else if (st.containsKey("filter")) {
            JSONObject defaults = st.getJSONObject("filter");
            List<FilterColumn> cols = new ArrayList<>();
            for (String f : defaults.keySet()) {
                List<Object> dv = new ArrayList<>();
                if (defaults.get(f) != null) {
                    dv.add(defaults.get(f));
                }
                cols.add(new FilterColumn(f, dv));
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(view, cols);
            for (Object p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(args);
                }
            }
            for (FilterColumn c : cols) {
                Host.log("filter default " + c.getFieldName() + " " + Host.show(c.getDefaultValues()));
            }
        } else if (st.containsKey("filterF7")) {
            BeforeFilterF7SelectEvent fe = new BeforeFilterF7SelectEvent(view, st.getString("filterF7"));
            for (Object p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(fe);
                }
            }
            List<String> fs = new ArrayList<>();
            for (kd.bos.orm.query.QFilter q : fe.getQfilters()) {
                fs.add(q.toString());
            }
            Host.log("filter f7 " + fe.getFieldName() + (fs.isEmpty() ? "" : " filter: " + String.join(" and ", fs)));
        } else if (st.containsKey("query")) {
            query(st.getJSONObject("query"));
        } else if (st.containsKey("push")) {
            JSONObject push = st.getJSONObject("push");
            kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs(push.getString("source"),
                    push.getString("target"), null, rows(push.getJSONArray("rows"), push.getString("source"), push.getString("entry")));
            args.setAutoSave(push.getBooleanValue("autoSave"));
            Convert.push(args);
        } else if (st.containsKey("import")) {
            // one bill or several: their source data go to initImportData first, then each is imported
            Object v = st.get("import");
            List<Map<String, Object>> bills = new ArrayList<>();
            for (Object b : v instanceof JSONArray ? (JSONArray) v : java.util.Collections.singletonList(v)) {
                bills.add((JSONObject) b);
            }
            kd.bos.entity.datamodel.events.InitImportDataEventArgs args = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(bills);
            view.fire(p -> p.initImportData(args));
            for (Map<String, Object> b : bills) {
                importBill((JSONObject) b);
            }
        } else if (st.containsKey("progress")) {
            String key = st.getString("progress");
            kd.bos.form.control.ProgressBar bar = view.getControl(key);
            for (kd.bos.form.control.events.ProgresssListener l : view.<kd.bos.form.control.events.ProgresssListener>listeners(key, "progress")) {
                if (!bar.isStopped()) {
                    kd.bos.form.control.events.ProgressEvent pe = new kd.bos.form.control.events.ProgressEvent(bar);
                    l.onProgress(pe);
                    Host.log("progress " + key + " " + pe.getProgress());
                }
            }
        } else if (st.containsKey("sql")) {
            for (kd.bos.algo.Row r : DB.queryDataSet("runner", DBRoute.of("sql"), st.getString("sql"))) {
                Host.log("row " + r);
            }
        } else if (st.containsKey("store")) {
            String entity = st.getString("store");
            JSONArray fields = st.getJSONArray("fields");
            for (DynamicObject o : Host.store().all(entity)) {
                Map<String, Object> m = dump(o);
                if (fields != null) {
                    m.keySet().retainAll(fields);
                }
                Host.log("store " + entity + " " + JSON.toJSONString(m));
            }
        } else if (st.containsKey("close")) {
            BeforeClosedEvent be = new BeforeClosedEvent(view);
            view.fire(p -> p.beforeClosed(be));
            Host.log("closing checkDataChange=" + be.isCheckDataChange());
        } else {
            throw new IllegalArgumentException("unknown step " + st);
        }
    }

    /** An import: the bill from JSON into the model, afterImportData, then saved unless a plug-in cancels it. */
    private void importBill(JSONObject json) {
        String entity = view.model().getDataEntityType().getName();
        DynamicObject bill = Host.store().fromJson(Host.type(entity), json);
        Host.store().save(bill);
        view.model().load(bill.getPkValue());
        Host.store().delete(entity, bill.getPkValue());
        kd.bos.entity.datamodel.events.ImportDataEventArgs args = new kd.bos.entity.datamodel.events.ImportDataEventArgs();
        view.fire(p -> p.afterImportData(args));
        if (args.isCancel()) {
            Host.log("import cancelled " + Host.show(args.getCancelMessages()));
        } else {
            Host.store().save(view.model().getDataEntity());
            Host.log("import saved " + entity + " " + bill.getPkValue());
        }
    }

    /** A step's value: whole numbers as Long, decimals as BigDecimal, arrays as lists, objects as hash maps,
     * {"ref": entity, "id": pk} as that stored object. */
    private static Object value(Object v) {
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(value(o));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.size() == 2 && o.containsKey("ref") && o.containsKey("id")) {
                return Host.store().reference(o.getString("ref"), javaValue(o.get("id")));
            }
            Map<String, Object> map = new java.util.HashMap<>();
            for (Map.Entry<String, Object> e : o.entrySet()) {
                map.put(e.getKey(), value(e.getValue()));
            }
            return map;
        }
        return javaValue(v);
    }

    /** Data objects as a child form returns its rows: by key {"1": {"material": 11}}, or a list [{"material": 11}] (values as given). */
    private static Object objects(Object items) {
        if (items instanceof JSONArray) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object o : (JSONArray) items) {
                list.add(Host.store().fromJson(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("row", true), (JSONObject) o));
            }
            return list;
        }
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (String k : ((JSONObject) items).keySet()) {
            map.put(k, Host.store().fromJson(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(k, true), ((JSONObject) items).getJSONObject(k)));
        }
        return map;
    }

    /** List rows from primary keys, or {"pk": .., "entry": ..} for entry rows, read from the store. */
    private ListSelectedRowCollection rows(JSONArray items, String entity, String entryKey) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (items == null) {
            return rows;
        }
        String e = entity != null ? entity : view instanceof ListView ? ((ListView) view).getBillFormId() : null;
        for (Object item : items) {
            Object pk = javaValue(item instanceof JSONObject ? ((JSONObject) item).get("pk") : item);
            Object entryPk = item instanceof JSONObject ? javaValue(((JSONObject) item).get("entry")) : null;
            ListSelectedRow r = new ListSelectedRow(pk);
            DynamicObject bill = e == null ? null : Host.store().load(e, pk);
            if (bill != null) {
                if (bill.containsProperty("billno")) {
                    r.setBillNo(bill.getString("billno"));
                }
                if (bill.containsProperty("billstatus")) {
                    r.setBillStatus(bill.getString("billstatus"));
                }
                if (bill.containsProperty("org")) {
                    r.setMainOrgId(bill.getLong("org"));
                }
            }
            if (entryPk != null) {
                r.setEntryPrimaryKeyValue(entryPk);
                r.setEntryEntityKey(entryKey);
            }
            rows.add(r);
        }
        return rows;
    }

    private void select(String key, JSONArray items, String entryKey, String entity) {
        Control c = view.getControl(key == null ? "billlistap" : key);
        if (c instanceof BillList) {
            ((BillList) c).setSelectedRows(rows(items, entity, entryKey));
            return;
        }
        EntryGrid grid = (EntryGrid) c;
        int[] sel = new int[items.size()];
        for (int i = 0; i < sel.length; i++) {
            sel[i] = items.getIntValue(i);
        }
        grid.selectRows(sel, sel.length > 0 ? sel[0] : -1);
    }

    private void f7(String key, int row, JSONObject st) {
        BasedataEdit c = view.getControl(key);
        c.setF7Click(!st.getBooleanValue("typed"));
        ListShowParameter param = c.showF7(row);
        if (param == null) {
            return;
        }
        if (st.containsKey("pick")) {
            JSONArray pick = st.getJSONArray("pick");
            DynamicProperty p = (DynamicProperty) view.model().getProperty(key);
            if (!pick.isEmpty()) {
                // nothing picked leaves the field as it is
                view.model().setValue(key, "mulbasedata".equals(p.getKind()) ? value(pick) : javaValue(pick.get(0)), row);
            }
            ListSelectedRowCollection rows = rows(pick, param.getBillFormId(), null);
            for (AfterF7SelectListener l : view.<AfterF7SelectListener>listeners(key, "afterF7")) {
                l.afterF7Select(new AfterF7SelectEvent(c, rows));
            }
        }
    }

    /** A report query: each data plug-in's rows ("row {...}"), then its columns as the form names them. */
    private void query(JSONObject q) {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONObject filter = q.getJSONObject("filter");
        if (filter != null) {
            for (String k : filter.keySet()) {
                values.put(k, value(filter.get(k)));
            }
        }
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(values));
        for (Object p : plugins) {
            if (!(p instanceof AbstractReportListDataPlugin)) {
                continue;
            }
            AbstractReportListDataPlugin rp = (AbstractReportListDataPlugin) p;
            rp.setQueryParam(param);
            try {
                DataSet ds = rp.query(param, null);
                if (ds == null) {
                    Host.log("rows null");
                } else {
                    String[] names = ds.getRowMeta().getFieldNames();
                    for (Row r : ds) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        for (String n : names) {
                            m.put(n, r.get(n));
                        }
                        Host.log("row " + Host.show(m));
                    }
                }
                List<AbstractReportColumn> cols = new ArrayList<>();
                for (Object c : array(view.getMeta(), "columns")) {
                    cols.add(new ReportColumn(c.toString(), false));
                }
                for (AbstractReportColumn c : rp.getColumns(cols)) {
                    Host.log("column " + ((ReportColumn) c).getFieldKey() + (((ReportColumn) c).isHide() ? " hidden" : " shown"));
                }
            } catch (Throwable t) {
                Host.log("exception: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    private void hyperlink(String field, int row, String entry) {
        if (entry != null && view.getControl(entry) instanceof BillList) {
            BillList list = view.getControl(entry);
            ListSelectedRowCollection sel = list.getSelectedRows();
            BillListHyperLinkClickEvent be = new BillListHyperLinkClickEvent(list, field, row, row >= 0 && row < sel.size() ? sel.get(row) : null);
            for (HyperLinkClickListener l : view.<HyperLinkClickListener>listeners(entry, "hyperLink")) {
                l.hyperLinkClick(be);
            }
            return;
        }
        if (view instanceof ListView) {
            ListSelectedRowCollection sel = ((ListView) view).getSelectedRows();
            ListSelectedRow current = row >= 0 && row < sel.size() ? sel.get(row) : null;
            BillListHyperLinkClickEvent be = new BillListHyperLinkClickEvent(((ListView) view).billList(), field, row, current);
            HyperLinkClickArgs args = new HyperLinkClickArgs(be);
            for (Object p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
            return;
        }
        Control source = control(entry != null ? entry : field);
        List<HyperLinkClickListener> ls = entry != null ? view.listeners(entry, "hyperLink") : view.listenersOfKind("hyperLink");
        for (HyperLinkClickListener l : ls) {
            l.hyperLinkClick(new HyperLinkClickEvent(source, field, row));
        }
    }

    /** The data object as JSON: set values only, references by key, entries as row arrays. */
    static Map<String, Object> dump(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            String n = ip.getName();
            if (!o.hasValue(n) || o.getRaw(n) == null) {
                continue;
            }
            Object v = o.getRaw(n);
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && !"mulbasedata".equals(((DynamicProperty) ip).getKind())) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(dump(r));
                }
                m.put(n, rows);
            } else if (v instanceof DynamicObjectCollection) {
                if (!((DynamicObjectCollection) v).isEmpty()) {
                    m.put(n, Host.show(o.get(n)));
                }
            } else if (v instanceof DynamicObject) {
                m.put(n, ((DynamicObject) v).getPkValue());
            } else if (v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                m.put(n, v);
            } else {
                m.put(n, Host.show(v));
            }
        }
        return m;
    }
}
