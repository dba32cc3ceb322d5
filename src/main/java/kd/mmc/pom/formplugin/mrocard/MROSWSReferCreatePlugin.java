/*
 * Lets the user pick a production organization, a benchmark project and a maintenance work order,
 * lists historical supplementary work sheets from similar projects, and creates a new sheet from
 * matching maintenance work orders. registerListener wires the F7 filters and the order-field
 * click. beforeClick opens a filtered order list, and closedCallBack copies the chosen order's
 * number, id, workcard and project into the header. The search operation runs queryData and
 * reloads the embedded list through loadBillListTap. The refercreate operation is checked in
 * beforeDoOperation, which saves the matched target order ids in the page cache under
 * "tarMroOrderIds"; afterDoOperation then reads them in refercreateMroSws to run a conversion
 * push.
 */
package kd.mmc.pom.formplugin.mrocard;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 补充工作单参照生成
 */
public class MROSWSReferCreatePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Written to only in queryData, when the similar-project service call throws.
     */
    private final static Log logger = LogFactory.getLog(MROSWSReferCreatePlugin.class);

    /**
     * Field keys and entity numbers. MROORDER holds the order bill number as text and MROORDERID
     * holds its id; closedCallBack sets both together.
     */
    private static final String ORG = "org";                // 生产组织
    private static final String SIMILARPROJECT = "similarproject";// 标杆项目
    private static final String MROORDER = "mroorder";// 维修工单
    private static final String MROORDERID = "mroorderid";// 维修工单id
    private static final String WORKCARD = "workcard";// 维修工单工卡
    private static final String PROJECT = "project";// 项目号
    private static final String POM_MROORDER = "pom_mroorder";// 维修工单
    private static final String POM_MROSWS = "pom_mrosws";// 补充工作单
    /**
     * Operation keys, compared case-insensitively in beforeDoOperation and afterDoOperation.
     */
    private static final String REFERCREATE = "refercreate";//参照生成
    private static final String SEARCH = "search";//查询

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加组织上的选单监听事件
        BasedataEdit org = this.getView().getControl(ORG);
        // Null checks let a layout without these fields still open; both fields route to
        // beforeF7Select for filtering.
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit similarproject = this.getView().getControl(SIMILARPROJECT);
        if (similarproject != null) {
            similarproject.addBeforeF7SelectListener(this);
        }
        // 增加字段点击事件
        TextEdit mroOrderEdit = this.getControl(MROORDER);
        // A click on the order text field goes to beforeClick, which opens the order list instead
        // of a normal picker.
        mroOrderEdit.addClickListener(this);
    }

    /**
     * 初始化
     */
    public void afterCreateNewData(EventObject e) {
        // Set before delegating to the base class, so the flag is already on the show parameter
        // during the base handling.
        this.getView().getFormShowParameter().setCustomParam("ismergerows", Boolean.FALSE);
        super.afterCreateNewData(e);
    }

    /**
     * 字段点击事件
     *
     * @param evt
     */
    public void beforeClick(BeforeClickEvent evt) {
        // Only the order field has click handling here; a click on any other control passes
        // through untouched.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // 维修工单字段
        if (MROORDER.equals(fieldKey)) {
            // The order list is filtered by organization, so a click with no organization is
            // cancelled and shows a tip.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "MROSWSReferCreatePlugin_0", "mmc-pom-formplugin", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(POM_MROORDER, false);
            // The field key serves as the action id, so closedCallBack writes the chosen bill
            // number back into the same field by actionId.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders with billstatus C, whose tree-entry project state is not the fixed state
            // id, and that belong to the chosen organization are listed.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("treeentryentity.project.prjstate", "!=", 696208292405629952L));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 关闭方法回调
     *
     * @param evt
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // No return data means the list closed without a choice; the header stays unchanged.
        if (returnData == null) {
            return;
        }
        // Only the first returned row is used, even if several were returned.
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() > 0) {
            // 维修工单编号
            this.getModel().setValue(actionId, list.get(0).getBillNo());
            Long primaryKeyValue = (Long) list.get(0).getPrimaryKeyValue();
            // queryOne yields a single row even though the workcard and project fields come from
            // tree entries, so both values are taken from one entry row.
            DynamicObject mroOrder = QueryServiceHelper.queryOne(POM_MROORDER, "id,treeentryentity.workcard.id,treeentryentity.project.id", new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            if (mroOrder != null) {
                // 维修工单id
                this.getModel().setValue(MROORDERID, mroOrder.getLong("id"));
                // 维修工单工卡
                Long workcardId = mroOrder.getLong("treeentryentity.workcard.id");
                // A missing reference reads as 0, so the field is cleared instead of set to id 0.
                // For example, an entry with no workcard gives 0L and WORKCARD becomes null.
                if (workcardId.equals(0L)) {
                    this.getModel().setValue(WORKCARD, null);
                } else {
                    this.getModel().setValue(WORKCARD, workcardId);
                }
                // 项目号
                Long projectId = mroOrder.getLong("treeentryentity.project.id");
                // Same 0-to-null rule for the project. beforeDoOperation cancels refercreate when
                // this stays empty.
                if (projectId.equals(0L)) {
                    this.getModel().setValue(PROJECT, null);
                } else {
                    this.getModel().setValue(PROJECT, projectId);
                }
            }
        }
    }

    /**
     * 生产组织按当前用户在补充工作单上的权限组织过滤，标杆项目按生产组织过滤
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks which filter to add; other fields get no extra filter.
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // 维护生产组织过滤
        if (ORG.equals(filedKey)) {
            //得到当前用户id
            Long userId = RequestContext.get().getCurrUserId();
            //当前的单据的appId
            String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
            //得到用户的权限组织
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, POM_MROSWS, "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", allPermissionOrgs);
            qFilters.add(qFilter);
        }
        // 标杆项目过滤
        if (SIMILARPROJECT.equals(filedKey)) {
            // Benchmark projects depend on the organization, so opening the picker without one is
            // cancelled and shows a tip.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "MROSWSReferCreatePlugin_0", "mmc-pom-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            qFilters.add(qFilter);
        }
    }

    /**
     * 数据绑定后处理方法
     *
     * @param e
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化加载补充工作单列表
        loadBillListTap(null);
    }

    /**
     * 按补充工作单id加载补充工作单列表
     */
    private void loadBillListTap(List<Long> swsList) {
        BillList billList = this.getControl("billlistap");
        // Clears rows cached for the previous filter so that refreshData queries again under the
        // new id filter.
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
        FilterParameter filterParameter = new FilterParameter();
        QFilter qFilter = new QFilter("id", "in", swsList);
        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);
        // Clears the selection so a later refercreate cannot act on rows from an earlier result.
        billList.getSelectedRows().clear();
        billList.refreshData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        // 参照生成前置检查
        if (StringUtils.equalsIgnoreCase(REFERCREATE, opKey)) {
            BillList billList = this.getControl("billlistap");
            // Entry keys are needed for the push. A null array is treated as a list display fault
            // and throws; an empty array only cancels and shows a tip.
            Object[] entryPrimaryKeyValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
            if (entryPrimaryKeyValues == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MROSWSReferCreatePlugin_13", "mmc-pom-formplugin", new Object[0]));
            } else {
                if (entryPrimaryKeyValues.length == 0) {
                    if (StringUtils.equalsIgnoreCase(REFERCREATE, opKey)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择参照的补充工作单数据。", "MROSWSReferCreatePlugin_1", "mmc-pom-formplugin", new Object[0]));
                    }
                    e.setCancel(true);
                    return;
                }
            }
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            // 不允许批量参照生成
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量参照生成。", "MROSWSReferCreatePlugin_2", "mmc-pom-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // If no organization is set, checkPermission returns false and the message shows an
            // empty organization name.
            if (!checkPermission()) {
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                String orgname = "";
                if (null != org) {
                    orgname = org.getString("name");
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无%s组织补充工作单新增权限。", "MROSWSReferCreatePlugin_3", "mmc-pom-formplugin", new Object[0]), orgname));
                e.setCancel(true);
                return;
            }
            // Collects every validation message; if any text is present at the end, one tip shows
            // it all and the operation is cancelled.
            StringBuilder errors = new StringBuilder();
            // 目标维修工单id
            Set<Long> tarMroOrderIds = new HashSet<>(16);
            // 补充工作单的工卡
            Set<Long> swsworkcardIds = new HashSet<>(16);
            // 补充工作单信息
            Map<String, Object> swsinfo = new HashMap<>(16);
            // 补充工作单的项目号
            DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
            if (null != project) {
                // 根据补充工作单id查询其工卡
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMroorderWorkcard", POM_MROSWS, "id,billno,sorderno,workcard.id", new QFilter[]{new QFilter("id", "in", primaryKeyValues)}, "")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // A null or 0 workcard means the sheet has none; that adds an error naming
                        // the sheet's billno.
                        if (null != row.getLong("workcard.id") && !row.getLong("workcard.id").equals(0L)) {
                            swsworkcardIds.add(row.getLong("workcard.id"));
                        } else {
                            errors.append(String.format(ResManager.loadKDString("补充工作单%s来源检修工单没有工卡，不允许参照生成。", "MROSWSReferCreatePlugin_5", "mmc-pom-formplugin", new Object[0]), row.getString("billno")));
                        }
                        // Keeps the billno and source order number of the last row read, for the
                        // no-match message below; with one sheet selected, these are that sheet's
                        // values.
                        swsinfo.put("billno", row.get("billno"));
                        swsinfo.put("sorderno", row.get("sorderno"));
                    }
                }
                if (swsworkcardIds.size() > 0) {
                    // 根据项目号、工卡查询目标维修工单
                    QFilter qFilter = new QFilter("treeentryentity.project", "=", project.getLong("id"));
                    qFilter.and(new QFilter("treeentryentity.workcard", "in", swsworkcardIds));
                    try (DataSet orderDataSet = QueryServiceHelper.queryDataSet("queryTargetMroorder", POM_MROORDER, "id", new QFilter[]{qFilter}, "")) {
                        while (orderDataSet.hasNext()) {
                            Row row = orderDataSet.next();
                            tarMroOrderIds.add(row.getLong("id"));
                        }
                    }
                    if (tarMroOrderIds.size() > 0) {
                        // Stored as JSON in the page cache because refercreateMroSws runs later in
                        // afterDoOperation and reads the ids from there.
                        getPageCache().put("tarMroOrderIds", SerializationUtils.toJsonString(tarMroOrderIds));
                    } else {
                        // The placeholders are filled from swsinfo and the project number: sheet
                        // billno, project number, source order number.
                        errors.append(String.format(ResManager.loadKDString("补充工单%1$s：在项目号%2$s内匹配不到与来源检修工单%3$s工卡一致的检修工单。", "MROSWSReferCreatePlugin_6", "mmc-pom-formplugin", new Object[0]), swsinfo.get("billno"), project.get("number"), swsinfo.get("sorderno")));
                    }
                }
            } else {
                e.setCancel(true);
            }
            // This check also catches errors from the workcard loop when no target query ran.
            if (errors.length() > 0) {
                this.getView().showTipNotification(errors.toString());
                e.setCancel(true);
            }
        }
    }

    /**
     * 生产组织权限参与检测
     */
    private boolean checkPermission() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (null == org) {
            // No organization means there is nothing to check against, so access is denied.
            return Boolean.FALSE;
        }
        //得到生产组织id
        Long orgId = org.getLong("id");
        //得到当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        //当前的单据的appId
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        // Only a result of 1 counts as granted; any other value returns false.
        int hasPermissin = PermissionServiceHelper.checkPermission(userId, orgId, "04", appId, POM_MROSWS, "47156aff000000ac");
        if (hasPermissin == 1) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        // 执行补充工作单列表查询
        if (StringUtils.equalsIgnoreCase(SEARCH, opKey)) {
            // The list reloads only when the search operation succeeded. queryData returns an
            // empty list when no sheets are found or the service call fails.
            if (e.getOperationResult().isSuccess()) {
                // 执行查询，加载补充工作单列表
                List<Long> swsList = queryData();
                loadBillListTap(swsList);
            }
        }
        // 参照生成
        if (StringUtils.equalsIgnoreCase(REFERCREATE, opKey)) {
            // Runs only after beforeDoOperation passed without cancelling, which is where
            // "tarMroOrderIds" was written to the page cache.
            if (!e.getOperationResult().isSuccess()) {
                return;
            }
            refercreateMroSws();
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change entry is read.
        ChangeData cd = e.getChangeSet()[0];
        if (ORG.equals(propertyName)) {
            Object newValue = cd.getNewValue();
            Object oldValue = cd.getOldValue();
            // 旧值不为空，且改变后
            if (null != oldValue && !oldValue.equals(newValue)) {
                DynamicObject old = (DynamicObject) oldValue;
                // The old id is cached as a string because the confirm answer arrives in a later
                // callback, confirmCallBack.
                getPageCache().put("orgPageCacheOld", old.getPkValue().toString());
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgconfirm");
                this.getView().showConfirm(ResManager.loadKDString("切换组织将会清空页面信息，是否继续?", "MROSWSReferCreatePlugin_7", "mmc-pom-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();

        if ("orgconfirm".equals(id)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The writes happen between beginInit and endInit, so clearing fields or restoring
                // the organization does not go back into propertyChanged and ask again.
                this.getModel().beginInit();
                //清空标杆项目
                this.getModel().setValue(SIMILARPROJECT, null);
                //清空维修工单
                this.getModel().setValue(MROORDER, null);
                //清空维修工单ID
                this.getModel().setValue(MROORDERID, null);
                //清空工卡
                this.getModel().setValue(WORKCARD, null);
                //清空项目号
                this.getModel().setValue(PROJECT, null);
                //清空查询结果列表
                loadBillListTap(null);
                // updateView sends the values written in init mode to the page.
                this.getView().updateView();
                this.getModel().endInit();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                String orgPageCacheOld = getPageCache().get("orgPageCacheOld");
                if (null != orgPageCacheOld) {
                    this.getModel().beginInit();
                    //重新初始化旧值
                    this.getModel().setValue(ORG, orgPageCacheOld);
                    this.getView().updateView();
                    this.getModel().endInit();
                }
            }
        }
    }

    /**
     * 调用相似项目查询，查询相似项目历史补充工作单列表
     */
    private List<Long> queryData() {
        // Stays empty when no benchmark project is set, when the service reports no success or
        // returns no status, or when nothing matches.
        List<Long> swsList = new ArrayList<>();
        // 当前标杆项目
        DynamicObject similarproject = (DynamicObject) this.getModel().getValue(SIMILARPROJECT);
        // 维修工单id
        Long mroorderid = (Long) this.getModel().getValue("mroorderid");
        if (null != similarproject) {
            try {
                // The service gets the order id and the benchmark project id, and answers with a
                // map holding "status", and either "result" or "msg".
                Map resultMap = (Map) DispatchServiceHelper.invokeBizService("mmc", "pmpd", "ISimilarProjectService", "getSimilarProject", new Object[]{mroorderid, similarproject.getLong("id")});
                if (null != resultMap && resultMap.containsKey("status")) {
                    if ("success".equals(resultMap.get("status").toString())) {
                        // 相似项目
                        List<String> projectList = SerializationUtils.fromJsonString(resultMap.get("result").toString(), List.class);
                        List<Long> orderList = new ArrayList<>();
                        //根据相似项目找维修工单
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMroorderByProject", POM_MROORDER, "id", new QFilter[]{new QFilter("treeentryentity.project", "in", projectList)}, "")) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                orderList.add(row.getLong("id"));
                            }
                        }
                        //根据维修工单找历史补充工作单
                        if (orderList.size() > 0) {
                            // Historical sheets are those whose srcbillid is one of the orders
                            // found.
                            try (DataSet swsDataSet = QueryServiceHelper.queryDataSet("queryMroSWSByOrder", POM_MROSWS, "id", new QFilter[]{new QFilter("srcbillid", "in", orderList)}, "")) {
                                while (swsDataSet.hasNext()) {
                                    Row row = swsDataSet.next();
                                    swsList.add(row.getLong("id"));
                                }
                            }
                        }
                        if (swsList.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("历史相似项目无补充工作单。", "MROSWSReferCreatePlugin_10", "mmc-pom-formplugin", new Object[0]));
                        }
                    } else {
                        // A status other than "success" shows the service's own "msg" text.
                        this.getView().showTipNotification(resultMap.get("msg").toString());
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged and shown as a tip; the list returned is whatever was
                // built before the exception.
                logger.error("调用相似项目查询出现异常" + ex.getMessage(), ex);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("调用相似项目查询出现异常：%s", "MROSWSReferCreatePlugin_12", "mmc-pom-formplugin", new Object[0]), ex.getMessage()));

            }
        }
        return swsList;
    }

    /**
     * 补充工作单单据参照生成
     */
    private void refercreateMroSws() {
        IFormView view = this.getView();
        // Reads the target order ids that beforeDoOperation saved as JSON.
        Set<Long> tarMroOrderIds = (Set<Long>) SerializationUtils.fromJsonString(getPageCache().get("tarMroOrderIds"), Set.class);
        // 单据转换服务参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(POM_MROSWS);
        pushArgs.setHasRight(true);
        // The push runs from pom_mroorder to pom_mrosws under a fixed conversion rule id; the
        // conversion report is built so that failures can be shown by Push.showReport.
        pushArgs.setRuleId("1442611280966856704");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber(POM_MROORDER);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Long orderid : tarMroOrderIds) {
            // Each target order becomes one header-level selected source row.
            ListSelectedRow srcBill = new ListSelectedRow(orderid);
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);
        BillList billList = this.getControl("billlistap");
        // The selected entry keys are read again here for the custom parameter, with the same
        // error as in beforeDoOperation if they are null.
        if (billList.getSelectedRows().getEntryPrimaryKeyValues() == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MROSWSReferCreatePlugin_13", "mmc-pom-formplugin", new Object[0]));
        }
        Set<Object> swsEntryIds = Sets.newHashSet(billList.getSelectedRows().getEntryPrimaryKeyValues());
        // The selected sheet entry ids go along with the push as JSON under "swsEntryIds".
        pushArgs.addCustomParam("swsEntryIds", SerializationUtils.toJsonString(swsEntryIds));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A failed push, or one that produced no target pages, shows the conversion report instead
        // of a bill.
        if (!result.isSuccess() || result.getCachePageIds().isEmpty()) {
            Push.showReport(view, pushArgs, result);
        } else {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
            // If more than one target bill was produced (for example, two matching orders each
            // giving one bill), the multi-bill view opens; otherwise the single target bill opens.
            List<DynamicObject> targetBillObjs = result.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(view, pushArgs, result, false);
            } else {
                Push.showTargetBill(view, pushArgs, result, false);
            }
        }
    }
}
