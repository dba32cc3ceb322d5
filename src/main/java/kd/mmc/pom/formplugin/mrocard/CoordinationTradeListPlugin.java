/*
 * List plugin for the `pom_coordination` bill list that guards the join and cancel toolbar
 * operations and feeds their results back into the bills. Before `helpjoin` or `applyjoin` runs,
 * it checks that exactly one submitted or audited row is selected. After the operation succeeds,
 * it opens a modal dialog for that bill, and when the dialog returns data,
 * `CoordinationTradeUpdateStatus` writes the chosen fields and a new business status. Cancel runs
 * in two passes: the first checks business status and asks for confirmation, and the second runs
 * once the user answers Yes.
 */
package kd.mmc.pom.formplugin.mrocard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.common.mro.utils.CoordinationTradeUpdateStatus;

public class CoordinationTradeListPlugin extends AbstractListPlugin {


    /**
     * Field keys copied from the apply dialog's returned data onto the bill when the apply join
     * dialog closes.
     */
    private static List<String> applyList = new ArrayList<>(Arrays.asList("provider", "providdate",
            "recipient", "preenddate"));
    /**
     * Field keys copied from the help dialog's returned data when the help join dialog closes.
     */
    private static List<String> helpList = new ArrayList<>(Arrays.asList("certifier", "picker", "pickdate"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both join operations need exactly one selected row. `afterDoOperation` and
        // `closedCallBack` read `selects.get(0)` and rely on this check having passed.
        if ("helpjoin".equals(operateKey) || "applyjoin".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (selects == null || selects.isEmpty()) {
                String messgage = ResManager.loadKDString("需选择一张来源单据。", "CoordinationTradeListPlugin_0", "mmc-pom-formplugin", new Object[0]);
                this.getView().showErrorNotification(messgage);
                args.setCancel(Boolean.TRUE);
                return;
            }
            if (selects.size() > 1) {
                String messgage = ResManager.loadKDString("只能选择一张来源单据。", "CoordinationTradeListPlugin_1", "mmc-pom-formplugin", new Object[0]);
                this.getView().showErrorNotification(messgage);
                args.setCancel(Boolean.TRUE);
                return;
            }
            String billStatus = selects.get(0).getBillStatus();
            // Only bill status "B" or "C" (submitted or audited, per the message) may join; any
            // other status cancels the operation with a notification.
            if(!"B".equals(billStatus) && !"C".equals(billStatus)){
                String messgage = ResManager.loadKDString("单据状态不为已提交/已审核。", "CoordinationTradeListPlugin_2", "mmc-pom-formplugin", new Object[0]);
                this.getView().showErrorNotification(messgage);
                args.setCancel(Boolean.TRUE);
                return;
            }
        }
        if ("cancel".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // Each primary key is cast to `Long`, so the list's key type must be `Long` or the
            // cast throws.
            Set<Long> pkid = new HashSet<>(selects.size());
            for (ListSelectedRow selectRow : selects) {
                Object primaryKeyValue = selectRow.getPrimaryKeyValue();
                pkid.add((Long) primaryKeyValue);
            }
            // With no rows selected the status check is skipped and control goes straight to the
            // confirmation step.
            if (!pkid.isEmpty()) {
                StringBuilder error = new StringBuilder();
                QFilter qf = new QFilter("id", "in", pkid);
                DynamicObject[] load = BusinessDataServiceHelper.load("pom_coordination", "id,billno,businessstatus", new QFilter[]{qf});
                for (DynamicObject coordination : load) {
                    String businessstatus = coordination.getString("businessstatus");
                    // Each loaded bill whose business status is neither "A" nor "B" adds one
                    // formatted line naming its bill number. One bad bill blocks the cancel for
                    // the whole selection.
                    if (!"A".equals(businessstatus) && !"B".equals(businessstatus)) {
                        error.append(String.format(ResManager.loadKDString("%1$s跨行业协调单业务状态不为已申请和已交接。\n", "CoordinationTradeListPlugin_4", "mmc-pom-formplugin", new Object[0]), coordination.get("billno")));
                    }
                }
                if (error.toString().length() > 0) {
                    this.getView().showErrorNotification(error.toString());
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            RefObject<String> afterConfirm = new RefObject();
            // First pass: the option has no `afterconfirm` variable, so the plugin shows a Yes/No
            // prompt and cancels this run. The second pass, started from `confirmCallBack`,
            // carries the variable and falls through to the real operation. Only the variable's
            // presence is tested, not its value.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("coordinationCancel", this);
                this.getView().showConfirm(ResManager.loadKDString("是否取消当前跨行业协调单据?", "CoordinationTradeListPlugin_3", "mmc-pom-formplugin", new Object[0]), MessageBoxOptions.YesNo, listener);
                args.setCancel(Boolean.TRUE);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // This id must match the one given to the `ConfirmCallBackListener` in
        // `beforeDoOperation`, or the answer is ignored.
        if ("coordinationCancel".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                // Re-invoking `cancel` runs `beforeDoOperation` again, so the business-status
                // check is repeated before the operation proceeds.
                this.getView().invokeOperation("cancel", operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ade) {
        super.afterDoOperation(ade);
        String operateKey = ade.getOperateKey();
        BillList billList = this.getView().getControl("billlistap");
        // The dialog opens only when the join operation itself reported success. The single-row
        // selection enforced earlier lets this read the first row.
        if (("helpjoin".equals(operateKey) || "applyjoin".equals(operateKey)) && ade.getOperationResult().isSuccess()) {
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Object pkvalue = selects.get(0).getPrimaryKeyValue();
            DynamicObject coordination = BusinessDataServiceHelper.loadSingle(pkvalue, "pom_coordination", "applytrade,apply,id,provider,providdate,recipient,preenddate,certifier,picker,pickdate,businessstatus");
            if (coordination != null) {
                DynamicObject apply = (DynamicObject) coordination.get("apply");
                long userId = RequestContext.get().getCurrUserId();
                FormShowParameter showParameter = new FormShowParameter();
                // The dialog receives the `apply` record's key as a string, the current user id
                // and the current time as custom parameters.
                showParameter.setCustomParam("apply", apply.getPkValue().toString());
                showParameter.setCustomParam("userid", userId);
                showParameter.setCustomParam("curdate", new Date());
                DynamicObject applytrade = coordination.getDynamicObject("applytrade");
                // When the bill has no `applytrade`, the dialog is sent "0" in place of a key.
                showParameter.setCustomParam("applytrade", applytrade == null ? "0" : applytrade.getPkValue().toString());
                // The operation picks both form and callback id. For example, `applyjoin` opens
                // `pom_apply_dig` with `applyjoincallback`, which `closedCallBack` maps to status
                // "B"; `helpjoin` opens `pom_help_dig` and leads to status "D".
                if ("applyjoin".equals(operateKey)) {
                    showParameter.setFormId("pom_apply_dig");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "applyjoincallback"));
                } else {
                    showParameter.setFormId("pom_help_dig");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "helpjoincallback"));
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
        // The list refreshes after any of the five business operations, whether or not it
        // succeeded. For joins this happens while the dialog is being shown, before any data is
        // written back.
        if (isBizOperation(operateKey)) {
            billList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The two callback ids map to different field lists and target statuses: apply join writes
        // applyList and status "B", help join writes helpList and status "D".
        if ("applyjoincallback".equals(actionId) || "helpjoincallback".equals(actionId)) {
            HashMap<String, Object> returnData = (HashMap) e.getReturnData();
            // Closing the dialog without return data writes nothing and skips the refresh.
            if (returnData != null) {
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selects = billList.getSelectedRows();
                // The bill to update is taken from the row selected when the dialog closes.
                Object pkvalue = selects.get(0).getPrimaryKeyValue();
                if ("applyjoincallback".equals(actionId)) {
                    CoordinationTradeUpdateStatus.updateCoordinationTradeStatus(returnData, applyList, pkvalue, "B");
                } else {
                    CoordinationTradeUpdateStatus.updateCoordinationTradeStatus(returnData, helpList, pkvalue, "D");
                }
                // This refresh shows the status and fields just written by
                // `updateCoordinationTradeStatus`.
                this.getView().invokeOperation("refresh");
            }
        }
        super.closedCallBack(e);
    }


    /**
     * Returns true for the keys whose completion should refresh the list; for example, "save"
     * falls through and returns false. A null key makes the string switch throw
     * `NullPointerException`.
     */
    public static boolean isBizOperation(String key) {
        switch (key) {
            case "applyjoin":
            case "helpjoin":
            case "cancel":
            case "workend":
            case "workclose":
                return true;
        }
        return false;
    }


}
