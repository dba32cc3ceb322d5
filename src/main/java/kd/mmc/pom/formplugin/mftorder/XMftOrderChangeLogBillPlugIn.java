/*
 * Opens the production order change log list from the order form's toolbar, limited to the form's
 * org and the selected product rows. itemClick first runs validateOrgPermission, which checks the
 * view permission and also adds the org filter and the useorgIdFilter parameter to the same list
 * parameter. It then adds the bill id and entry sequence filters and shows the list in a new main
 * tab.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生产工单变更日志单据插件
 */
public class XMftOrderChangeLogBillPlugIn extends AbstractFormPlugin {
    /**
     * 注册事件
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("tblshowchangelog", evt.getOperationKey())) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // This list belongs to listShowParameter, so filters added here and in
            // validateOrgPermission all apply to the shown list.
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // 判断当前用户是否有当前组织视图下内容查看权限
            if (!this.validateOrgPermission(listShowParameter, filters)) {
                this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“生产工单变更日志”的查看权限。",
                        "XMftOrderChangeLogBillPlugIn_1", "mmc-pom-formplugin",
                        new Object[0]));
                return;
            }
            IFormView view = this.getView();
            String entityId = view.getEntityId();
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length <= 0) {
                view.showTipNotification(ResManager.loadKDString("没有选中产品信息。", "XMftOrderChangeLogBillPlugIn_0",
                        "mmc-pom-formplugin", new Object[0]));
                return;
            }

            // Grid rows are 0-based while the log stores 1-based entry sequences, e.g. selected
            // rows [0, 2] become [1, 3].
            int[] entrySeqs = new int[selectRows.length];
            for (int i = 0; i < selectRows.length; i++) {
                int selectRow = selectRows[i];
                entrySeqs[i] = selectRow + 1;
            }

            Object pkValue = getModel().getDataEntity().getPkValue();
            String idFilterName = "srcbillid";
            String entryIdFilterName = "srcbillentryseq";
            // Logs of pom_xmftorder bills are matched on the x-prefixed fields; any other entity
            // is matched on the source bill fields.
            if (StringUtils.equals("pom_xmftorder", entityId)) {
                idFilterName = "xbillid";
                entryIdFilterName = "xbillentryseq";
            }
            // The pk is parsed through its string form into a long to match the stored id.
            filters.add(new QFilter(idFilterName, "=", Long.parseLong(pkValue.toString())));
            filters.add(new QFilter(entryIdFilterName, "in", entrySeqs));
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("pom_xmftorderlog");
            view.showForm(listShowParameter);
        }
    }

    /**
     * 判断当前用户是否有当前组织视图下内容查看权限
     * @param listShowParameter
     * @return
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters) {
        // 生产组织存放内码
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        // 当前用户ID
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 当前表单应用标识
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";// 查看权限功能点
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        // Only a result of 1 counts as granted; any other value returns before any filter or
        // parameter is added.
        if (PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, "pom_xmftorderlog", permItemId) != 1) {
            return false;
        }
        QFilter orgFilter = new QFilter("org", "=", orgPkValue);
        filters.add(orgFilter);

        // The filterContainerInit of the change log list plugin reads a list under the same key,
        // and this one-element list lets it default its org.name filter to this org.
        List<String> orgPkValues = new ArrayList<String>();
        orgPkValues.add(orgPkValue.toString());
        listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);
        return true;
    }

}
