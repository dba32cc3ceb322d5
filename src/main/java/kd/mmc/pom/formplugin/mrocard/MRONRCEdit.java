/*
 * Drives the edit form of a non-routine card bill. It fills defaults on a new bill, filters and
 * guards F7 pickers, keeps groups of fields consistent when they change, and finishes the save,
 * change, submit and audit operations. Several steps share state through the page cache.
 * beforeDoOperation sets "ischange" on a change operation, and afterDoOperation reads it and
 * resets it after the next successful save. beforeF7Select stores "entryspecialwt_old" and
 * "reset_entryproject", which afterF7Select and confirmCallBack read. The source order
 * pom_mroorder is loaded to copy its work stage and special work types onto the card, and to keep
 * those types from being removed.
 */
package kd.mmc.pom.formplugin.mrocard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;
import kd.mmc.pom.common.mro.utils.MROSetMustInputUtils;

public class MRONRCEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener, ClickListener {
    /**
     * Multi-select fields whose selection size is capped in propertyChanged. entrydefecttype and
     * defectsitehead keep at most three values and the other two keep at most two. Values after
     * those are dropped.
     */
    private List<String> beforef7fields = new ArrayList<>(Arrays.asList("defectsitehead", "defectreasonhead", "entrydefecttype", "entryspecialwt"));
    /**
     * Entry fields that setFieldMustInput marks as required each time data is bound.
     */
    private Set<String> mustfields = new HashSet<>(Arrays.asList("entryproject",
            "entryplanhours",
            "entrymaintrade"));

    /**
     * Wires the work-stage text click and the F7 hooks. All four picker controls get
     * beforeF7Select, but only entryspecialwt also gets afterF7Select, which is where removal of
     * protected special work types is undone.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("workstage_text");
        BasedataEdit entrycarduser = this.getView().getControl("entrycarduser");
        entrycarduser.addBeforeF7SelectListener(this);
        RefBillEdit srcorderno = this.getView().getControl("srcorderno");
        srcorderno.addBeforeF7SelectListener(this);
        BasedataEdit entryproject = this.getView().getControl("entryproject");
        entryproject.addBeforeF7SelectListener(this);
        BasedataEdit entryspecialwt = this.getView().getControl("entryspecialwt");
        entryspecialwt.addBeforeF7SelectListener(this);
        entryspecialwt.addAfterF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control) evt.getSource();
        if ("workstage_text".equals(sourceField.getKey())) {
            // Opens the mpdm_workcategories list with the second argument false. The filters below
            // drop categories whose alias is null or an empty string, so every offered category
            // has text to put into workstage_text.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_workcategories", false);
            // The action id workstage_click is what closedCallBack checks to pick up the
            // selection.
            CloseCallBack closeCallBack = new CloseCallBack(this, "workstage_click");
            List<QFilter> qFilters = new ArrayList<QFilter>(16);
            QFilter qfilter = new QFilter("alias", "!=", null);
            qFilters.add(qfilter);
            qFilters.add(new QFilter("alias", "!=", ""));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        // A null return data means the list was closed without a choice, so nothing changes.
        if (null != e.getReturnData() && "workstage_click".equals(actionKey)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Only the first selected row is used. Its category is reloaded in full so the alias
            // can be read.
            Object pk = rows.get(0).getPrimaryKeyValue();
            DynamicObject workcateg = BusinessDataServiceHelper.loadSingle(pk, "mpdm_workcategories");
            // Written outside beginInit/endInit, so on a bill with status A, propertyChanged also
            // resolves this alias text back to a category.
            this.getModel().setValue("workstage_text", workcateg.get("alias"));
            this.getModel().setValue("entryworkstage", workcateg);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bill type is set first, then the transaction type chosen from the org, then the
        // project copied from the user's recent card. The last two do nothing when org is empty.
        this.getModel().setValue("orderbilltype", MPDMMftGenStocksUtils.getDefalutBillType("pom_mroorder"));
        this.setDefaultTrans();
        setDefaultValue();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setFieldMustInput();
        // Row 0 of the entry holds the stored work category. Its alias fills the text field inside
        // beginInit/endInit, so the lookup in propertyChanged does not run while the form loads.
        DynamicObject workcateg = (DynamicObject) this.getModel().getValue("workstage", 0);
        if (workcateg != null) {
            this.getModel().beginInit();
            this.getModel().setValue("workstage_text", workcateg.get("alias"));
            this.getModel().endInit();
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        Boolean nrcIsModifySrcOrderParam = MRONRCUtils.readNRCIsModifySrcOrderParam();
        // srcorderno is editable only when the parameter read by MRONRCUtils is on and the bill
        // status is A. Any other status locks it.
        if (nrcIsModifySrcOrderParam && StringUtils.equals("A", billstatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"srcorderno"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"srcorderno"});
        }
        this.getPageCache().put("workstage_back", "0");
    }

    /**
     * 设置必填字段
     */
    private void setFieldMustInput() {
        MROSetMustInputUtils.setMustInputFields(this.getView(), mustfields);
    }

