/*
 * Runs a scan page where each repair work order number scanned into either number box is checked
 * against the chosen project and added to a grid, and the OK button then changes the status of the
 * scanned orders and reports the result. The scan type picks the path: type A applies the
 * operation chosen in the update-status field to pom_mroorder bills that match the organization
 * and project, while type B finds approved pom_mrosws entries for the scanned numbers and runs
 * donothing_finish on the sfc_mromanuftech split bills that point at them. Either path shows a
 * count summary in a confirm box whose custom value holds succeeded order ids as JSON, and
 * confirmCallBack parses those ids to open a modal order list. Changing the scan type clears both
 * boxes and the grid.
 */
package kd.mmc.pom.formplugin.mroorder;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 检修工单扫描更新检修状态
 */
public class MROOrderScanEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Model field keys; ORDER is the order-number field inside each ENTRY_ENTITY grid row.
     */
    private static final String PRODUCT_ORG = "productorg";
    private static final String PROJECT = "project";
    private static final String UPDATE_STATUS = "updatestatus";
    private static final String ORDER_NUMBER = "orderno";
    private static final String ORDER = "cardorder";
    private static final String ENTRY_ENTITY = "cardentryentity";

    private static final String BUTTON_OK = "btnok";
    /**
     * Status codes A to G are compared with the update-status value, which picks the operation key
     * in click, and with the scan type, where A picks the transmit path and B picks the
     * supplementary path.
     */
    private static final String TRANSMIT = "A";
    private static final String BEGIN_WORK = "B";
    private static final String CANCEL = "C";
    private static final String ERROR = "D";
    private static final String KEEP = "E";
    private static final String HOLD = "F";
    private static final String END_WORK = "G";
    private static final String SWS_ORDER_NO = "swsorderno";

    /**
     * Hooks the project field's F7 lookup to beforeF7Select and the OK button's clicks to click,
     * so both events reach this plugin.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit project = this.getControl(PROJECT);
        project.addBeforeF7SelectListener(this);
        // 确定按钮
        Button button = this.getControl(BUTTON_OK);
        button.addClickListener(this);
    }

    /**
     * Required by BeforeF7SelectListener; the body adds no filter, so the project lookup opens
     * unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Defaults the production organization to the current request's org id, then focuses the
     * order-number box so the first scan lands there.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 设置默认当前组织
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setItemValueByID(PRODUCT_ORG, orgId);
        // 设置焦点
        setFocus();
    }

    /**
     * Handles a scan into either number box by trimming the value, validating the order and
     * appending it as a new grid row; a scan type change resets the boxes and the grid instead.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propertyName = event.getProperty().getName();
        if (ORDER_NUMBER.equals(propertyName) || SWS_ORDER_NO.equals(propertyName)) {
            // 检修工单或补充检修工单输入框
            Object newValue = event.getChangeSet()[0].getNewValue();
            // Defaults to empty, so a null or whitespace-only value skips all of the checks below.
            String orderNum = "";
            if (null != newValue) {
                orderNum = ((String) newValue).trim();
            }
            if (orderNum.length() > 0) {
                // 根据检修工单号查询检修工单
                DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
                // Loads only the tree-entry projects of the bill whose billno equals the scanned
                // text; the result is null when no bill matches.
                DynamicObject mroOrder = BusinessDataServiceHelper.loadSingle("pom_mroorder"
                        , "treeentryentity.project", new QFilter[]{new QFilter("billno", "="
                                , orderNum)});
                // The repair-order tip is the default, and it is replaced by the
                // supplementary-order tip when the scan came from the swsorderno box.
                String elseErrorMg = ResManager.loadKDString("当前扫描不属于检修工单，请扫描正确的检修工单", "MROOrderScanEdit_12", "mmc-pom-formplugin");
                if (SWS_ORDER_NO.equals(propertyName)) {
                    elseErrorMg = ResManager.loadKDString("当前扫描不属于补充检修工单，请扫描正确的补充检修工单。", "MROOrderScanEdit_13", "mmc-pom-formplugin");
                    // A supplementary scan must appear as an entry orderno on some pom_mrosws bill
                    // with status C. This check runs before the repair-order null check, so the
                    // repair order must still exist as well.
                    QFilter swsOrderQfilter = new QFilter("billstatus", "=", "C");
                    swsOrderQfilter.and(new QFilter("billentry.orderno", "=", orderNum));
                    // 根据orderno查询补充检修单是否存在
                    boolean isExistsSws = QueryServiceHelper.exists("pom_mrosws", swsOrderQfilter.toArray());
                    if (!isExistsSws) {
                        this.getView().showTipNotification(elseErrorMg);
                        return;
                    }
                }
                if (mroOrder == null) {
                    this.getView().showTipNotification(elseErrorMg);
                    return;
                }
                // 获取检修工单中的项目号
                DynamicObject orderProject = mroOrder.getDynamicObjectCollection
                        ("treeentryentity").get(0).getDynamicObject(PROJECT);
                // Only the first tree entry's project is used. If no project is chosen yet, the
                // scanned order sets it, so later scans must match it; otherwise a different
                // project, or an order with none, rejects the scan and adds no row.
                if (project == null) {
                    this.getModel().setValue(PROJECT, orderProject);
                } else if (orderProject == null || !project.getPkValue().equals(orderProject.getPkValue())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s工单不属于当前所选项目",
                            "MROOrderScanEdit_11", "mmc-pom-formplugin"), orderNum));
                    return;
                }
                // 重复选择
                DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // Rejects a number that is already in a grid row, so each order appears at most
                // once in the grid.
                for (DynamicObject row : entry) {
                    if (row.getString(ORDER).equals(orderNum)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s工单已存在",
                                "MROOrderScanEdit_14", "mmc-pom-formplugin"), orderNum));
                        return;
                    }
                }
                // createNewEntryRow returns the new row's index, which is used to write the order
                // number into that row.
                int index = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue(ORDER, orderNum, index);
            }
        } else if ("scantype".equals(propertyName)) {
            this.getModel().setValue(ORDER_NUMBER, "");
            this.getModel().setValue(SWS_ORDER_NO, "");
            this.getModel().deleteEntryData(ENTRY_ENTITY);
        }
    }

    /**
     * On OK, requires an organization, a project and a non-empty grid, then branches on scan type;
     * scan types other than A and B do nothing once these checks pass.
     */
    @Override
    public void click(EventObject event) {
        super.click(event);
        // 获取扫描类型
        String scantype = (String) this.getModel().getValue("scantype");
        if (event.getSource().equals(this.getControl(BUTTON_OK))) {
            // 生产组织
            DynamicObject organization = (DynamicObject) this.getModel().getValue(PRODUCT_ORG);
            if (organization == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入生产组织",
                        "MROOrderScanEdit_1", "mmc-pom-formplugin"));
                return;
            }
            // 项目号
            DynamicObject project = (DynamicObject) this.getModel().getValue(PROJECT);
            if (project == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入项目号",
                        "MROOrderScanEdit_2", "mmc-pom-formplugin"));
                return;
            }
            // 检修工单
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue(ENTRY_ENTITY);
            // For scan type B the empty-grid tip asks for supplementary orders instead of repair
            // orders.
            if (entry.size() == 0) {
                String errorMg = ResManager.loadKDString("请输入检修工单", "MROOrderScanEdit_3", "mmc-pom-formplugin");
                if (StringUtils.equals(scantype, BEGIN_WORK)) {
                    errorMg = ResManager.loadKDString("请输入补充检修工单。", "MROOrderScanEdit_15", "mmc-pom-formplugin");
                }
                this.getView().showTipNotification(errorMg);
                return;
            }
            // 工单号
            Set<String> orders = new LinkedHashSet<>();
            for (DynamicObject order : entry) {
                orders.add(order.getString(ORDER));
            }
            // 工单总数
            int orderCount = orders.size();
            // 更新状态不同对应的操作不同
            if (StringUtils.equals(scantype, TRANSMIT)) {
                // 1、扫描类型：传递需要先验证扫描工单是否在当前org、project下
                QFilter qFilter = new QFilter("billno", "in", orders)
                        .and(new QFilter("treeentryentity" + "." + PROJECT, "=",
                                project.getPkValue())).and(new QFilter("org", "=",
                                organization.getPkValue()));
                // 查询校验通过工单信息
                DynamicObjectCollection queryOrders = QueryServiceHelper.query("pom_mroorder", "id, billno", new QFilter[]{qFilter});
                // 传递操作，更新传递状态
                Object[] orderIds = new Object[queryOrders.size()];
                // Collects the ids of orders that pass the organization and project filter and
                // removes their numbers from orders, so orders ends up holding only the numbers
                // that failed the filter. For example, scanning {W1, W2, W3} with W2 in another
                // project leaves {W2} and two ids.
                for (int i = 0; i < queryOrders.size(); i++) {
                    DynamicObject queryOrder = queryOrders.get(i);
                    orderIds[i] = queryOrder.getLong("id");
                    orders.remove(queryOrder.getString("billno"));
                }
                // The update status is read after the query; a null value stops with a tip before
                // any operation runs.
                String status = (String) this.getModel().getValue(UPDATE_STATUS);
                if (Objects.isNull(status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择更新状态",
                            "MROOrderScanEdit_4", "mmc-pom-formplugin"));
                    return;
                }
                // Maps each status code to its operation key; a code outside A to G leaves the key
                // empty.
                String operateKey = "";
                switch (status) {
                    case TRANSMIT:
                        operateKey = "transmit";
                        break;
                    case BEGIN_WORK:
                        operateKey = "beginwork";
                        break;
                    case CANCEL:
                        operateKey = "cancel";
                        break;
                    case ERROR:
                        operateKey = "error";
                        break;
                    case KEEP:
                        operateKey = "keep";
                        break;
                    case HOLD:
                        operateKey = "hold";
                        break;
                    case END_WORK:
                        operateKey = "endwork";
                        break;
                    default:
                        break;
                }
                // 执行操作
                OperationResult executeResult = OperationServiceHelper.executeOperate(operateKey, "pom_mroorder", orderIds, OperateOption.create());
                // 操作成功工单数量
                int successCount = executeResult.getSuccessPkIds().size();
                // Orders dropped by the filter were never passed to the operation, so they count
                // as failures. For example, 3 scanned orders with 1 operation success give totals
                // 3, 1 and 2.
                String summary = String.format(ResManager.loadKDString("共%1$d条单据，成功%2$d条，失败%3$d条"
                        , "MROOrderScanEdit_10", "mmc-pom-formplugin"), orderCount, successCount, orderCount - successCount);
                String reason = "";
                // Reasons are built only when something failed; orders now holds the filtered-out
                // numbers, which are listed first.
                if (orderCount - successCount > 0) {
                    reason = buildErrorInfo(executeResult, orders);
                }
                // 结果确认框回调
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("OK", this);
                // 校验通过的工单ID
                String succeedIds = JSON.toJSONString(executeResult.getSuccessPkIds());
                // The callback id OK routes the reply to confirmCallBack, and the succeeded
                // primary keys travel as a JSON string in the custom value.
                this.getView().showConfirm(summary, reason, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener
                        , new HashMap<>(), succeedIds);
            } else if (StringUtils.equals(scantype, BEGIN_WORK)) {
                // 补充检修处理逻辑
                Set<Long> mroswsEntrySet = new HashSet<>(16);
                // mrosws分录id, orderno
                Map<Long, String> mroswsAndOrderNoMap = new HashMap<>(16);
                // 查询到的补充检修单中的工单号
                Set<String> existOrders = new HashSet<>(16);
                // 获取所有的交验通过的org，project下的补充检修单
                QFilter swsOrderQfilter = new QFilter("billstatus", "=", "C");
                // Selects status C supplementary bills whose entry orderno is among the scanned
                // numbers and whose organization and project match the inputs.
                swsOrderQfilter.and(new QFilter("billentry.orderno", "in", orders));
                swsOrderQfilter.and(new QFilter("org", "=", organization.getPkValue()));
                swsOrderQfilter.and(new QFilter(PROJECT, "=", project.getPkValue()));
                // Yields one row per matching entry, holding the header id, entry id and entry
                // orderno; the empty string is the order-by argument.
                DataSet dataSet = QueryServiceHelper.queryDataSet("querySws", "pom_mrosws"
                        , "id,billentry.id,billentry.orderno", swsOrderQfilter.toArray(), "");
                // try-with-resources closes the DataSet even if reading a row throws; dSet and
                // dataSet are the same object.
                try (DataSet dSet = dataSet) {
                    while (dataSet.hasNext()) {
                        final Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long entryId = row.getLong("billentry.id");
                        String orderno = row.getString("billentry.orderno");

                        // Keyed by entry id, which the split bills' oprswsentryid points at.
                        mroswsAndOrderNoMap.put(entryId, orderno);
                        // The entry ids feed the split-bill filter, and existOrders records which
                        // scanned numbers matched, for the mismatch reasons later.
                        mroswsEntrySet.add(entryId);
                        existOrders.add(orderno);
                    }
                }
                // 通过entryId的拆分单
                QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid", "in", mroswsEntrySet);
                // 拆分单主表ID
                Set<Long> mroManuftechIds = new HashSet<>(16);
                // 拆分单分录ID
                Set<Long> mroManuftechEntryIds = new HashSet<>(16);
                // Loads the split bills whose operation entries point at any collected
                // supplementary entry id; their primary keys become the bills the operation runs
                // on.
                DynamicObject[] sfc_mromanuftech = BusinessDataServiceHelper.load("sfc_mromanuftech"
                        , "oprswsentryid,oprcancelworkhours,manufactureorderid,oprstatus,billno,oprworkhours", mromanuftechFilter.toArray());
                for (DynamicObject mromanuftech : sfc_mromanuftech) {
                    Long pkValue = (Long) mromanuftech.getPkValue();
                    mroManuftechIds.add(pkValue);
                    DynamicObjectCollection oprentryentity = mromanuftech.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject oprentry : oprentryentity) {
                        Long entryPkValue = (Long) oprentry.getPkValue();
                        mroManuftechEntryIds.add(entryPkValue);
                    }
                }
                // 执行操作的参数
                OperateOption option = OperateOption.create();
                // The operation runs with warnings, interaction, validation and workflow switched
                // off. It also receives the split entry ids as JSON, the order bill type, and the
                // supplementary entry ids joined by commas.
                option.setVariableValue("ignorewarn", String.valueOf(true));
                option.setVariableValue("ignoreinteraction", String.valueOf(true));
                option.setVariableValue("strictvalidation", String.valueOf(false));
                option.setVariableValue("ignoreValidation", String.valueOf(true));
                option.setVariableValue("WF", "false");
                option.setVariableValue("operateOption", JSON.toJSONString(mroManuftechEntryIds));
                option.setVariableValue("orderBillType", "pom_mroorder");
                option.setVariableValue("selectentryids", StringUtils.join(mroswsEntrySet.toArray(), ","));
                // 执行操作
                OperationResult executeResult = OperationServiceHelper.executeOperate("donothing_finish", "sfc_mromanuftech"
                        , mroManuftechIds.toArray(), option);
                String reason = "";
                // 结果确认框回调
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("OKSWS", this);
                // 校验成功的拆单
                Set<String> successOrderNoSet = new HashSet<>(16);
                // These are split-bill primary keys, not repair order ids, so they are translated
                // to order numbers below.
                List<Object> successSwsPkIds = executeResult.getSuccessPkIds();
                // 成功单据对应的工单号
                for (DynamicObject mromanuftech : sfc_mromanuftech) {
                    // For each succeeded split bill, every operation entry's oprswsentryid is
                    // mapped back through mroswsAndOrderNoMap to a supplementary order number.
                    if (successSwsPkIds.contains(mromanuftech.getPkValue())) {
                        for (DynamicObject oprentry : mromanuftech.getDynamicObjectCollection("oprentryentity")) {
                            successOrderNoSet.add(mroswsAndOrderNoMap.get(oprentry.getLong("oprswsentryid")));
                        }
                    }
                }
                // 拆分单成功的扫描工单数量
                successOrderNoSet.retainAll(orders);
                int successCount = successOrderNoSet.size();
                String summary = String.format(ResManager.loadKDString("共%1$d条单据，成功%2$d条，失败%3$d条"
                        , "MROOrderScanEdit_10", "mmc-pom-formplugin"), orderCount, successCount, orderCount - successCount);
                // 真正校验成功单据
                List<Object> successPkIds = new ArrayList<>(16);
                // Converts the succeeded order numbers to pom_mroorder ids for the list shown
                // after confirmation; when there are none, the list stays empty.
                if (successOrderNoSet.size() > 0) {
                    QFilter orderQfilter = new QFilter("billno", "in", successOrderNoSet);
                    DynamicObjectCollection mroorders = QueryServiceHelper.query("pom_mroorder"
                            , "id, billno", orderQfilter.toArray());
                    for (DynamicObject mroorder : mroorders) {
                        successPkIds.add(mroorder.getLong("id"));
                    }
                }
                // Starts empty, so failure lines can still be appended when every scanned order
                // matched.
                StringJoiner reasonBase = new StringJoiner("\n");
                // Reasons for org/project mismatches are added only when fewer scanned orders were
                // found in matching bills than were scanned.
                if (orderCount - existOrders.size() > 0) {
                    reasonBase = this.buildErrorInfoSwsProject(orders, existOrders);
                }
                // Success numbers all come from existOrders, so any mismatch also counts as a
                // failure, and mismatch lines built above always reach the dialog.
                if (orderCount - successCount > 0) {
                    reason = buildErrorInfoSws(executeResult, reasonBase).toString();
                }
                // 校验通过的工单ID
                String succeedIds = JSON.toJSONString(successPkIds);
                // The callback id OKSWS tells confirmCallBack that this reply belongs to the
                // supplementary path.
                this.getView().showConfirm(summary, reason, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener
                        , new HashMap<>(), succeedIds);
            }
        }
    }

    /**
     * Acts only when the result is Yes. The OK reply always opens the list, while the OKSWS reply
     * opens it only when at least one order id came back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("OK")) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 获取校验通过的检修工单
                List<Long> succeedIds = JSON.parseArray(messageBoxClosedEvent.getCustomVaule(), Long.class);
                // 重新渲染列表
                this.showMroOrderList(succeedIds);
            }
        } else if (messageBoxClosedEvent.getCallBackId().equals("OKSWS")) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 获取校验通过的检修工单
                List<Long> succeedIds = JSON.parseArray(messageBoxClosedEvent.getCustomVaule(), Long.class);
                if (succeedIds.size() > 0) {
                    // 重新渲染列表
                    this.showMroOrderList(succeedIds);
                }
            }
        }
    }

    /**
     * Opens the pom_mroorder list in a modal window, filtered to exactly the given ids.
     */
    private void showMroOrderList(List<Long> succeedIds) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pom_mroorder");
        list.getListFilterParameter().setFilter(new QFilter("id", "in", succeedIds));
        list.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(list);
    }

    /***
     * 构建组织或项目号不一致的补充检修失败原因
     * @param orders 传入的orderno
     * @param existOrders 数据库存在的orderno
     * @return 失败原因
     */
    private StringJoiner buildErrorInfoSwsProject(Set<String> orders, Set<String> existOrders) {
        // Emits a failure-reason header, then one mismatch line for each scanned number not found
        // on any matching supplementary bill, in scan order.
        StringJoiner reason = new StringJoiner("\n");
        reason.add(ResManager.loadKDString("失败原因：", "MROOrderScanEdit_6", "mmc-pom-formplugin"));
        for (String orderno : orders) {
            if (!existOrders.contains(orderno)) {
                reason.add(String.format(ResManager.loadKDString("%s的生产组织或者项目号与输入生产组织、项目号的不一致。", "MROOrderScanEdit_7",
                        "mmc-pom-formplugin"), orderno));
            }
        }
        return reason;
    }

    /***
     * 追加补充检修操作的校验失败原因
     * @param result 校验结果
     * @param reason reason
     * @return 失败原因
     */
    private StringJoiner buildErrorInfoSws(OperationResult result, StringJoiner reason) {
        // Appends to the joiner it is given and returns that joiner. When the result holds exactly
        // one bill number, the first message of each validation error is prefixed with that bill
        // number; otherwise each error info becomes its own line without a bill number.
        Map<Object, String> bills = result.getBillNos();
        for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
            if (bills.size() == 1) {
                String message = validateError.getAllErrorInfo().get(0).getMessage();
                String billNo = "";
                // The loop keeps the last value, which with a single entry is the only bill
                // number.
                for (Map.Entry<Object, String> entry : bills.entrySet()) {
                    billNo = entry.getValue();
                }
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(String.format(ResManager.loadKDString("%1$s:%2$s，更新状态不成功。", "MROOrderScanEdit_16",
                        "mmc-pom-formplugin"), billNo, message));
                reason.add(errorInfo.toString());
            } else {
                for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                    String message = operateErrorInfo.getMessage();
                    StringBuilder errorInfo = new StringBuilder();
                    errorInfo.append(String.format(ResManager.loadKDString("%1$s，更新状态不成功。", "MROOrderScanEdit_17",
                            "mmc-pom-formplugin"), message));
                    reason.add(errorInfo.toString());
                }
            }
        }
        return reason;
    }

    // 构建详细错误信息
    private String buildErrorInfo(OperationResult result, Collection<String> notExistOrders) {
        // Uses the same layout as buildErrorInfoSws, but the header and mismatch lines for
        // notExistOrders always come first, and each message is cut at its first newline.
        StringJoiner reason = new StringJoiner("\n");
        //先列出org，project不一致的工单
        reason.add(ResManager.loadKDString("失败原因：", "MROOrderScanEdit_6", "mmc-pom-formplugin"));
        for (String order : notExistOrders) {
            reason.add(String.format(ResManager.loadKDString("%s的生产组织或者项目号与输入生产组织、项目号的不一致。", "MROOrderScanEdit_7",
                    "mmc-pom-formplugin"), order));
        }
        Map<Object, String> bills = result.getBillNos();
        for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
            if (bills.size() == 1) {
                //取第一条校验错误信息
                String message = validateError.getAllErrorInfo().get(0).getMessage();
                String billNo = "";
                for (Map.Entry<Object, String> entry : bills.entrySet()) {
                    billNo = entry.getValue();
                }
                StringBuilder errorInfo = new StringBuilder();
                // Only a newline after position 0 shortens the message, so "A\nB" becomes "A",
                // while a message that starts with a newline is kept whole.
                int lineEnd = message.indexOf("\n");
                if (lineEnd > 0) {
                    message = message.substring(0, lineEnd);
                }
                errorInfo.append(String.format(ResManager.loadKDString("%1$s：%2$s，更新状态不成功。", "MROOrderScanEdit_18",
                        "mmc-pom-formplugin"), billNo, message));
                reason.add(errorInfo.toString());
            } else {
                for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                    String message = operateErrorInfo.getMessage();
                    int lineEnd = message.indexOf("\n");
                    if (lineEnd > 0) {
                        message = message.substring(0, lineEnd);
                    }
                    StringBuilder errorInfo = new StringBuilder();
                    errorInfo.append(String.format(ResManager.loadKDString("%1$s，更新状态不成功。", "MROOrderScanEdit_17",
                            "mmc-pom-formplugin"), message));
                    reason.add(errorInfo.toString());
                }
            }
        }
        return reason.toString();
    }

    // 设置工单扫描文本框焦点
    private void setFocus() {
        // Asks the client view to call setFocus on the orderno control, so the next scan goes into
        // the order-number box.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(ORDER_NUMBER, "setFocus");
    }
}
