/*
 * Edit form plugin for an allocation plan bill. The "trackup" operation opens the upstream
 * "pom_mftstock" records whose ids are stored comma-separated in "upperbillid_tag". After an
 * operation, the list plugin's shared helper refreshes the view when a close or reopen succeeds.
 */
package kd.mmc.pom.formplugin.allocationplan;

import java.util.EventObject;
import java.util.StringTokenizer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AllocationPlanEdit extends AbstractBillPlugIn {
    /**
     * an instance of Log
     */
    public final static Log logger
                    = LogFactory.getLog(AllocationPlanEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate fo = (FormOperate) e.getSource();
        // Every operation gets the option variable "disable" set to "disable", not just trackup.
        fo.getOption().setVariableValue("disable", "disable");
        if (e.getSource() instanceof Donothing) {
            if ("trackup".equals(((Donothing) e.getSource()).getOperateKey())) {
                String srcid = (String) getModel().getValue("upperbillid_tag");
                if (StringUtils.isBlank(srcid)) {
                    getView().showErrorNotification(ResManager.loadKDString("上游单据信息未保存，无法查询。",
                                            "AllocationPlanEdit_0", "mmc-pom-formplugin", new Object[0]));
                } else {
                    ListShowParameter showParam = new ListShowParameter();
                    showParam.setHasRight(true);
                    showParam.setBillFormId("pom_mftstock");
                    // Each comma-separated token must parse as a long, e.g. "101,102" links ids
                    // 101 and 102.
                    StringTokenizer st = new StringTokenizer(srcid, ",");
                    while (st.hasMoreTokens())
                        showParam.addLinkQueryPkId(Long.valueOf(st.nextToken()));
                    showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParam.setShowFilter(false);
                    showParam.setShowQuickFilter(false);
                    getView().showForm(showParam);
                }
                // Trackup only opens a form and is always cancelled, whether the form opened or an
                // error was shown.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The same after-operation handling is shared with the list plugin.
        AllocationPlanListPlugin.doOperUtil(e, getView());
    }
}
