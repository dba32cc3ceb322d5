/*
 * Closes delivery plans by plan-run log. After the lockbylog operation, the plugin gathers the
 * distinct logs of the selected rows and asks for confirmation naming their numbers. On Yes, it
 * closes every delivery plan of each of those logs, not only the selected rows. For each log,
 * doLockByLog(Long, StringBuilder) refuses when any plan has a production issued quantity above
 * zero, then calls closeRelBill, then writes close time and close type directly to
 * t_pom_distribplanx by log id and clears source write-backs. The map overload runs this log by
 * log, collects failures keyed by log number and shows either a success notice or a summary with
 * counts.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.business.distr.helper.DistrWriteBackSrcHelper;

/**
 * @Description 按计划运算号关闭配送指令
 */
public class DistribPlanLockListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("lockbylog".equalsIgnoreCase(operateKey)) {
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            // Keying by log id collapses several selected plans from one log into a single entry.
            Map<Long, String> logMap = getLogNumber(ids);
            // The joined numbers fill %1$s in the prompt; two logs numbered A and B give "A,B".
            String logNumber = String.join(",", logMap.values());
            // 是否将运算号关闭？
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            String msg = ResManager.loadKDString("是否将计划运算号为'%1$s'的配送指令关闭？",
                    "DistribPlanLockListPlugin_0", "mmc-pom-formplugin", new Object[0]);
            getView().showConfirm(String.format(msg, logNumber), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 获取运算号id、name
     *
     * @param ids 配送指令id
     * @return Map
     */
    private Map<Long, String> getLogNumber(Object[] ids) {
        DataSet logSet = QueryServiceHelper.queryDataSet(
                "kd.mmc.pom.formplugin.distribplan.DistribPlanLockListPlugin:getLogNumber", "pom_distribplan",
                "logid,logid.number",
                new QFilter[]{new QFilter("id", "in", ids)}, "logid");
        // Grouping on both columns removes duplicate rows, leaving one row per log however many
        // plans share it.
        logSet = logSet.groupBy(new String[]{"logid", "logid.number"}).finish();
        Map<Long, String> logMap = new HashMap<>(16);
        for (Row row : logSet) {
            logMap.put(row.getLong("logid"), row.getString("logid.number"));
        }
        // Closes the DataSet once all rows are copied into the map.
        logSet.close();
        return logMap;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("lockbylog".equals(event.getCallBackId())
                && MessageBoxResult.Yes == event.getResult()) {
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            // The logs are queried again from the current selection rather than reused from the
            // prompt.
            Map<Long, String> logMap = getLogNumber(ids);
            doLockByLog(logMap);
        }
    }

    /**
     * 按计划运算号关闭配送指令
     *
     * @param logMap 计划运算id、name
     */
    public void doLockByLog(Map<Long, String> logMap) {
        Map<String, String> errMsg = new HashMap<>(16);
        for (Map.Entry<Long, String> log : logMap.entrySet()) {
            StringBuilder msg = new StringBuilder();
            // Each log is handled on its own, so one failure does not stop the remaining logs.
            if (!doLockByLog(log.getKey(), msg)) {
                errMsg.put(log.getValue(), msg.toString());
            }
        }
        // 展示错误信息
        if (errMsg.size() == 0) {
            String msg = ResManager.loadKDString("操作成功。",
                    "DistribPlanLockListPlugin_3", "mmc-pom-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
        } else {
            // 计划运算号'%s':
            String itemMsg = ResManager.loadKDString("计划运算号'%s':",
                    "DistribPlanLockListPlugin_5", "mmc-pom-formplugin", new Object[0]);
            String msg = errMsg.entrySet().stream()
                    .map(o -> String.format(itemMsg, o.getKey()) + o.getValue())
                    .collect(Collectors.joining("\r\n"));
            // 共%1$d个计划运算号，成功%2$d条，失败%3$d条
            String title = ResManager.loadKDString("共%1$d个计划运算号，成功%2$d条，失败%3$d条",
                    "DistribPlanLockListPlugin_6", "mmc-pom-formplugin", new Object[0]);
            // Example: three logs with one failure yield counts 3, 2 and 1 in the title, and the
            // failing log's message appears in the body.
            getView().showMessage(String.format(title, logMap.size(), (logMap.size() - errMsg.size()),
                            errMsg.size()), msg,
                    MessageTypes.Default);
        }
    }

    /**
     * 按计划运算号关闭配送指令
     *
     * @param logId 计划运算id
     * @param msg   错误信息
     * @return 是否成功
     */
    public boolean doLockByLog(Long logId, StringBuilder msg) {
        //校验
        DynamicObject hasQty = QueryServiceHelper.queryOne("pom_distribplan",
                "closetype,billstatus,closetime,mtfdeliveryqty",
                new QFilter[]{new QFilter("logid", "=", logId).and("mtfdeliveryqty", ">", BigDecimal.ZERO)});
        // queryOne returns one matching row, and any such row blocks the whole log before anything
        // is written.
        if (hasQty != null) {
            // 存在生产出库数量>0的配送指令，不允许关闭。
            String errMsg = ResManager.loadKDString("存在生产出库数量>0的配送指令，不允许关闭。",
                    "DistribPlanLockListPlugin_1", "mmc-pom-formplugin", new Object[0]);
            msg.append(errMsg);
            return false;
        }
        // The default message is added only when closeRelBill leaves msg empty, so a reason it
        // gives itself takes precedence.
        boolean closeRelBillSuccess = closeRelBill(logId, msg);
        if (!closeRelBillSuccess) {
            // 下游单据无法撤销，不允许关闭。
            if (msg.length() == 0) {
                String errSsg = ResManager.loadKDString("下游单据无法撤销，不允许关闭。",
                        "DistribPlanLockListPlugin_2", "mmc-pom-formplugin", new Object[0]);
                msg.append(errSsg);
            }
            return false;
        }
        //更新配送指令运算日志关闭类型、关闭时间。
        String sql = "update t_pom_distribplanx set fclosetime=? ,fclosetype=? where flogid=?";
        // The update matches on flogid, so it closes every plan of the log with the current time
        // and close type "B", outside the entity layer.
        DB.execute(DBRoute.of("scm"), sql, new Object[]{new Date(), "B", logId});
        //请购发货回写源头 回退处理
        new DistrWriteBackSrcHelper(logId).clearSrc();
        return true;
    }

    /**
     * 关闭配送指令下游单据，当前直接返回成功
     *
     * @param planLogId 配送指令运算日志
     * @param msg       错误信息
     * @return 是否成功
     */
    public boolean closeRelBill(Long planLogId, StringBuilder msg) {
        //不考虑撤销
        return true;
    }
}
