// Host platform stand-in: the view of an opened form. It makes the controls its metadata names,
// keeps the plug-ins' listeners once each, hands events to the plug-ins and records in the run's
// journal what it is told (messages, confirms, forms shown, enable/visible, returns, close).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.runner.Host;
import kd.bos.runner.MemPageCache;
import kd.bos.runner.Meta;
import kd.bos.runner.ModelListener;
import kd.bos.runner.Operations;

public class FormView implements IBillView, ModelListener {
    protected final String formId;
    protected final FormShowParameter showParameter;
    protected final AbstractFormDataModel model;
    protected final JSONObject meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    private final IPageCache pageCache = new MemPageCache();
    private final String pageId = "page" + Host.nextId();
    private IFormView parent;
    /** Confirms shown and forms shown, kept for the answers the runner gives. */
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final Map<String, String> confirmValues = new HashMap<>();

    public FormView(String formId, FormShowParameter showParameter) {
        this.formId = formId;
        this.showParameter = showParameter;
        JSONObject m = Meta.read(formId);
        this.meta = m == null ? new JSONObject() : m;
        this.model = new AbstractFormDataModel(Host.type(formId), this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
    }

    /** Hands an event to every plug-in in turn. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public Map<String, ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShown() {
        return shown;
    }

    // ---- listeners, kept once each per control and kind

    public void listen(String key, String kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(key.toLowerCase() + "/" + kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> listeners(String key, String kind) {
        return (List<T>) new ArrayList<>(listeners.getOrDefault(key.toLowerCase() + "/" + kind, new ArrayList<>()));
    }

    /** Every listener of a kind, whatever control it listens on. */
    @SuppressWarnings("unchecked")
    public <T> List<T> listenersOfKind(String kind) {
        List<T> all = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : listeners.entrySet()) {
            if (e.getKey().endsWith("/" + kind)) {
                for (Object l : e.getValue()) {
                    if (!all.contains(l)) {
                        all.add((T) l);
                    }
                }
            }
        }
        return all;
    }

    // ---- model events

    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    // ---- IFormView

    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel model() {
        return model;
    }

    /** The control of that key, of the kind its metadata gives; null when the form has no such key. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = makeControl(key);
            if (c == null) {
                return null;
            }
            c.init(key, this);
            controls.put(k, c);
        }
        return (T) c;
    }

    /** The control's spec in the metadata ("controls": kind or {"type": kind, ...}), or null. */
    public Object controlSpec(String key) {
        JSONObject cs = meta.getJSONObject("controls");
        return cs == null ? null : cs.get(key);
    }

    protected Control makeControl(String key) {
        Object spec = controlSpec(key);
        String kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        if (kind == null) {
            DynamicProperty entry = model.getDataEntityType().findEntry(key);
            if (entry != null) {
                return entry.getItemType().isTree() ? new TreeEntryGrid() : new EntryGrid();
            }
            DynamicProperty p = (DynamicProperty) model.getProperty(key);
            if (p == null) {
                return null;
            }
            kind = p.isRef() || "mulbasedata".equals(p.getKind()) ? "basedata" : "text".equals(p.getKind()) ? "text" : "field";
        }
        switch (kind) {
            case "button": return new Button();
            case "entry": return new EntryGrid();
            case "tree": return new TreeEntryGrid();
            case "list": return new BillList();
            case "tab": return new Tab();
            case "search": return new Search();
            case "basedata": return new BasedataEdit();
            case "refbill": return new RefBillEdit();
            case "text": return new TextEdit();
            case "field": return new FieldEdit();
            case "progressbar": return new kd.bos.form.control.ProgressBar();
            default: return new Control();
        }
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return formId;
    }

    public String getFormId() {
        return formId;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        if (this.pageId.equals(pageId)) {
            return this;
        }
        return parent != null && parent.getPageId().equals(pageId) ? parent : null;
    }

