/*
 * This list plugin for delivery plans guards and starts splitting, and refreshes the list after
 * lock and unlock. beforeDoOperation cancels split unless exactly one row is selected and its sent
 * quantity, read fresh from the database, is zero. afterDoOperation then opens the modal split
 * form for that row with its id as distrbplanId, and closedCallBack refreshes the list when that
 * form returns data. When the page is opened with isViewDistrPlan true, filterContainerInit
 * removes the default values of the requesting-org name and create-time filters.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配送指令列表事件类
 */
public class DistribPlanList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null source gives an empty key, so no split check runs.
        String key = null != op ? op.getOperateKey() : "";
        if ("split".equalsIgnoreCase(key)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Both an empty selection and a selection of several rows are rejected.
            if (1 != selectedRows.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("只允许单条配送指令拆分。",
                        "DistribPlanList_0", "mmc-pom-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 已配送数量是否大于零
            ListSelectedRow selectedRow = selectedRows.get(0);
            Object pkValue = selectedRow.getPrimaryKeyValue();
            DynamicObjectCollection billInfos = QueryServiceHelper.query("pom_distribplan",
                    "sendedqty", (new QFilter("id", "=", pkValue)).toArray());
            // If the plan is no longer found, the split goes ahead; any sent quantity other than
            // zero, including a negative one, blocks it.
            if (!billInfos.isEmpty() && billInfos.get(0).getBigDecimal("sendedqty").
                    compareTo(BigDecimal.ZERO) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已配送数量大于零不允许拆分。",
                        "DistribPlanList_1", "mmc-pom-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Lock and unlock only refresh the list, split opens the split form, and any other key
        // does nothing here.
        if (!"unlock".equalsIgnoreCase(operateKey) && !"lock".equalsIgnoreCase(operateKey)) {
            if ("split".equalsIgnoreCase(operateKey)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("pom_distriborder_split");
                // This relies on the selection still being the single row that beforeDoOperation
                // checked.
                parameter.setCustomParam("distrbplanId", this.getSelectedRows().get(0).getPrimaryKeyValue());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The operate key becomes the callback action id that closedCallBack compares.
                parameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                this.getView().showForm(parameter);
            }
        } else {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter may be absent; null counts as false, so the defaults stay in place.
        Boolean isDistrPlan = (Boolean) formShowParameter.getCustomParam("isViewDistrPlan");
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if ((StringUtils.equals("reqorg.name", fieldName) ||
                    StringUtils.equals("createtime", fieldName)) && isDistrPlan != null && isDistrPlan) {
                filterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null returnData means the split form closed without a result, so the list is not
        // refreshed.
        if (returnData != null && "split".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }

    }
}
