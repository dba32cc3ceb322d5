// Host platform stand-in: runs an operation as the host does: beforeDoOperation, then unless
// cancelled the operation on the store (save, submit, audit, unaudit, delete, status changes as
// the metadata names them, refresh, newentry adds a row to its entry, insertentry, deleteentry,
// previousentry and nextentry work on its grid's selection; others do nothing), then
// afterDoOperation with the result.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private Operations() {
    }

    /** The operation's spec from the entity's metadata: {"type": ..., "field": ..., "value": ..., "handler": ...}. */
    static JSONObject spec(String entity, String key) {
        JSONObject meta = Meta.read(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        Object s = ops == null ? null : ops.get(key);
        JSONObject spec = s instanceof JSONObject ? (JSONObject) s : new JSONObject();
        if (s instanceof String) {
            spec.put("type", s);
        }
        if (!spec.containsKey("type")) {
            spec.put("type", spec.containsKey("handler") ? "custom" : key);
        }
        return spec;
    }

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String entity = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getEntityId();
        JSONObject spec = spec(entity, key);
        FormOperate op = "donothing".equals(spec.getString("type")) ? new Donothing() : new FormOperate();
        ListSelectedRowCollection rows = view instanceof ListView ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
        op.init(key, spec.getString("type"), entity, view, option == null ? OperateOption.create() : option, rows);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, rows);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.log("op " + key + " cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        if (!(view instanceof ListView) && spec.containsKey("entry")) {
            entryRows(view, spec.getString("type"), spec.getString("entry"));
        }
        DynamicObject[] bills;
        if (view instanceof ListView) {
            List<DynamicObject> list = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (ListSelectedRow row : rows) {
                Object pk = Values.normalizePk(row.getPrimaryKeyValue());
                DynamicObject o = seen.add(pk) ? Host.store().load(entity, pk) : null;
                if (o != null) {
                    list.add(o);
                }
            }
            bills = list.toArray(new DynamicObject[0]);
        } else {
            bills = new DynamicObject[]{view.model().getDataEntity()};
        }
        OperationResult result;
        if ("push".equals(spec.getString("type")) && spec.containsKey("target")) {
            kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs(entity, spec.getString("target"),
                    null, new ArrayList<>(rows));
            args.setAutoSave(true);
            kd.bos.entity.botp.runtime.ConvertOperationResult pushed = Convert.push(args);
            result = new OperationResult();
            result.setSuccess(pushed.isSuccess());
            result.getSuccessPkIds().addAll(pushed.getTargetBillIds());
        } else {
            result = execute(entity, key, spec, bills, op.getOption());
        }
        // a refresh binds the data again: a bill's as stored, a form's holding lists and fields as it is
        if ("refresh".equals(spec.getString("type")) && (view instanceof ListView ? view.getMeta().getBooleanValue("bind")
                : view.model().load(view.model().getPKValue()))) {
            java.util.EventObject e = new java.util.EventObject(view);
            view.fire(p -> p.beforeBindData(e));
            view.fire(p -> p.afterBindData(e));
        }
        Host.log("op " + key + (result.isSuccess() ? " done" : " failed")
                + (op.getOption().getVariables().isEmpty() ? "" : " " + op.getOption().getVariables()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        view.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Row operations of a bill's grid, named as {"type": "newentry" | "insertentry" | "deleteentry" |
     *  "previousentry" | "nextentry", "entry": key}: rows are added or deleted, the selection moves. */
    static void entryRows(FormView view, String type, String entry) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entry);
        int[] sel = grid.getSelectRows();
        int count = view.model().getEntryRowCount(entry);
        switch (type) {
            case "newentry":
                grid.selectRows(view.model().createNewEntryRow(entry));
                break;
            case "insertentry":
                grid.selectRows(view.model().insertEntryRow(entry, sel.length > 0 ? sel[0] : 0));
                break;
            case "deleteentry":
                if (sel.length > 0) {
                    view.model().deleteEntryRows(entry, sel);
                    grid.selectRows(new int[0], -1);
                }
                break;
            case "previousentry": case "nextentry":
                int at = (sel.length > 0 ? sel[0] : 0) + ("nextentry".equals(type) ? 1 : -1);
                grid.selectRows(Math.max(0, Math.min(at, count - 1)));
                break;
            default:
                break;
        }
    }

    /** Runs an operation on bills without a view, as OperationServiceHelper does. */
    public static OperationResult execute(String entity, String key, DynamicObject[] bills, OperateOption option) {
        return execute(entity, key, spec(entity, key), bills, option);
    }

    static OperationResult execute(String entity, String key, JSONObject spec, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        String type = spec.getString("type");
        String field = spec.getString("field");
        String value = spec.getString("value");
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
        if (status != null) {
            field = field == null ? "billstatus" : field;
            value = value == null ? status : value;
        }
        if ("custom".equals(type)) {
            try {
                OperationHandler h = (OperationHandler) Class.forName(spec.getString("handler")).getDeclaredConstructor().newInstance();
                h.execute(key, bills, option, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
        // Unlike OperationServiceHelper on the platform, which runs the operation's validators and
        // service plug-ins, this sets the status field and saves or deletes each bill with no
        // checks, and the option reaches only a custom handler.
        for (DynamicObject bill : bills) {
            switch (type) {
                case "save": case "submit": case "audit": case "unaudit": case "status":
                    if (field != null) {
                        bill.set(field, value);
                    }
                    Host.store().save(bill);
                    Host.log("saved " + entity + " " + bill.getPkValue());
                    break;
                case "delete":
                    Host.store().delete(entity, bill.getPkValue());
                    Host.log("deleted " + entity + " " + bill.getPkValue());
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
