/*
 * Adds two behaviours to the list of pom_prodwipbill records. When the org filter in the list's
 * filter container opens its selector, the choices are narrowed to the orgs the current user may
 * use in this app. When the modifylog operation finishes, queryLogs looks up the modification log
 * records of the selected rows, and they are opened either as one bill or as a filtered list. The
 * two handlers share no state and are each invoked by the list framework on their own event.
 */
package kd.mmc.pom.formplugin.prodwip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.formplugin.prodwip.consts.ProdWipConst;

/**
 *
 *
 * 在制根据列表插件
 */
public class ProdWipSearchList extends AbstractListPlugin {
    /**
     * Runs before a selector opens from the filter container; only the org.id field is narrowed,
     * and every other field keeps the framework's default filters.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        // 判断是组织
        if ("org.id".equals(name)) {
            // 获取当前用户
            long userID = RequestContext.get().getCurrUserId();
            // 获取应用id
            String appId = getView().getFormShowParameter().getAppId();
            // 获取实体id
            String entityNum = "pom_prodwipbill";
            // Asks the permission service for the orgs this user may use for pom_prodwipbill in
            // the current app, passing the two fixed codes through unchanged.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, "04", appId,
                    entityNum, "47150e89000000ac");
            // 启用权限隔离时需过滤隔离组织
            if (!result.hasAllOrgPerm()) {
                // 没有全部使用权限，则需要过滤出有使用权限的组织
                args.getQfilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
            }
        }
    }

    /**
     * Runs after any list operation; only modifylog is acted on, and only when at least one row is
     * selected in the billlistap list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("modifylog".equals(e.getOperateKey())){
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (selects.isEmpty()){
               return;
            }
            // A set, so a key that appears in more than one selected row is queried only once.
            Set<Object> pkValues = new HashSet<>(16);
            for (ListSelectedRow listSelectedRow : selects) {
                pkValues.add(listSelectedRow.getPrimaryKeyValue());
            }
            List<Long> allLogList = queryLogs(pkValues);
            if (allLogList.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("没有修改记录。"
                        , "ProdWipSearchList_0"
                        , "mmc-pom-formplugin", new Object[0]));
                return;
            }
            // Exactly one log record opens directly as a bill; two or more open as one list
            // restricted to those ids, e.g. logs 11 and 12 give a list of just those two rows.
            if (allLogList.size() == 1){
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(ProdWipConst.TABLE_PRODWIPBILLLOG
                        ,allLogList.get(0));
                getView().showForm(showParameter);
            }else {
                ArrayList<QFilter> qfilterList = new ArrayList<>();
                QFilter logIdFilter = new QFilter("id", "in", allLogList);
                qfilterList.add(logIdFilter);
                ListShowParameter showParam = new ListShowParameter();
                showParam.setHasRight(false);// 不需要权限校验
                showParam.setIsolationOrg(false);// 不需要隔离在该组织下的单据
                showParam.setBillFormId(ProdWipConst.TABLE_PRODWIPBILLLOG);
                showParam.getListFilterParameter().setQFilters(qfilterList);
                showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 可改ModalNewTabPage

                showParam.setShowFilter(false); // 不显示过滤面板
                showParam.setShowQuickFilter(false); // 不显示快速查询
                showParam.setCustomParam("isshowtoolbarap", "yes"); // 显示工具栏
                showParam.setCustomParam("istmctracebillop", "yes");

                getView().showForm(showParam);
            }

        }
    }

    /**
     * Queries pom_prodwipbill_log for rows whose srcbillid is among the given primary keys and
     * returns their ids in query order; no match yields an empty list, which the caller reports
     * with a tip.
     */
    private List<Long> queryLogs(Set<Object> pkValues){
        List<Long> queryLogList = new ArrayList<>(16);
        DynamicObjectCollection querys = QueryServiceHelper.query(ProdWipConst.TABLE_PRODWIPBILLLOG
                , "id,org"
                , new QFilter[]{new QFilter("srcbillid", "in", pkValues)});
        for (DynamicObject query : querys) {
            queryLogList.add(query.getLong("id"));
        }
        return queryLogList;
    }
}
