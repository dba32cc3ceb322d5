/*
 * List plugin for allocation plans that handles upstream tracing and push filtering. "trackup"
 * loads the selected bills, gathers their stored upstream ids and opens one "pom_mftstock" list
 * tab for all of them. "push" goes ahead only for bills in status "C". createShowParam and
 * doOperUtil are static so the edit plugin can reuse the list settings and the refresh after close
 * or reopen.
 */
package kd.mmc.pom.formplugin.allocationplan;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AllocationPlanListPlugin extends AbstractListPlugin {

    public final static Log logger
                    = LogFactory.getLog(AllocationPlanListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = ((AbstractOperate) e.getSource());
            String operateKey = operate.getOperateKey();
            if ("trackup".equals(operateKey)) {
                traceup(e);
            } else if ("push".equals(operateKey)) {
                ListSelectedRowCollection listSelectedData = e.getListSelectedData();
                // 非已审核状态过滤掉
                listSelectedData.removeIf(x -> !x.getBillStatus().equals("C"));
                if (listSelectedData.size() == 0) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("只能下推已审核的单据。",
                                            "AllocationPlanListPlugin_1"
                            , "mmc-pom-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * With nothing selected it returns without cancelling. Otherwise each bill with a blank
     * upstream field gets its own error, the others are merged into one list form, and the
     * operation is always cancelled.
     */
    private void traceup(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection selecs = getSelectedRows();
        if (selecs == null || selecs.size() == 0) {
            return;
        }
        Object[] ids = new Object[selecs.size()];
        for (int i = 0; i < selecs.size(); i++) {
            ids[i] = selecs.get(i).getPrimaryKeyValue();
        }
        // Only billno and upperbillid_tag are loaded, which is all the check and the message need.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pom_allocationplan"
                , "billno,upperbillid_tag"
                , new QFilter[] { new QFilter("id", "in", ids) });
        List<String> srcs = new ArrayList<>();
        for (DynamicObject b : bills) {
            String srcid = b.getString("upperbillid_tag");
            String billno = b.getString("billno");
            if (StringUtils.isBlank(srcid)) {
                String errorinfo = String.format(ResManager.loadKDString("（%1$s）未保存上游单据信息，无法查询。",
                                        "AllocationPlanListPlugin_3"
                        , "mmc-pom-formplugin", new Object[0]), billno);
                getView().showErrorNotification(errorinfo);
            } else srcs.add(srcid);
        }
        if (!srcs.isEmpty()) {
            ListShowParameter showParameter = AllocationPlanListPlugin.createShowParam(srcs);
            getView().showForm(showParameter);
        }
        e.setCancel(true);
    }

    /**
     * All tokens of all strings become link ids of one list, e.g. ["1,2","3"] gives ids 1, 2 and
     * 3; a non-numeric token makes Long.valueOf throw.
     */
    public static ListShowParameter createShowParam(List<String> srcs) {
        ListShowParameter showParam = new ListShowParameter();
        showParam.setHasRight(true);
        showParam.setBillFormId("pom_mftstock");
        for (String srcid : srcs) {
            StringTokenizer st = new StringTokenizer(srcid, ",");
            while (st.hasMoreTokens())
                showParam.addLinkQueryPkId(Long.valueOf(st.nextToken()));
        }
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.setShowFilter(false);
        showParam.setShowQuickFilter(false);
        return showParam;
    }

    // 关闭、开启成功后，刷新列表界面；
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        doOperUtil(e, getView());
    }

    /**
     * Only "bizclose" and "bizunclose" are handled, and the list is refreshed only when at least
     * one record succeeded; every other key does nothing.
     */
    static void doOperUtil(AfterDoOperationEventArgs args, IFormView view) {
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (operateKey) {
            case "bizclose":
            case "bizunclose":
                List<Object> successPkIds = result.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    view.invokeOperation("refresh");
                }
                break;
        }
    }
}
