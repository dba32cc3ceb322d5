/*
 * Handles the split-log list: clicking the order number or target order number link opens that
 * order in a new main tab, and when the filter panel builds, the org.name common filter's default
 * is replaced by an org id passed in the show parameter. billListHyperLinkClick looks up the
 * clicked entry's split-log record and picks the order id and form id. It then hands off to
 * openOrderBillForm, which cancels the default link action and checks that the order still exists
 * before opening it.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拆单日志序时簿插件
 */
public class MftOrderSplitLogList extends AbstractListPlugin {
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hlc = args.getHyperLinkClickEvent();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
        // The entry key is needed because the split-log query below is filtered on billentry.id,
        // and a row shown without entry columns gives null here.
        Object entryPk = lsr.getEntryPrimaryKeyValue();
        if (entryPk == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderSplitLogList_1", "mmc-pom-formplugin", new Object[0]));
        } else {
            // Fetches the source order id plus the target order id and target entry id of that
            // entry; the branches below read only the first result row.
            DynamicObjectCollection query = QueryServiceHelper.query("pom_mftorder_splitlog", "orderid,billentry.torderid,billentry.tomorderentryid", new QFilter[]{new QFilter("billentry.id", "=", entryPk)});
            String fieldName = hlc.getFieldName();
            long orderid = 0;
            // Stays 0 for the orderno link, so the source order is always opened as pom_mftorder;
            // only the torderno link can change the form id.
            Long tomorderentryid = 0L;
            if ("orderno".equals(fieldName)) {
                orderid = query.get(0).getLong("orderid");
            } else if ("torderno".equals(fieldName)) {
                orderid = query.get(0).getLong("billentry.torderid");
                tomorderentryid = query.get(0).getLong("billentry.tomorderentryid");
            }

            if ("orderno".equals(fieldName) || "torderno".equals(fieldName)) {
                String orderType = "pom_mftorder";
                // A target entry id of 0 opens pom_mftorder, and any other value opens
                // om_mftorder.
                if (!tomorderentryid.equals(0L)) {
                    orderType = "om_mftorder";
                }

                this.openOrderBillForm(args, orderid, orderType);
            }

        }
    }

    private void openOrderBillForm(HyperLinkClickArgs args, Long orderid, String orderType) {
        // Cancelling first stops the list's own link handling, so only the form chosen here opens,
        // or nothing opens when the order is missing.
        args.setCancel(true);
        DynamicObjectCollection order = QueryServiceHelper.query(orderType, "billno", new QFilter[]{new QFilter("id", "=", orderid)});
        if (order.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("当前工单不存在，或已被删除。", "MftOrderSplitLogList_0", "mmc-pom-formplugin", new Object[0]));
        } else {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(orderid);
            billShowParameter.setFormId(orderType);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("billFormId");
        // Runs only when no billFormId is passed or when it is the split-log form.
        if (null == customParam || StringUtils.equals("pom_mftorder_splitlog", customParam.toString())) {
            List<Object> produceOrgIdFilter = (List) formShowParameter.getCustomParam("useorgIdFilter");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if (!StringUtils.equals("org.name", fieldName)) {
                    continue;
                }

                List<Object> defaultValues = filterColumn.getDefaultValues();
                // The default is only touched when the column already has one and an org list was
                // passed. With two or more orgs the default is cleared and left empty; with
                // exactly one, e.g. [100], it becomes "100".
                if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
                    defaultValues.clear();
                    if (produceOrgIdFilter.size() == 1) {
                        String produceOrgId = produceOrgIdFilter.get(0).toString();
                        filterColumn.setDefaultValue(produceOrgId);
                    }
                }
            }
        }
    }
}
