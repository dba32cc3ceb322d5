/*
 * Form plugin for the edit page of a cross-trade coordination bill. It limits the F7 pickers for
 * department and trade fields to the applicant's or recipient's own departments and trades, and it
 * fills dependent fields when the project, job number, applicant, recipient, date or material
 * changes. It also shows only the business-info tab that matches the bill type. The apply and help
 * join operations are checked in beforeDoOperation, and afterDoOperation then opens a modal
 * intermediate page. When that page closes, closedCallBack writes the returned values through
 * CoordinationTradeUpdateStatus and refreshes the bill. Cancel makes two passes: the first asks
 * for confirmation and stops, then confirmCallBack invokes it again with an afterconfirm flag so
 * the second pass goes through.
 */
package kd.mmc.pom.formplugin.mrocard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.common.mro.utils.CoordinationTradeUpdateStatus;

import org.apache.commons.collections4.CollectionUtils;

public class CoordinationTradeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    // 行业协调-申请结果更新字段
    private static List<String> applyList = new ArrayList<>(Arrays.asList("provider", "providdate", "recipient"));
    // 行业协调-协助结果更新字段
    private static List<String> helpList = new ArrayList<>(Arrays.asList("certifier", "picker", "pickdate"));
    // 需默认申请部门的单据类型编码
    private static final String POM_COORDINATION_INWORK_S = "pom_coordination_INWORK_S";
    // 有业务信息tab页的单据
    private static Set<String> billtypePageSet = new HashSet<>(new ArrayList<>(Arrays.asList("pom_coordination_FAC_S", "pom_coordination_HEA_S", "pom_coordination_MAC_S", "pom_coordination_SPR_S", "pom_coordination_WOO_S")));
    // 业务信息tab页
    private static Map<String, String> billtypeSelectMap = new HashMap<>(16);
    // 单位映射
    private static Map<String, String> unitMap = new HashMap<>(16);

    static {
        // Each bill type number maps to the key of the tab page that beforeBindData shows and
        // activates for it.
        billtypeSelectMap.put("pom_coordination_FAC_S", "tabpageap2");
        billtypeSelectMap.put("pom_coordination_MAC_S", "tabpageap");
        billtypeSelectMap.put("pom_coordination_HEA_S", "tabpageap1");
        billtypeSelectMap.put("pom_coordination_SPR_S", "tabpageap3");
        billtypeSelectMap.put("pom_coordination_WOO_S", "tabpageap4");
        // Maps a material field key to the unit field key that propertyChanged fills from that
        // material's baseunit.
        unitMap.put("surfacemno", "surfacemunit");
        unitMap.put("materialheat", "unitheat");
        unitMap.put("materialmac", "unitmac");
        unitMap.put("spraypartno", "spraypartunit");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Controls looked up below are null-checked because a given layout may not contain every
        // field; the same listener (this class) serves all four pickers.
        addClickListeners("tbmain");
        BasedataEdit recipientdept = this.getView().getControl("recipientdept");
        if (recipientdept != null) {
            recipientdept.addBeforeF7SelectListener(this);
        }
        BasedataEdit applydept = this.getView().getControl("applydept");
        if (applydept != null) {
            applydept.addBeforeF7SelectListener(this);
        }
        BasedataEdit applytrade = this.getView().getControl("applytrade");
        if (applytrade != null) {
            applytrade.addBeforeF7SelectListener(this);
        }
        BasedataEdit recipitrade = this.getView().getControl("recipitrade");
        if (recipitrade != null) {
            recipitrade.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operation keys are the shared switch for this method, afterDoOperation and the cancel
        // confirmation loop.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("applyjoin".equals(operateKey) || "helpjoin".equals(operateKey)) {
            // 设置携带参数(申请者，单据id）
            DynamicObject apply = (DynamicObject) getModel().getValue("apply");
            // Both join operations need an applicant, because its primary key is passed on here
            // and read again in afterDoOperation to build the intermediate page.
            if (apply == null) {
                // 申请者为空
                this.getView().showErrorNotification(ResManager.loadKDString("申请者为空，请先填写。", "CoordinationTradeEdit_0", "mmc-pom-formplugin", new Object[0]));
                args.setCancel(Boolean.valueOf(true));
                return;
            }
            // The option variable is named after the operation itself, so "applyjoin" or
            // "helpjoin" carries the applicant key, and "pkid" carries this bill's key.
            operate.getOption().setVariableValue(operateKey, apply.getPkValue().toString());
            operate.getOption().setVariableValue("pkid", this.getModel().getDataEntity().getPkValue().toString());
        }
        if ("cancel".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String businessstatus = dataEntity.getString("businessstatus");
            // Only business status A or B may be cancelled; any other value, including an empty
            // one, stops the operation with the bill number in the message.
            if ("cancel".equals(operateKey) && !"A".equals(businessstatus) && !"B".equals(businessstatus)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s跨行业协调单业务状态不为已申请和已交接。", "CoordinationTradeEdit_4", "mmc-pom-formplugin", new Object[0]), dataEntity.get("billno")));
                args.setCancel(Boolean.valueOf(true));
                return;
            }
            //取消按钮的确认窗口
            RefObject<String> afterConfirm = new RefObject();
            // The first run has no afterconfirm variable, so it shows a yes/no box and cancels
            // itself; confirmCallBack starts the second run with the flag set, which skips this
            // block and lets cancel proceed.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("coordinationCancel", this);
                this.getView().showConfirm(ResManager.loadKDString("是否取消当前跨行业协调单据?", "CoordinationTradeEdit_3", "mmc-pom-formplugin", new Object[0]), MessageBoxOptions.YesNo, listener);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("coordinationCancel".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Choosing No, or closing the box, does nothing, so the bill stays uncancelled.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("cancel", operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ade) {
        super.afterDoOperation(ade);
        String operateKey = ade.getOperateKey();
        // The page opens only when the join operation itself succeeded; a cancelled or failed
        // operation shows nothing.
        if (("applyjoin".equals(operateKey) || "helpjoin".equals(operateKey)) && ade.getOperationResult().isSuccess()) {
            // 设置携带参数(申请者，当前用户，当前日期，申请方专业）
            DynamicObject apply = (DynamicObject) getModel().getValue("apply");
            // The current user, the current time and the applicant's trade are handed to the
            // intermediate page as custom parameters.
            long userId = RequestContext.get().getCurrUserId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("apply", apply.getPkValue().toString());
            showParameter.setCustomParam("userid", Long.valueOf(userId));
            showParameter.setCustomParam("curdate", new Date());
            DynamicObject applytrade = (DynamicObject) getModel().getValue("applytrade");
            // An empty applicant trade is sent as the string "0" rather than null, so the page
            // always receives a value.
            showParameter.setCustomParam("applytrade", applytrade == null ? "0" : applytrade.getPkValue().toString());
            // 申请中间页面
            if ("applyjoin".equals(operateKey)) {
                showParameter.setFormId("pom_apply_dig");
                showParameter.setCloseCallBack(new CloseCallBack(this, "applyjoincallback"));
            } else {
                // 协助中间页面
                showParameter.setFormId("pom_help_dig");
                showParameter.setCloseCallBack(new CloseCallBack(this, "helpjoincallback"));
            }
            // The page is modal so the user finishes it before returning to the bill.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Most branches wrap their writes in beginInit/endInit and then call updateView, so the
        // derived values are set in init mode and then pushed to the client.
        switch (key) {
            case "projectno":
                DynamicObject projectno = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();

                if (projectno != null) {
                    DynamicObject devices = projectno.getDynamicObject("devices");
                    DynamicObject mratype = projectno.getDynamicObject("fixdevicetype");
                    Boolean isairproject = (Boolean) this.getModel().getValue("isairproject");

                    // Device and repair type come from the project only when the bill is marked as
                    // an air project; otherwise a chosen project leaves them untouched, while
                    // clearing the project always clears them.
                    if (isairproject) {
                        this.getModel().setValue("materielmtc", devices == null ? null : devices.getPkValue());
                        this.getModel().setValue("mratype", mratype == null ? null : mratype.getPkValue());
                    }
                } else {
                    this.getModel().setValue("materielmtc", null);
                    this.getModel().setValue("mratype", null);
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "jobnum":
                DynamicObject jobnum = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();

                // A job number fills project, device and repair type in one step; for example a
                // job whose mratype is empty sets projectno and materielmtc and clears mratype.
                if (jobnum != null) {
                    DynamicObject project = jobnum.getDynamicObject("project");
                    DynamicObject materielmtc = jobnum.getDynamicObject("materielmtc");
                    DynamicObject mratype = jobnum.getDynamicObject("mratype");
                    this.getModel().setValue("projectno", project == null ? null : project.getPkValue());
                    this.getModel().setValue("materielmtc", materielmtc == null ? null : materielmtc.getPkValue());
                    this.getModel().setValue("mratype", mratype == null ? null : mratype.getPkValue());
                } else {
                    this.getModel().setValue("projectno", null);
                    this.getModel().setValue("materielmtc", null);
                    this.getModel().setValue("mratype", null);
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "isairproject":
                Boolean airproject = (Boolean) e.getChangeSet()[0].getNewValue();
                // Switching the air-project flag off clears the job number, project, device and
                // repair type; switching it on changes nothing.
                if (!airproject) {
                    this.getModel().beginInit();
                    this.getModel().setValue("jobnum", null);
                    this.getModel().setValue("materielmtc", null);
                    this.getModel().setValue("projectno", null);
                    this.getModel().setValue("mratype", null);
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            case "expenddate":
                // 预估完结日期=需完结日期
                Date expenddate = (Date) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();
                // The estimated end date is copied from the required end date, including when it
                // is cleared to null.
                this.getModel().setValue("preenddate", expenddate);
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "apply":
                // 申请者所属专业
                DynamicObject apply = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();
                DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
                if (apply != null) {
                    // The applicant's trade is looked up through CoordinationTradeUpdateStatus,
                    // and the department is filled only for the bill type in
                    // POM_COORDINATION_INWORK_S.
                    DynamicObject manupersonTrade = CoordinationTradeUpdateStatus.getManupersonTrade(apply.getPkValue());
                    this.getModel().setValue("applytrade", manupersonTrade);
                    setApplyDept(billtype.getString("number"), apply.getPkValue());
                } else {
                    this.getModel().setValue("applytrade", null);
                    // When the applicant is cleared, the department is cleared only for the bill
                    // type that defaults it, so manually chosen departments on other types stay.
                    if (POM_COORDINATION_INWORK_S.equals(billtype.get("number"))) {
                        this.getModel().setValue("applydept", null);
                    }
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "recipient":
                // 接收者所属专业
                DynamicObject recipient = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();
                if (recipient != null) {
                    // Same lookup as for the applicant, written to the recipient trade instead.
                    DynamicObject manupersonTrade = CoordinationTradeUpdateStatus.getManupersonTrade(recipient.getPkValue());
                    this.getModel().setValue("recipitrade", manupersonTrade);
                } else {
                    this.getModel().setValue("recipitrade", null);
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "surfacemno":
            case "materialmac":
            case "materialheat":
                // 表面处理件编码、物料号（机加）、物料号（热处理）单位
                DynamicObject material = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // These three fields live on entry rows, so the unit is written to the same row
                // index as the changed material; for example a change of materialheat on row 2
                // sets unitheat on row 2.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (material != null) {
                    this.getModel().setValue(unitMap.get(key), material.getDynamicObject("baseunit"), rowIndex);
                } else {
                    this.getModel().setValue(unitMap.get(key), null, rowIndex);
                }
                break;
            case "spraypartno":
                // 喷涂
                DynamicObject spraypartno = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();
                if (spraypartno != null) {
                    // The spray part unit is set without a row index, unlike the three entry-row
                    // material fields above.
                    this.getModel().setValue(unitMap.get(key), spraypartno.getDynamicObject("baseunit"));
                } else {
                    this.getModel().setValue(unitMap.get(key), null);
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
        }
    }

    /**
     * 中间页申请/协助传回更新当前页单据状态，专业负责人，接收人
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        //申请/协助
        if ("applyjoincallback".equals(actionId) || "helpjoincallback".equals(actionId)) {
            // Null return data means the page was closed without confirming, so the bill is left
            // as it was.
            HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
            // 点击确认
            if (returnData != null) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                if ("applyjoincallback".equals(actionId)) {
                    // The applyList fields are copied and status "B" is written for the apply
                    // page, while the help page writes the helpList fields with status "D"; both
                    // target this bill by its primary key.
                    CoordinationTradeUpdateStatus.updateCoordinationTradeStatus(returnData, applyList, pkValue, "B");//申请页面
                } else {
                    CoordinationTradeUpdateStatus.updateCoordinationTradeStatus(returnData, helpList, pkValue, "D");//协助页面
                }
                // 更新当前页数据
                this.getView().invokeOperation("refresh");
            }
        }
        super.closedCallBack(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The bill type is read from the entity before binding so the tab layout is set before the
        // data is shown.
        DynamicObject billtype = (DynamicObject) this.getModel().getDataEntity().get("billtype");
        if (billtype != null) {
            String number = billtype.getString("number");
            setBizInfoVisibility(number);
            // The panel flexpanelap is hidden on every bill that has a bill type.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            Tab control = this.getControl("tabap");
            // Bill types without a mapped tab keep the default active tab; for example
            // "pom_coordination_HEA_S" activates tabpageap1.
            if (billtypeSelectMap.containsKey(number)) {
                control.activeTab(billtypeSelectMap.get(number));
            }
        }
    }

    /**
     * 设置业务信息可见/不可见
     */
    private void setBizInfoVisibility(String number) {
        // Exactly one tab stays visible when number is in the set; for a number outside it, all
        // five business-info tabs are hidden.
        for (String billtype : billtypePageSet) {
            if (!billtype.equals(number)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{billtypeSelectMap.get(billtype)});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{billtypeSelectMap.get(billtype)});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Control con = (Control) event.getSource();
        String source = con.getKey();
        // Each picker requires its person field first; without it the picker is cancelled with an
        // error instead of showing an unfiltered list.
        if ("applydept".equals(source)) {
            // 申请者部门
            DynamicObject apply = (DynamicObject) this.getModel().getValue("apply");
            if (apply == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写申请者。", "CoordinationTradeEdit_1", "mmc-pom-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            Set<Long> deptSet = getShowParameterDept(apply.getPkValue());
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            // The department list is limited to the ids of the person's own departments, as
            // collected by getShowParameterDept.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptSet));
        } else if ("recipientdept".equals(source)) {
            // 接收方部门
            DynamicObject recipient = (DynamicObject) this.getModel().getValue("recipient");
            if (recipient == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写接收者。", "CoordinationTradeEdit_2", "mmc-pom-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            Set<Long> deptSet = getShowParameterDept(recipient.getPkValue());
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptSet));
        } else if ("recipitrade".equals(source)) {
            // 接收方专业
            DynamicObject recipient = (DynamicObject) this.getModel().getValue("recipient");
            if (recipient == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写接收者。", "CoordinationTradeEdit_2", "mmc-pom-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Trade pickers are filtered by showParameterTrade, using the recipient here and the
            // applicant below.
            showParameterTrade(recipient, event);
        } else if ("applytrade".equals(source)) {
            // 申请方专业
            DynamicObject apply = (DynamicObject) this.getModel().getValue("apply");
            if (apply == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写申请者。", "CoordinationTradeEdit_1", "mmc-pom-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            showParameterTrade(apply, event);
        }
    }

    /**
     * 默认申请者为当前登录人
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject apply = (DynamicObject) this.getModel().getValue("apply");
        // An applicant already set, for example by a copy or a preset value, is kept; only an
        // empty one is defaulted.
        if (apply == null) {
            long userId = RequestContext.get().getCurrUserId();
            this.getModel().setValue("apply", userId);
            // The trade and department are filled here directly, with the same lookups the "apply"
            // branch of propertyChanged uses.
            DynamicObject manupersonTrade = CoordinationTradeUpdateStatus.getManupersonTrade(userId);
            this.getModel().setValue("applytrade", manupersonTrade);
            DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
            setApplyDept(billtype.getString("number"), Long.valueOf(userId));
        }
    }

    /**
     * 获取人员所属部门，用于部门过滤
     */
    private Set<Long> getShowParameterDept(Object applyid) {
        Set<Long> deptSet = new HashSet<>(16);
        // Only the user's id and department entry rows are loaded, through the cache.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(applyid, "bos_user", "id,entryentity.dpt");
        // A missing user or rows without a department give fewer or no ids, so the returned set
        // may be empty.
        if (user != null) {
            DynamicObjectCollection userentity = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : userentity) {
                DynamicObject dpt = row.getDynamicObject("dpt");
                if (dpt != null) {
                    deptSet.add((Long) dpt.getPkValue());
                }
            }
        }
        return deptSet;
    }

    /**
     * 按人员的专业（isltwo为真）过滤
     */
    private void showParameterTrade(DynamicObject apply, BeforeF7SelectEvent event) {
        Set<Long> professionaSet = new HashSet<>(16);
        // Manufacturing person records are matched by their user field, so one user can yield
        // several rows and so several trades.
        QFilter qf = new QFilter("user", "=", apply.getPkValue());
        String selectProperties = "id,professiona,professiona.isltwo,user";
        Map<Object, DynamicObject> manuperson = BusinessDataServiceHelper.loadFromCache("mpdm_manuperson", selectProperties, new QFilter[]{qf});
        for (Map.Entry<Object, DynamicObject> persion : manuperson.entrySet()) {
            DynamicObject value = persion.getValue();
            if (value != null) {
                DynamicObject professiona = value.getDynamicObject("professiona");
                // Only trades flagged isltwo are kept; for example rows with trades T1 (isltwo
                // true) and T2 (false) give the filter set {T1}.
                if (professiona != null && professiona.getBoolean("isltwo")) {
                    professionaSet.add((Long) professiona.getPkValue());
                }
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        // The filter is added to the existing list filters, narrowing the picker rather than
        // replacing other conditions.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", professionaSet));
    }

    /**
     * 设置申请部门
     * 指定单据类型下，默认取申请人的第一个部门
     */
    private void setApplyDept(String billtype, Object applyid) {
        // Other bill types leave applydept unchanged.
        if (POM_COORDINATION_INWORK_S.equals(billtype)) {
            Set<Long> applyDept = getShowParameterDept(applyid);
            if (CollectionUtils.isNotEmpty(applyDept)) {
                // The department chosen is whatever the HashSet iterator returns first, so with
                // several departments it does not follow the order of the user's entry rows; an
                // empty set leaves the field unchanged.
                this.getModel().setValue("applydept", applyDept.iterator().next());
            }
        }
    }
}