    /**
     * 取当前维修组织下，近三天内当前用户创建的最新一条非例行工卡，带出其项目。
     */
    private void setDefaultValue() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        qFilter.and(new QFilter("creator", "=", currentUser.getPkValue()));
        // dayAddAndSub gives the current time minus three days, so only cards created within the
        // last 72 hours, counting the time of day, qualify.
        qFilter.and(new QFilter("createtime", ">=", dayAddAndSub()));
        qFilter.and(new QFilter("entitytype", "=", "pom_mronrc"));
        DynamicObject[] load = BusinessDataServiceHelper.load("pom_mronrc",
                "createtime,disposalhead,billno,billtype,remark,duty,multitrades,singletrade,carriedforward,sorderno," +
                        "project,customer,area,zone,maintrade,materielmtc,workstage,carduser,workhourunit,planhours," +
                        "defecttype,defectdesc,ata,disposalmeasures,specialwt,isimmediately,ismajordefect,defectsite," +
                        "defectreason,majordefect,mulwbs,multprojecttask,handlebook,nrcversion,planroom",
                new QFilter[]{qFilter});
        // When no recent card is found, the new bill's project stays empty.
        if (load.length < 1) {
            return;
        }
        IDataModel model = this.getModel();
        // MRONRCUtils.getNewData picks one card from the result. Only the project of its first
        // tree entry is copied.
        DynamicObject nrc = MRONRCUtils.getNewData(load);
        DynamicObjectCollection entrys = nrc.getDynamicObjectCollection("treeentryentity");
        DynamicObject entry = entrys.get(0);
        DynamicObject project = entry.getDynamicObject("project");
        if (null != project) {
            model.setValue("entryproject", project);
            // needcustomer is only ever switched on here. A project without customersign leaves it
            // at its current value.
            boolean customersign = project.getBoolean("customersign");
            if (customersign) {
                model.setValue("needcustomer", customersign);
            }
        }
    }

    private void setDefaultTrans() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // The transaction type comes from MRONRCUtils for this org's id and a fixed id passed
            // as a Long. setItemValueByID writes it by id rather than as an object.
            this.getModel().setItemValueByID("transactiontype", MRONRCUtils.getDefaultTransId((Long) org.getPkValue(), Long.valueOf("1462166912032073728")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // The four disposal flags behave like a radio group.
            case "multitrades":
            case "singletrade":
            case "carriedforward":
            case "noactionrequired":
                // The list names all four flags so the changed one can be removed and the rest
                // cleared.
                List<String> strList = new ArrayList<>(4);
                strList.add("multitrades");
                strList.add("singletrade");
                strList.add("carriedforward");
                strList.add("noactionrequired");
                Boolean newObj = (Boolean) e.getChangeSet()[0].getNewValue();
                // Writes inside beginInit/endInit do not raise propertyChanged again, so clearing
                // the other flags does not re-enter this case. updateView then pushes the values
                // to the client.
                this.getModel().beginInit();
                // Example: ticking carriedforward clears multitrades, singletrade and
                // noactionrequired. Unticking any flag, including singletrade itself, sets
                // singletrade to true, so one flag stays on after an untick.
                if (newObj) {
                    strList.remove(key);
                    for (String str : strList) {
                        this.getModel().setValue(str, false);
                    }
                } else {
                    this.getModel().setValue("singletrade", true);
                }
                this.getModel().endInit();
                this.getView().updateView();
                break;
            case "srcorderno":
                // Clearing the source order copies nothing, and the existing work stage and
                // special work types stay as they are.
                DynamicObject srcorderObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (null != srcorderObj) {
                    Long orderId = (Long) srcorderObj.getPkValue();
                    // Loads only workstage and multypeid of the chosen order.
                    DynamicObject mroOrder = BusinessDataServiceHelper.loadSingle(orderId, "pom_mroorder", "workstage,multypeid");
                    if (null != mroOrder) {
                        DynamicObject workstage = null;
                        DynamicObjectCollection multypeid = null;
                        DynamicObjectCollection treeentryentity = mroOrder.getDynamicObjectCollection("treeentryentity");
                        // The loop keeps the values of the last tree entry. With several entries
                        // the last one wins, even when its work stage is null, in which case no
                        // work stage is written.
                        for (DynamicObject entry : treeentryentity) {
                            workstage = entry.getDynamicObject("workstage");
                            multypeid = entry.getDynamicObjectCollection("multypeid");
                        }
                        if (workstage != null) {
                            // Both fields are set outside init mode, so propertyChanged runs again
                            // for workstage_text and for entryspecialwt. That second pass also
                            // caps the copied types and mirrors them into multypeid.
                            this.getModel().setValue("workstage", workstage, 0);
                            this.getModel().setValue("workstage_text", workstage.get("alias"));
                        }
                        if (multypeid != null && !multypeid.isEmpty()) {
                            Object[] basedataIds = new Object[multypeid.size()];
                            for (int i = 0; i < multypeid.size(); i++) {
                                basedataIds[i] = multypeid.get(i).getDynamicObject("fbasedataid").getPkValue();
                            }
                            this.getModel().setValue("entryspecialwt", basedataIds, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every change, after the switch, for the four capped fields.
        if (beforef7fields.contains(key)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue(key);
            // Example: five defect sites selected in defectsitehead exceed num 3. The ids of rows
            // 0 to 2 are written back, and rows is reloaded with three rows. A special work type
            // list of three is trimmed to two.
            int num = 2;
            if ("entrydefecttype".equals(key) || "defectsitehead".equals(key)) {
                num = 3;
            }
            if (rows.size() > num) {
                Object[] basedataIds = new Object[num];
                for (int i = 0; i < num; i++) {
                    basedataIds[i] = rows.get(i).getDynamicObject("fbasedataid").getPkValue();
                }
                this.getModel().setValue(key, basedataIds);
                rows = (DynamicObjectCollection) this.getModel().getValue(key);
            }
            // Mirrors the special work types into the first row's multypeid.
            if ("entryspecialwt".equals(key) && !rows.isEmpty()) {
                // Uses the reloaded, already trimmed rows, so row 0's multypeid holds at most two
                // types. An empty selection leaves multypeid untouched.
                Object[] basedataIds = new Object[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    basedataIds[i] = rows.get(i).getDynamicObject("fbasedataid").getPkValue();
                }
                this.getModel().setValue("multypeid", basedataIds, 0);
            }
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        // Typed work-stage text is only resolved while the bill status is A.
        if ("workstage_text".equals(key) && StringUtils.equals("A", billstatus)) {
            ChangeData changeData = e.getChangeSet()[0];
            if (null != changeData) {
                String oldValue = (String) changeData.getOldValue();
                String newValue = (String) changeData.getNewValue();
                // Blank text clears both the header category entryworkstage and row 0's workstage.
                if (StringUtils.isNotBlank(newValue)) {
                    // Loads candidates whose alias or number equals the typed text. The loops
                    // below prefer an alias match in the current locale and fall back to a number
                    // match. If the text equals one category's number and another category's
                    // alias, the alias match wins.
                    QFilter qFilter = new QFilter("alias", "=", newValue);
                    qFilter.or(new QFilter("number", "=", newValue));
                    DynamicObject[] workcategories = BusinessDataServiceHelper.load("mpdm_workcategories", "alias,number", qFilter.toArray());
                    DynamicObject workcateg = null;
                    if (workcategories != null) {
                        for (DynamicObject workcategory : workcategories) {
                            ILocaleString alias = workcategory.getLocaleString("alias");
                            String localeValue = alias.getLocaleValue();
                            if (StringUtils.equals(newValue, localeValue)) {
                                workcateg = workcategory;
                                break;
                            }
                        }
                        if (workcateg == null) {
                            for (DynamicObject workcategory : workcategories) {
                                String number = workcategory.getString("number");
                                if (StringUtils.equals(newValue, number)) {
                                    workcateg = workcategory;
                                    break;
                                }
                            }
                        }
                        if (workcateg != null) {
                            ILocaleString alias = workcateg.getLocaleString("alias");
                            if (alias != null) {
                                // The text is replaced by the category's alias in init mode.
                                // Typing a category number therefore ends with its alias shown and
                                // no second lookup.
                                this.getModel().beginInit();
                                this.getModel().setValue("workstage_text", alias.getLocaleValue());
                                this.getModel().endInit();
                                this.getModel().setValue("entryworkstage", workcateg);
                                this.getModel().setValue("workstage", workcateg, 0);
                                return;
                            }
                            // Reached when the matched category has no alias object. The typed
                            // text is then rejected the same way as a miss.
                            this.getModel().beginInit();
                            this.getModel().setValue("workstage_text", oldValue);
                            this.getModel().endInit();
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s匹配不到非例行工作类别", "MRONRCEdit_0", "mmc-pom-formplugin", new Object[0]), newValue));
                            return;
                        } else {
                            // No alias or number matched. The previous text is restored in init
                            // mode so no lookup loops, and an error notification names the typed
                            // value.
                            this.getModel().beginInit();
                            this.getModel().setValue("workstage_text", oldValue);
                            this.getModel().endInit();
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s匹配不到非例行工作类别", "MRONRCEdit_0", "mmc-pom-formplugin", new Object[0]), newValue));
                            return;
                        }
                    } else {
                        // Reached only if load returns null, and handled the same as no match.
                        this.getModel().beginInit();
                        this.getModel().setValue("workstage_text", oldValue);
                        this.getModel().endInit();
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s匹配不到非例行工作类别", "MRONRCEdit_0", "mmc-pom-formplugin", new Object[0]), newValue));
                        return;
                    }
                } else {
                    this.getModel().setValue("entryworkstage", null);
                    this.getModel().setValue("workstage", null, 0);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a successful audit or submit, a bill whose plan status is C and that is flagged
        // for immediate execution is pushed straight to a pom_mrosws bill.
        if ("audit".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey())) {
            String planstatus = (String) this.getModel().getValue("entryplanstatus");
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if (!successPkIds.isEmpty() && "C".equals(planstatus) &&
                    (Boolean) this.getModel().getValue("entryisimmediately")) {
                this.openPushSws();
            }
        }
        // A successful change reopens the bill locally. Approval status F and bill status A are
        // set in the model and the submit and delete buttons are shown. srcorderno's editability
        // follows the same parameter as in beforeBindData, without the status check.
        if ("change".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            this.getModel().setValue("approvalstatus", "F");
            this.getModel().setValue("billstatus", "A");
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_del"});

            Boolean nrcIsModifySrcOrderParam = MRONRCUtils.readNRCIsModifySrcOrderParam();
            if (nrcIsModifySrcOrderParam) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"srcorderno"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"srcorderno"});
            }
        }
        // beforeDoOperation sets ischange to 1 on a change. The first successful save afterwards
        // writes bill status C and approval status C straight to the database, refreshes both
        // fields and clears the flag. A failed save keeps the flag at 1, so the next save is
        // handled the same way.
        String ischange = getPageCache().get("ischange");
        if ("save".equals(e.getOperateKey()) && "1".equals(ischange) && e.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("billstatus", "C");
            dataEntity.set("approvalstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().updateView("billstatus");
            this.getView().updateView("approvalstatus");
            getPageCache().put("ischange", "0");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Marks the page as being in change mode and locks entryisimmediately.
        if ("change".equals(operateKey)) {
            getPageCache().put("ischange", "1");
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryisimmediately"});
        }
        String ischange = getPageCache().get("ischange");
        // While in change mode, each save passes ischange to the save operation as an option
        // variable.
        if (StringUtils.equals("1", ischange) && StringUtils.equals("save", operateKey)) {
            formOperate.getOption().setVariableValue("ischange", ischange);
        }
        // Save and submit tag the operation with formedit. They also fill a missing transaction
        // type from the org before the operation runs.
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {
            formOperate.getOption().setVariableValue("formedit", "true");
            DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
            if (transactiontype == null) {
                this.setDefaultTrans();
            }
        }
    }

    /**
     * 需立即执行时，按第一行分录下推生成 pom_mrosws 单据。
     */
    private void openPushSws() {
        // Pushes with a fixed conversion rule id and source entity pom_mroorder, using this bill's
        // pk and the pk of its first tree entry. The right check is marked as passed and a
        // conversion report is requested.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber("pom_mrosws");
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("1442611280966856704");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber("pom_mroorder");
        DynamicObject order = this.getModel().getDataEntity();
        List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(16);
        ListSelectedRow srcBill = new ListSelectedRow(order.getPkValue());
        srcBill.setEntryEntityKey("treeentryentity");
        srcBill.setEntryPrimaryKeyValue((order.getDynamicObjectCollection("treeentryentity")).get(0).getPkValue());
        needPushRows.add(srcBill);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A successful push with cached target pages opens the new bill. Otherwise the conversion
        // report is shown.
        if (result.isSuccess() && !result.getCachePageIds().isEmpty()) {
            Push.showTargetBill(this.getView(), pushArgs, result, false);
        } else {
            Push.showReport(this.getView(), pushArgs, result);
        }
    }

    /**
     * Returns the current server time minus three calendar days, keeping the time of day. Calendar
     * is lenient, so a zero or negative day of month rolls into the previous month. On the 2nd,
     * setting DATE to -1 lands three days earlier, on the day before the previous month's last
     * day.
     */
    public Date dayAddAndSub() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 3);
        return calendar.getTime();
    }

    /**
     * 按字段设置F7列表过滤；已有源工单时修改项目需先确认。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control control = (Control) e.getSource();
        FormShowParameter showParams = e.getFormShowParameter();
        // Only list-style F7 pickers are filtered. Any other show parameter returns at once.
        ListShowParameter listShowPrams = showParams instanceof ListShowParameter ? (ListShowParameter) showParams : null;
        if (listShowPrams == null) {
            return;
        }
        ListFilterParameter listParams = listShowPrams.getListFilterParameter();
        String fieldName = e.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // For entrycarduser, the user filter applies only when MRONRCUtils.getSysIsAuth is true
        // for the org and the id list is not null. isIncludeAllSub is set alongside the filter.
        if (StringUtils.equals("entrycarduser", fieldName) && MRONRCUtils.getSysIsAuth(org)) {
            List<Long> entrycarduserid_list = MRONRCUtils.getSwsAndNrcSealUserIds();
            if (null != entrycarduserid_list) {
                listParams.getQFilters().add(new QFilter("user", "in", entrycarduserid_list));
                listShowPrams.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }

        DynamicObject entryproject = (DynamicObject) this.getModel().getValue("entryproject");
        // srcorderno can only be picked once entryproject is set. The list is limited to orders
        // with a tree entry on that project, and it excludes the record whose id equals this
        // bill's pk once that pk is non-zero. Without a project, the picker is cancelled with a
        // tip naming the field.
        if (StringUtils.equals("srcorderno", fieldName)) {
            if (null != entryproject) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                if (null != dataEntity) {
                    Long pkValue = (Long) dataEntity.getPkValue();
                    if (null != pkValue && pkValue != 0L) {
                        listParams.getQFilters().add(new QFilter("id", "!=", pkValue));
                    }
                }
                listParams.getQFilters().add(new QFilter("treeentryentity.project", "=", entryproject.getPkValue()));
                listShowPrams.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            } else {
                String project = QueryNameByEntityUtils.queryName("entryproject", "pom_mronrc");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入%s。", "MRONRCEdit_1", "mmc-pom-formplugin", new Object[0]), project));
                e.setCancel(true);
            }
        }
        // 已有源工单时修改项目，弹框确认是否同步清空源工单；选择“是”则清空源工单，手工录入时选择“否”则项目恢复为修改前的值。
        DynamicObject srcorderno = (DynamicObject) this.getModel().getValue("srcorderno");
        if (StringUtils.equals("entryproject", fieldName) && srcorderno != null) {
            String resetKey = "reset_entryproject";
            boolean isF7Click = ((BasedataEdit) control).isF7Click();
            StringBuilder callBackId = new StringBuilder("entryproject_");
            // On first entry, reset_entryproject is absent. An F7 click is cancelled and a confirm
            // with id entryproject_F7Select is shown. Typed input goes ahead, and the project
            // currently in the model is cached as JSON so confirmCallBack can restore it after No.
            if (this.getPageCache().get(resetKey) == null) {
                if (isF7Click) {
                    e.setCancel(true);
                    callBackId.append("F7Select");
                } else {
                    callBackId.append("TypeIn");
                    this.getPageCache().remove(resetKey);
                    DynamicObject project = (DynamicObject) this.getModel().getValue(fieldName);
                    if (null != project) {
                        Object pkValue = project.getPkValue();
                        if (null != pkValue) {
                            getPageCache().put(resetKey, JSON.toJSONString(pkValue));
                        }
                    }
                }
                String projectName = QueryNameByEntityUtils.queryName("entryproject", "pom_mronrc");
                String srcordernoName = QueryNameByEntityUtils.queryName("srcorderno", "pom_mronrc");
                this.getView().showConfirm(String.format(ResManager.loadKDString("%1$s变更时，会同步清空%2$s，是否更改？", "MRONRCEdit_2", "mmc-pom-formplugin", new Object[0]), projectName, srcordernoName), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId.toString(), this));
            } else {
                // Second entry, after Yes on an F7 click. The flag set by confirmCallBack is
                // removed and the picker opens normally.
                this.getPageCache().remove(resetKey);
            }
        }
        // 特殊工作类型：记录选择前的值
        if (StringUtils.equals("entryspecialwt", fieldName)) {
            DynamicObjectCollection entryspecialwt = (DynamicObjectCollection) this.getModel().getValue(fieldName);
            // An empty field stores nothing. Otherwise the ids are saved in row order as a JSON
            // array for afterF7Select.
            if (!entryspecialwt.isEmpty()) {
                Object[] basedataIds = getMulBaseDataArray(entryspecialwt);
                getPageCache().put("entryspecialwt_old", JSON.toJSONString(basedataIds));
            }
        }
    }

    /**
     * Collects the fbasedataid pks of a multi-select base data field in row order. An empty
     * collection gives an empty array.
     */
    private Object[] getMulBaseDataArray(DynamicObjectCollection entryspecialwt) {
        Object[] basedataIds = new Object[entryspecialwt.size()];
        for (int i = 0; i < entryspecialwt.size(); i++) {
            basedataIds[i] = entryspecialwt.get(i).getDynamicObject("fbasedataid").getPkValue();
        }
        return basedataIds;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            // Only the special work type picker is handled. Protected types are those carried by
            // the source order, as returned by getUpTypeIdentitys.
            if (StringUtils.equalsIgnoreCase(((BasedataEdit) source).getKey(), "entryspecialwt")) {
                JSONArray basedataIds = null;
                String entryspecialwt_old = getPageCache().get("entryspecialwt_old");
                // The old ids come from beforeF7Select. Without them nothing can be restored, and
                // no tip is shown.
                if (StringUtils.isNotBlank(entryspecialwt_old)) {
                    basedataIds = JSON.parseArray(entryspecialwt_old);
                }
                ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
                DynamicObjectCollection entryspecialwt = (DynamicObjectCollection) getModel().getValue("entryspecialwt");
                // An empty selection with a non-empty field is replaced by the field's current
                // ids, so the check compares against what the field holds.
                if (listSelectedRowCollection.isEmpty() && !entryspecialwt.isEmpty()) {
                    for (DynamicObject specialwt : entryspecialwt) {
                        Long specialwtid = (Long) specialwt.getDynamicObject("fbasedataid").getPkValue();
                        ListSelectedRow specialwRow = new ListSelectedRow(specialwtid);
                        listSelectedRowCollection.add(specialwRow);
                    }
                }
                DynamicObject srcorderno = (DynamicObject) this.getModel().getValue("srcorderno");
                Map<Long, String> notAllowDelMap = getUpTypeIdentitys(srcorderno);
                if (!listSelectedRowCollection.isEmpty()) {
                    Set<Long> primaryKeyArray = new HashSet<>(16);
                    for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                        Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                        primaryKeyArray.add(primaryKeyValue);
                    }
                    // Example: the source order carries types 11 and 12 with numbers N1 and N2. A
                    // selection of 11 and 13 leaves 12 missing, so the tip names N2, the selection
                    // is cleared and the old ids are written back. StringUtils.strip removes the
                    // list's brackets, so [N1, N2] shows as N1, N2.
                    if (null != notAllowDelMap) {
                        Set<Map.Entry<Long, String>> entries = notAllowDelMap.entrySet();
                        List<String> notAllowNumberList = new ArrayList<>(16);
                        for (Map.Entry<Long, String> entry : entries) {
                            Long entryKey = entry.getKey();
                            if (!primaryKeyArray.contains(entryKey)) {
                                notAllowNumberList.add(entry.getValue());
                            }
                        }
                        if (!notAllowNumberList.isEmpty() && null != basedataIds) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("特殊工作类型%s不允许删除。", "MRONRCEdit_3", "mmc-pom-formplugin", new Object[0]), StringUtils.strip(notAllowNumberList.toString(), "[]")));
                            listSelectedRowCollection.clear();
                            getModel().setValue("entryspecialwt", basedataIds.toArray(new Object[basedataIds.size()]));
                        }
                    }
                } else {
                    // Reached only when both the selection and the field are empty. Every
                    // protected type counts as removed, and the old ids are restored with a tip
                    // naming all of them.
                    if (!notAllowDelMap.isEmpty() && null != basedataIds) {
                        Set<Map.Entry<Long, String>> entries = notAllowDelMap.entrySet();
                        List<String> notAllowNumberList = new ArrayList<>(16);
                        for (Map.Entry<Long, String> entry : entries) {
                            notAllowNumberList.add(entry.getValue());
                        }
                        if (!notAllowNumberList.isEmpty()) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("特殊工作类型%s不允许删除。", "MRONRCEdit_3", "mmc-pom-formplugin", new Object[0]), StringUtils.strip(notAllowNumberList.toString(), "[]")));
                            getModel().setValue("entryspecialwt", basedataIds.toArray(new Object[basedataIds.size()]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each special work type id on any tree entry of the source order to its
     * mpdm_typeidentity number, and ids repeated across entries collapse in the set. A null source
     * order, or one without types, yields an empty map rather than null.
     */
    public Map<Long, String> getUpTypeIdentitys(DynamicObject srcorderno) {
        Map<Long, String> notAllowDelMap = new HashMap<>(16);
        if (null != srcorderno) {
            Long srcOrderId = (Long) srcorderno.getPkValue();
            Set<Long> orderTypeIdSet = new HashSet<>(16);
            DynamicObject mroOrder = BusinessDataServiceHelper.loadSingle(srcOrderId, "pom_mroorder", "workstage,multypeid");
            DynamicObjectCollection treeentryentity = mroOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                DynamicObjectCollection multypeid = entry.getDynamicObjectCollection("multypeid");
                for (DynamicObject typeid : multypeid) {
                    Long pkValue = (Long) typeid.getDynamicObject("fbasedataid").getPkValue();
                    orderTypeIdSet.add(pkValue);
                }
            }
            if (!orderTypeIdSet.isEmpty()) {
                QFilter filter = new QFilter("id", "in", orderTypeIdSet);
                DynamicObject[] typeidentitys = BusinessDataServiceHelper.load("mpdm_typeidentity", "number", filter.toArray());
                if (null != typeidentitys) {
                    for (DynamicObject typeidentity : typeidentitys) {
                        Long pkValue = (Long) typeidentity.getPkValue();
                        String number = typeidentity.getString("number");
                        notAllowDelMap.put(pkValue, number);
                    }
                }
            }
        }
        return notAllowDelMap;
    }

    /**
     * 项目字段修改，确认弹框关闭时调用
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // callBackId has the form field_kind, such as entryproject_F7Select, so the part before
        // the first underscore names the control.
        super.confirmCallBack(messageBoxClosedEvent);
        String resetKey = "reset_entryproject";
        String result = messageBoxClosedEvent.getResult().name();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String name = callBackId.split("_")[0];
        // Yes on an F7 click sets reset_entryproject and clicks the picker again. beforeF7Select
        // then sees the flag, removes it and lets the list open. Yes after typing drops the cached
        // project. Both cases clear srcorderno.
        if (result.equals("Yes")) {
            if (callBackId.contains("F7Select")) {
                BasedataEdit control = this.getView().getControl(name);
                this.getPageCache().put(resetKey, "true");
                control.addBeforeF7SelectListener(this);
                control.click();
            } else if (callBackId.contains("TypeIn")) {
                this.getPageCache().remove(resetKey);
            }
            this.getModel().setValue("srcorderno", null);
        } else {
            // No after typing restores the project cached in beforeF7Select by its id; for
            // example, a cached "123" parses to 123. No after an F7 click needs nothing, since
            // that selection was already cancelled.
            if (callBackId.contains("TypeIn")) {
                String id = getPageCache().get(resetKey);
                if (StringUtils.isNotBlank(id)) {
                    long valueKey = Long.parseLong(id);
                    this.getPageCache().remove(resetKey);
                    this.getModel().setItemValueByID(name, valueKey);
                }
            }
        }
    }

}
