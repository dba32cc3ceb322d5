/*
 * Change log list plugin for production orders with three jobs. It narrows the org.name filter
 * default to the orgs passed in useorgIdFilter, opens the change log list for the selected order
 * entries from the tblshowchangelog button, and shows one log read-only after changelogdetail
 * runs. itemClick gathers entry ids and distinct org ids, prunes the org ids through
 * filterOrgPermission, and passes the pruned list on as useorgIdFilter, which the opened list's
 * filterContainerInit then reads.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生产工单变更日志列表插件
 */
public class XMftOrderChangeLogListPlugIn extends AbstractListPlugin {
    /**
     * 注册事件
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    /**
     * 过滤条件初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 如果未指定单据类型，或单据类型为“生产工单变更日志”，则维护查询过滤条件
        Object customParam = this.getView().getFormShowParameter().getCustomParam("billFormId");
        if (null == customParam || StringUtils.equals("pom_xmftorderlog", customParam.toString())) {
            // The parent initialisation runs only in this branch, so for other bill forms the
            // filter panel is left untouched.
            super.filterContainerInit(args);
            // 维护有查看权限的组织
            List<Object> produceOrgIdFilter = (List<Object>) this.getView().getFormShowParameter()
                    .getCustomParam("useorgIdFilter");

            // 获得字段
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if (StringUtils.equals("org.name", fieldName)) {// 使用组织
                    List<Object> defaultValues = filterColumn.getDefaultValues();
                    // 如果有默认的组织过滤条件，且管理组织不为空，则维护默认的使用组织过滤
                    if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
                        defaultValues.clear();
                        // Only a single org becomes the new default; with several orgs the cleared
                        // default stays empty, e.g. [200] gives "200" while [200, 300] gives none.
                        if (produceOrgIdFilter.size() == 1) {
                            // 使用当前的组织
                            String produceOrgId = produceOrgIdFilter.get(0).toString();
                            filterColumn.setDefaultValue(produceOrgId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("tblshowchangelog", evt.getOperationKey())) {
            ListSelectedRowCollection listSelectedData = this.getSelectedRows();
            // An empty selection does nothing and shows no message.
            if (!listSelectedData.isEmpty()) {
                List<Long> entryKeyValues = new ArrayList<>();
                List<Long> entryOrgValues = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : listSelectedData) {
                    Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                    if (entryPrimaryKeyValue == null) {
                        // One entry without a key aborts the whole action, because the log filter
                        // below is built on entry ids.
                        throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "XMftOrderChangeLogListPlugIn_1", "mmc-pom-formplugin",
                                new Object[0]));
                    }
                    long mainOrgId = listSelectedRow.getMainOrgId();
                    // Org ids are kept distinct so each one is permission-checked once, e.g. rows
                    // in orgs 1, 1 and 2 give [1, 2].
                    if (!entryOrgValues.contains(mainOrgId)) {
                        entryOrgValues.add(mainOrgId);
                    }

                    entryKeyValues.add(Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
                }

                // 过滤无查看权的组织
                if (!this.filterOrgPermission(entryOrgValues)) {
                    this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“生产工单变更日志”的查看权限。",
                            "XMftOrderChangeLogListPlugIn_0", "mmc-pom-formplugin",
                            new Object[0]));
                    return;
                }

                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
                String filterName = "srcbillentryid";
                // Entries of a pom_xmftorder list match xbillentryid in the log; any other list
                // matches srcbillentryid.
                if (StringUtils.equals("pom_xmftorder", billFormId)) {
                    filterName = "xbillentryid";
                }
                QFilter entryFilter = new QFilter(filterName, "in", entryKeyValues);
                filters.add(entryFilter);

                listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("pom_xmftorderlog");
                view.showForm(listShowParameter);
            }
        }
    }

    /**
     * 单据操作执行后的事件，执行查看明细操作时以查看态打开变更日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Only changelogdetail is handled here, and a row with no primary key opens nothing.
        if ("changelogdetail".equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            if (lsr != null && lsr.getPrimaryKeyValue() != null) {
                BillShowParameter billShowParameter = new BillShowParameter();
                // 设置主键
                billShowParameter.setPkId(lsr.getPrimaryKeyValue());
                // 设置单据标识
                billShowParameter.setFormId("pom_xmftorderlog");
                // 样式（以模态窗口打开）
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                //设置为查看态
                billShowParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billShowParameter);
            }
        }
    }


    /**
     * 过滤无查看权的组织
     * @param entryOrgValues
     */
    private boolean filterOrgPermission(List<Long> entryOrgValues) {
        // 清除所有权限缓存
        PermissionServiceHelper.clearAllCache();

        // 当前用户ID
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 当前表单应用标识
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";// 查看权限功能点
        Iterator<Long> iterator = entryOrgValues.iterator();
        // Worked cases for orgs [A, B]: with rights to B only, A is removed and true is returned;
        // with rights to neither, A is removed, then B is the last one left and false is returned;
        // with rights to A only, B is removed and true is returned.
        while (iterator.hasNext()) {
            Long produceOrgId = iterator.next();
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pom_xmftorderlog", permItemId);
            if (allPermissionOrgs.contains(produceOrgId) == false) {
                // 如果只剩一个组织且无权限，则返回无权限
                if (entryOrgValues.size() == 1) {
                    return false;
                }
                iterator.remove();
            }
        }
        return true;
    }
}
