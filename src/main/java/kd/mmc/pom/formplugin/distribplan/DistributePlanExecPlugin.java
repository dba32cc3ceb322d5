/*
 * Starts a distribution plan calculation from a form. On new data it picks a scheduling org the
 * user may use, and it can start "exec" on its own from a stored run set. Before "exec" runs, it
 * reads lock settings and an algorithm cache id from the show parameters, then locks the chosen
 * scheme and any orders found in the cached data set. It then has the runtime service create a log
 * record, fills in that record, starts the calculation, closes itself and opens the log form. A
 * pool thread polls the log status and releases the locks once it leaves "D", while any exception
 * before that releases them at once. dataMutexSuccessSet and schedulingSchemeId hold the lock keys
 * shared by the operation path and that thread.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pom.business.distr.helper.DistrRunHelper;

public class DistributePlanExecPlugin extends AbstractFormPlugin {
    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final Log log = LogFactory.getLog(DistributePlanExecPlugin.class);
    private static final String  POM_DISTRPLAN_EXEC  = "pom_distrplan_exec";
    private static final String  CACULATE_LOG = "mrp_caculate_log";
    private static final String  PLANGRAMENTITY = "pom_planprogram_distr";

    /**
     * Holds the order ids whose lock was actually acquired in the current run. release() frees
     * exactly these, so addDataMutex rebuilds it on every call.
     */
    private Set<Object> dataMutexSuccessSet = new HashSet<>(16);
    /**
     * These three are defaults that initCalcParams replaces with non-empty custom parameters of
     * the same names. For example, an empty "mutexEntityId" keeps "pom_mftorder".
     */
    private String mutexEntityId = "pom_mftorder";
    private String mutexOpKey = "distrplan";
    private String mutexIdFieldName = "entryentity.billid";
    /**
     * Taken from the custom parameter "algoCacheId". When it is null or empty, the cache check and
     * the order locks are skipped.
     */
    private String algoCacheId = null;
    /**
     * This is the key of the scheme-level lock, and it is an empty string when no scheme is
     * selected.
     */
    private String schedulingSchemeId = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button runitem = this.getControl("btncalc");
        runitem.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long userId = RequestContext.get().getCurrUserId();
        // Gets the orgs the current user may use for this form under the given permission item.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                "04",
                BizAppServiceHelp.getAppIdByAppNumber("pom"),
                POM_DISTRPLAN_EXEC,
                "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        long orgid = RequestContext.get().getOrgId();
        // A non-empty list takes priority. The all-org flag is used only when the list is empty,
        // and if neither holds the org stays unset.
        if (!orgIds.isEmpty()){
            setOrgByPermission(orgid,orgIds);
        }else if (result.hasAllOrgPerm()){
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }
        // Runs after the default org is set, so a stored run set can overwrite it.
        autoTrigger();
    }

    private void autoTrigger(){
        FormShowParameter param = getView().getFormShowParameter();
        String autoTrigger = (String)param.getCustomParam("autoTrigger");
        // A null run set means the form was opened normally. Otherwise the org is set before the
        // scheme, because propertyChanged clears the scheme on an org change, and "exec" then goes
        // through beforeDoOperation just as a manual run does.
        Map<String, Object> runSet = DistrRunHelper.loadRunSet(autoTrigger);
        if(runSet != null){
            getModel().setValue("scheduling_org", runSet.get("scheduling_org"));
            getModel().setValue("scheduling_scheme", runSet.get("scheduling_scheme"));
            getView().invokeOperation("exec");
        }
    }

    /**
     * Example: with orgIds [101, 205], org 205 is kept, while org 300 falls back to 101. The
     * caller passes only a non-empty list, which get(0) needs.
     */
    public void setOrgByPermission(long orgid,List<Long> orgIds){
        if(orgIds.contains(orgid)){
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }else{
            this.getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new org clears the scheme, so a scheme from a different org is not kept.
        if ("scheduling_org".equals(key)) {
            this.getModel().setValue("scheduling_scheme", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        if ("exec".equals(key)) {
            // Must run first, since beforeCalculate and addDataMutex read the fields it sets.
            initCalcParams();
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "DistributePlanExecPlugin_5", "mmc-pom-formplugin")));
            // The finally block closes the loading mask even when beforeCalculate throws.
            try {
                beforeCalculate(e);
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    private void initCalcParams(){
        FormShowParameter param = getView().getFormShowParameter();
        this.algoCacheId = (String)param.getCustomParam("algoCacheId");
        String mutexEntityIdTemp = (String)param.getCustomParam("mutexEntityId");
        this.mutexEntityId = StringUtils.isEmpty(mutexEntityIdTemp) ? mutexEntityId : mutexEntityIdTemp;
        String mutexOpKeyTemp = (String)param.getCustomParam("mutexOpKey");
        this.mutexOpKey = StringUtils.isEmpty(mutexOpKeyTemp) ? mutexOpKey : mutexOpKeyTemp;
        String mutexIdFieldNameTemp = (String)param.getCustomParam("mutexIdFieldName");
        this.mutexIdFieldName = StringUtils.isEmpty(mutexIdFieldNameTemp) ? mutexIdFieldName : mutexIdFieldNameTemp;
    }

    private  void beforeCalculate(BeforeDoOperationEventArgs e) {
        // testAlgoCache returns null both when there is no id and when the lookup fails. The id
        // check separates "nothing selected" from "selection expired".
        CachedDataSet cachedDataSet = testAlgoCache();
        if (StringUtils.isNotEmpty(algoCacheId) && cachedDataSet == null) {
            String msg = ResManager.loadKDString("选单数据不存在或者已过期，请重新选择数据。", "DistributePlanExecPlugin_3", "mmc-pom-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }
        // On failure, addDataMutex has already shown its message and released whatever it locked.
        if (!addDataMutex(cachedDataSet)) {
            return;
        }
        try {
            // The runtime service creates the log record and returns its id. That id is used as
            // the context for both the log and the calculation.
            Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "initRuntime", new Object[]{CACULATE_LOG});
            // 写日志
            writeLog(logid);
            execSchedulingScheme(logid);
        } catch (Exception exception) {
            release();
            throw exception;
        }
    }

    private boolean addDataMutex(CachedDataSet cachedDataSet) { // NOSONAR
        Set<Object> orderIdSet = new HashSet<>(16);
        dataMutexSuccessSet = new HashSet<>(16);
        StringBuilder errMsg = new StringBuilder();
        // 按配送方案ID加互斥锁，同一方案不能同时运算
        DynamicObject schedulingScheme = (DynamicObject)this.getModel().getValue("scheduling_scheme");
        this.schedulingSchemeId = schedulingScheme != null ? schedulingScheme.getPkValue().toString() : "";
        // Locks the scheme under op key "globaexec". release() frees the same key pair, so both
        // calls must use the same schedulingSchemeId.
        if (!MutexHelper.require(PLANGRAMENTITY, String.valueOf(schedulingSchemeId), "globaexec", true, errMsg)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "DistributePlanExecPlugin_1", "mmc-pom-formplugin"));
            return false;
        }
        if (cachedDataSet != null) {
            // 通过算法服务表获取订单数据
            if (cachedDataSet.getRowMeta().getField(mutexIdFieldName, false) != null) {
                List<Row> dataSetList = cachedDataSet.getList(0, cachedDataSet.getRowCount());
                // Duplicates collapse: rows with ids 5, 5 and 7 give {5, 7} and two lock requests.
                orderIdSet = dataSetList.stream().map(o -> o.getLong(mutexIdFieldName)).collect(Collectors.toSet());
                for (Object orderId : orderIdSet) {
                    StringBuilder itemMsg = new StringBuilder();
                    // Failures add to errMsg and the loop keeps going, so every conflict is
                    // reported in a single message.
                    if (!MutexHelper.require(this.mutexEntityId, String.valueOf(orderId), this.mutexOpKey, true, itemMsg)) {
                        errMsg.append(itemMsg);
                    } else {
                        dataMutexSuccessSet.add(orderId);
                    }
                }
                // One conflict is enough to release the order locks taken so far plus the scheme
                // lock, and to stop the run.
                if (errMsg.length() > 0) {
                    this.getView().showTipNotification(errMsg.toString());
                    release();
                    return false;
                }
            }
        }
        return true;
    }

    private void execSchedulingScheme(long ctxId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        String title = ResManager.loadKDString("配送计划", "DistributePlanExecPlugin_2", "mmc-pom-formplugin");
        // The id returned here is used by showLogForm both as the key of the log form and as the
        // record id polled in doRelease.
        Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
                "startCalc", new Object[] {ctxId, null, org.getLong("id"), org.getString("name"),
                        this.getView().getFormShowParameter().getFormId(), title, CACULATE_LOG });
        showLogForm(evntid);
    }

    private DynamicObject writeLog(Long ctxId) {
        // Stores the selection's cache id under the log id, so anything holding only the log id
        // can find the selected data.
        putAlgoCacheId(ctxId);
        String title = ResManager.loadKDString("配送计划", "DistributePlanExecPlugin_2", "mmc-pom-formplugin");
        DynamicObject schedulingScheme = (DynamicObject)this.getModel().getValue("scheduling_scheme");
        // Loads the record that initRuntime created. The fields below overwrite it before it is
        // saved.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
        DynamicObject org = (DynamicObject)this.getModel().getValue("scheduling_org");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        // A scheme must be selected, because getLong is called on it directly.
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANGRAMENTITY);
        caculateLog.set("plandate", this.getModel().getValue("plandate"));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "DISTR");
        // The number comes from the code rule for the current org. If the rule yields an empty
        // number, the loaded number is kept.
        String number = CodeRuleServiceHelper.getNumber(CACULATE_LOG, caculateLog, String.valueOf(RequestContext.get().getOrgId()));
        if (StringUtils.isNotEmpty(number)) {
            caculateLog.set("number", number);
        }
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * The cache is keyed by the log id string, with the entry name "algoCacheId".
     */
    private void putAlgoCacheId(Long ctxId) {
        FormShowParameter param = getView().getFormShowParameter();
        String algoCacheId = (String)param.getCustomParam("algoCacheId");
        if(StringUtils.isNotEmpty(algoCacheId)){
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACULATE_LOG);
            cache.put(ctxId.toString(), "algoCacheId", algoCacheId);
        }
    }

    private CachedDataSet testAlgoCache() {
        CachedDataSet cachedDataSet = null;
        if (StringUtils.isNotEmpty(algoCacheId)) {
            try {
                // A lookup error is logged and null is returned, which beforeCalculate treats as
                // expired data.
                cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            } catch (Exception e) {
                // 仅测试数据是否还在
                log.error(e.getMessage());
            }
        }
        return cachedDataSet;
    }

    private void showLogForm(Long id) {

        // This form is closed before the log form opens in a new main tab.
        this.getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pom_distrcaculate_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The "forward" value "distrplan" makes PomCaculateLogEdit open the plan list once the
        // calculation finishes.
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("forward", "distrplan");
        formShowParameter.setCaption(this.getView().getFormShowParameter().getFormName());
        this.getView().showForm(formShowParameter);
        // The release runs on a pool thread so the user is not held while the calculation runs. It
        // still uses this plugin's lock fields after the view has closed.
        ThreadPools.executeOnce("DistributePlanExecPlugin", () -> doRelease(id));
    }

    /**
     * Polls every 3 s while the status is "D", giving up after 10000 extra checks (about 8.3
     * hours). After that, on any other status, or when interrupted, the locks are released.
     */
    private void doRelease(Long id) {
        // 异步释放锁
        String status = getCalcStatus(id);
        int i = 0;
        while ("D".equals(status)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupt ends polling; the interrupt is kept and the locks are still released.
                Thread.currentThread().interrupt();
                break;
            }
            i++;
            status = getCalcStatus(id);
            if (i > 10000) {
                break;
            }
        }
        // 释放互斥锁
        release();
    }

    private void release() {
        // Only locks that were actually acquired are freed, and clearing the set keeps a second
        // call from freeing them again. The scheme lock is released on every call.
        if (dataMutexSuccessSet != null) {
            for (Object orderId : dataMutexSuccessSet) {
                MutexHelper.release(this.mutexEntityId, this.mutexOpKey, String.valueOf(orderId));
            }
            dataMutexSuccessSet.clear();
        }
        /// 释放方案
        MutexHelper.release(PLANGRAMENTITY, "globaexec", String.valueOf(schedulingSchemeId));
    }

    private String getCalcStatus(Long id) {
        // 查询计划运行状态
        String status = "";
        // When no record is found, queryOne gives null and the status stays "", which ends the
        // polling.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(CACULATE_LOG, "calculatestatus",new QFilter[] { new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("calculatestatus");
        }
        return status;
    }
}