    /**
     * Every client service is a proxy that only logs each call and returns null, where the
     * platform's service acts on the client.
     */
    public <T> T getService(Class<T> type) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    Host.log("client " + method.getName() + " " + Host.show(args == null ? new Object[0] : args));
                    return null;
                }));
    }

    public void showTipNotification(String msg) {
        Host.log("tip: " + msg);
    }

    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        Host.log("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        Host.log("success: " + msg);
    }

    public void showSuccessNotification(String msg, Integer duration) {
        showSuccessNotification(msg);
    }

    public void showMessage(String msg) {
        Host.log("message: " + msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        Host.log("message: " + msg + (detail == null ? "" : " | " + detail));
    }

    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener callBack) {
        if (callBack == null) {
            showMessage(msg, detail, type);
        } else {
            confirm(msg + (detail == null ? "" : " | " + detail), callBack);
        }
    }

    private void confirm(String msg, ConfirmCallBackListener callBack) {
        String id = callBack == null ? "" : callBack.getCallBackId();
        confirms.put(id, callBack);
        Host.log("confirm " + id + ": " + msg);
    }

    /**
     * No dialog is shown; the callback is stored under its callback id to wait for the runner's
     * answer, so a second confirm with the same id replaces the first.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirm(msg, callBack);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        confirm(msg, callBack);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        confirm(msg, callBack);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        confirm(msg + (detail == null ? "" : " | " + detail), callBack);
    }

    /** The custom value is kept and handed back with the answer. */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        confirmValues.put(callBack == null ? "" : callBack.getCallBackId(), customValue);
        confirm(msg + (detail == null || detail.isEmpty() ? "" : " | " + detail), callBack);
    }

    public Map<String, String> getConfirmValues() {
        return confirmValues;
    }

    /**
     * Does nothing here, where the platform shows a loading mask.
     */
    public void showLoading(LocaleString text) {
    }

    /**
     * Does nothing here, where the platform hides the loading mask.
     */
    public void hideLoading() {
    }

    /**
     * Only logs; the enabled state is neither applied nor kept, unlike the platform.
     */
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            Host.log("enable " + k + " " + enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            Host.log("enable " + k + "[" + row + "] " + enable);
        }
    }

    /**
     * Only logs; the visibility is neither applied nor kept, unlike the platform.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            Host.log("visible " + k + " " + visible);
        }
    }

    /**
     * Does nothing here, where the platform sends the model's values to the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    /**
     * No form is opened and no plug-in of it runs; the parameter is only recorded and logged.
     */
    public void showForm(FormShowParameter param) {
        shown.add(param);
        StringBuilder sb = new StringBuilder("show ");
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) param;
            sb.append(lp.getBillFormId()).append(" list");
            if (!lp.getLinkQueryPkIds().isEmpty()) {
                sb.append(" ids=").append(lp.getLinkQueryPkIds());
            }
        } else {
            sb.append(param.getFormId());
        }
        if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) param).getPkId());
        }
        if (param.getStatus() != null) {
            sb.append(' ').append(param.getStatus());
        }
        sb.append(' ').append(Host.show(param.getCustomParams()));
        if (param instanceof ListShowParameter) {
            String f = describe(((ListShowParameter) param).getListFilterParameter());
            if (!f.isEmpty()) {
                sb.append(" filter: ").append(f);
            }
        }
        Host.log(sb.toString());
    }

    /** The filters of a list, joined by "and"; empty when it has none. */
    public static String describe(kd.bos.list.ListFilterParameter lfp) {
        List<String> parts = new ArrayList<>();
        if (lfp.getFilter() != null) {
            parts.add(lfp.getFilter().toString());
        }
        if (lfp.getQFilters() != null) {
            for (kd.bos.orm.query.QFilter q : lfp.getQFilters()) {
                parts.add(q.getNests().isEmpty() ? q.toString() : "(" + q + ")");
            }
        }
        return String.join(" and ", parts);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    /**
     * Only logs; the data does not reach the parent view as it does on the platform.
     */
    public void returnDataToParent(Object data) {
        Host.log("return " + Host.show(data));
    }

    /**
     * Only logs; the form is not closed.
     */
    public void close() {
        Host.log("close");
    }
}
