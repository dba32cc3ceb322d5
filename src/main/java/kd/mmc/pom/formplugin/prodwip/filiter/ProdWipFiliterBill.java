/*
 * Drives a filter form that collects production WIP query conditions and hands them back to the
 * form that opened it. On open, the org comes from the opener's custom parameter, and the six date
 * fields are preset to run from the first of the current month to now. Clicking the production
 * order text opens an order list, and the chosen bill numbers come back through closedCallBack as
 * semicolon-joined text; choosing modules fills in their names the same way. On OK, verifyQuery
 * checks the conditions, then the fields named in the ProdWipConst mappings are read into one map
 * and returned to the opener; Cancel returns null.
 */
package kd.mmc.pom.formplugin.prodwip.filiter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.formplugin.prodwip.consts.ProdWipConst;

import org.apache.commons.lang3.time.DateUtils;

/**
 *
 *
 * 在制根据过滤插件
 */
public class ProdWipFiliterBill extends AbstractFormPlugin {
    /**
     * Registers click handling for the production order text field, which beforeClick turns into
     * an order list, and for the OK and Cancel buttons, which click handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEdit = getControl(ProdWipConst.FIELD_PRODNOMUL);
        textEdit.addClickListener(this);
        addClickListeners(ProdWipConst.BUTTON_BTNOK,ProdWipConst.BUTTON_BTNCANCEL);
    }

    /**
     * 对于初始化的内容补充具体数据，可实现只读控制
     *
     * @param e 事件参数类
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter=super.getView().getFormShowParameter();
        // The org id arrives as the opener's custom parameter under the key org, and
        // setItemValueByID loads the matching org record into the field.
        this.getModel().setItemValueByID(ProdWipConst.FIELD_ORG,formShowParameter.getCustomParam(ProdWipConst.FIELD_ORG));
    }

    /**
     * 用于对新建数据包进行填充赋值
     *
     * @param e 事件参数类
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDate();
    }

    /**
     * 初始化日期
     */
    private void initDate(){
        Date date = new Date();
        // setDays keeps the year, month and time of day and sets the day to 1, so on the 17th at
        // 09:30 begin is the 1st of that month at 09:30 and end stays the 17th at 09:30.
        Date begin = DateUtils.setDays(date, 1);
        // All three begin/end pairs get the same range, so verifyQuery's plan date comparisons
        // pass on a fresh form.
        this.getModel().setValue(ProdWipConst.FIELD_BCTBEGIN,begin);
        this.getModel().setValue(ProdWipConst.FIELD_BCTEND,date);
        this.getModel().setValue(ProdWipConst.FIELD_PBTBEGIN,begin);
        this.getModel().setValue(ProdWipConst.FIELD_PBTEND,date);
        this.getModel().setValue(ProdWipConst.FIELD_PETBEGIN,begin);
        this.getModel().setValue(ProdWipConst.FIELD_PETEND,date);
    }

    /**
     * 控件点击前事件
     *
     * @param e
     */
    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Control source = (Control) e.getSource();
        String fieldKey = source.getKey();
        // Only the production order text field opens a list; the close callback carries the field
        // key as its action id, so closedCallBack can match the returned rows to this field.
        if (ProdWipConst.FIELD_PRODNOMUL.equals(fieldKey)){
            DynamicObject org = (DynamicObject) this.getModel().getValue(ProdWipConst.FIELD_ORG);
            // The second argument true opens the pom_mftorder list in multi-select mode.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder",true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this,fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Orders are limited to orgs flagged fisproduce; when an org is chosen the list is
            // also limited to that org, otherwise orders from every such org are shown.
            filters.add(new QFilter("org.fisproduce", "=",true));
            if (org!=null){
                filters.add(new QFilter("org.id", "=",org.getPkValue()));
            }
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 页面关闭后回调接口
     *
     * @param e 回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Null return data leaves the order field unchanged.
        if (returnData!=null){
            if (ProdWipConst.FIELD_PRODNOMUL.equals(actionId)){
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                List<String> billNos = new ArrayList<>();
                // Rows of one order can repeat its bill number, so only the first occurrence of
                // each is kept, in selection order; rows with bill numbers A, B, A give A;B.
                for (ListSelectedRow selectedRow : selectedRows) {
                    String billNo = selectedRow.getBillNo();
                    if (billNos.contains(billNo)){
                        continue;
                    }else {
                        billNos.add(billNo);
                    }
                }
                StringJoiner sJoinerBillno = new StringJoiner(";");
                billNos.stream().forEach(t->sJoinerBillno.add(t));
                // click later splits this semicolon-joined text on ; to rebuild the order number
                // list.
                this.getModel().setValue(ProdWipConst.FIELD_PRODNOMUL, sJoinerBillno.toString());
            }
        }
    }

    /**
     * 属性值发生变化后触发的事件，根据业务场景编写变更业务规则
     *
     * @param e 事件参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, and a cleared (null) value leaves the module name
        // text as it was.
        if (changeSet.length<1 || changeSet[0].getNewValue()==null){
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        switch (field){
            // Only the module multi-select field triggers work; a change to any other field falls
            // through the switch.
            case ProdWipConst.FIELD_MODULENOMUL:
                MulBasedataDynamicObjectCollection mulBase = (MulBasedataDynamicObjectCollection) newValue;
                List<Long> ids = new ArrayList<>();
                for (DynamicObject dynamicObject : mulBase) {
                    // Each entry of a multi-select base data collection holds the chosen record
                    // under fbasedataid, and that record's id is collected.
                    DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                    ids.add(baseData.getLong("id"));
                }
                StringJoiner stringJoiner = new StringJoiner(";");
                QFilter fil = new QFilter("id","in",ids);
                // The module ids are matched against bd_materialmftinfo ids and each row's master
                // name is read; rows without a name are skipped, so two modules named Nut and Bolt
                // give Nut;Bolt in query order.
                DynamicObjectCollection names = QueryServiceHelper.query("bd_materialmftinfo"
                        , "masterid.name"
                        , new QFilter[]{fil});
                names.stream()
                        .filter(t->t.get("masterid.name")!=null)
                        .forEach(t->stringJoiner.add(t.getString("masterid.name")));
                this.getModel().setValue(ProdWipConst.FIELD_MODULENAMEMUL, stringJoiner.toString());
                break;
        }
    }

    /**
     * 页面点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        String key = srcCtrl.getKey();
        switch (key){
            case ProdWipConst.BUTTON_BTNOK:
                // 验证查询条件
                if(verifyQuery()){
                    // The map is keyed by the ProdWipConst field names, so the opener must read it
                    // with the same constants.
                    Map<String, Object> resultMap = new HashMap<>(32);
                    // 多选基础资料控件赋值
                    for (String baseData : ProdWipConst.resultMapping) {
                        List<Long> result = new ArrayList<>();
                        DynamicObjectCollection resultMul = (DynamicObjectCollection) this.getModel().getValue(baseData);
                        // Each multi-select base data field contributes a list of the chosen
                        // records' primary keys, e.g. two chosen business types give a two-element
                        // list of Long ids.
                        resultMul.forEach(t->result.add((Long) t.getDynamicObject("fbasedataid").getPkValue()));
                        resultMap.put(baseData,result);
                    }
                    // 日期控件赋值
                    for (String date : ProdWipConst.dateMapping) {
                        // Date values are passed on as they are, null included.
                        Object dateResult = this.getModel().getValue(date);
                        resultMap.put(date,dateResult);
                    }
                    // 状态赋值
                    for (String status : ProdWipConst.statusMapping) {
                        String statusResult = (String) this.getModel().getValue(status);
                        // substring drops the first and last characters and the rest splits on
                        // commas, so a value ,A,C, becomes the array [A, C].
                        String[] statusList = statusResult.substring(1,statusResult.length()-1).split(",");
                        resultMap.put(status,statusList);
                    }
                    // 文本控件赋值
                    String billNo = (String) this.getModel().getValue(ProdWipConst.FIELD_PRODNOMUL);
                    // Splitting empty text gives one empty element, so the check leaves the key
                    // out of the map when no order was chosen; A;B gives the list [A, B].
                    String[] splitBillNo = billNo.split(";");
                    if (splitBillNo.length!=0 && !"".equals(splitBillNo[0])){
                        List<String> billNos = new ArrayList<>(splitBillNo.length);
                        billNos.addAll(Arrays.asList(splitBillNo));
                        resultMap.put(ProdWipConst.FIELD_PRODNOMUL,billNos);
                    }
                    // 回传条件
                    this.getView().returnDataToParent(resultMap);
                    this.getView().close();
                }
                break;
            case ProdWipConst.BUTTON_BTNCANCEL:
                // Cancel hands back null instead of a map, so the opener receives no conditions.
                this.getView().returnDataToParent(null);
                this.getView().close();
                break;
        }
    }

    /**
     * 验证查询条件
     *
     */
    private boolean verifyQuery(){
        IDataModel model = this.getModel();
        // Every failed check is collected into one text instead of stopping at the first, so a
        // form missing both business and plan status reports both lines in one message.
        StringBuilder sb = new StringBuilder();
        if (model.getValue(ProdWipConst.FIELD_BIZSTATUS)==null){
            sb.append(ResManager.loadKDString("“业务状态”不能为空。 \n"
                    , "ProdWipFiliterBill_0"
                    , "mmc-pom-formplugin", new Object[0]));
        }
        if (model.getValue(ProdWipConst.FIELD_PLANSTATUS)==null){
            sb.append(ResManager.loadKDString("“计划状态”不能为空。 \n"
                    , "ProdWipFiliterBill_1"
                    , "mmc-pom-formplugin", new Object[0]));
        }
        if (model.getValue(ProdWipConst.FIELD_TASKSTATUS)==null){
            sb.append(ResManager.loadKDString("“任务状态”不能为空。 \n"
                    , "ProdWipFiliterBill_2"
                    , "mmc-pom-formplugin", new Object[0]));
        }
        if (model.getValue(ProdWipConst.FIELD_PICKSTATUS)==null){
            sb.append(ResManager.loadKDString("“领料状态”不能为空。 \n"
                    , "ProdWipFiliterBill_3"
                    , "mmc-pom-formplugin", new Object[0]));
        }
        // 开工日期
        if (model.getValue(ProdWipConst.FIELD_PBTBEGIN)!=null && model.getValue(ProdWipConst.FIELD_PBTEND)!=null){
            // Reached only when both plan start dates are set; the finish comparisons below also
            // need both plan finish dates, so any empty one skips the date checks.
            Date begintime = (Date) model.getValue(ProdWipConst.FIELD_PBTBEGIN);
            Date endtime = (Date) model.getValue(ProdWipConst.FIELD_PBTEND);
            // 完工日期
            if (model.getValue(ProdWipConst.FIELD_PETBEGIN)!=null && model.getValue(ProdWipConst.FIELD_PETEND)!=null){
                // Equal dates pass, since before is false for equal times; a finish begin one day
                // earlier than the start begin adds the first date message.
                Date finishbegin = (Date) model.getValue(ProdWipConst.FIELD_PETBEGIN);
                Date finishend = (Date) model.getValue(ProdWipConst.FIELD_PETEND);
                // 最早计划完工日期需要晚于等于最早计划开工日期
                if (finishbegin.before(begintime)){
                    sb.append(ResManager.loadKDString("最早计划完工日期应晚于等于最早计划开工日期。\r\n"
                            , "ProdWipFiliterBill_4"
                            , "mmc-pom-formplugin", new Object[0]));
                }
                // 最晚计划完工日期需要晚于等于最晚计划开工日期
                if (finishend.before(endtime)){
                    sb.append(ResManager.loadKDString("最晚计划完工日期应晚于等于最晚计划开工日期。\r\n"
                            , "ProdWipFiliterBill_5"
                            , "mmc-pom-formplugin", new Object[0]));
                }
            }
        }
        // Any collected text blocks the return: the details appear under one common title, and
        // false keeps the filter form open for correction.
        if (sb.length()!=0){
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。"
                    , "ProdWipFiliterBill_6"
                    , "mmc-pom-formplugin", new Object[0])
                    , sb.toString()
                    , MessageTypes.Default);
            return false;
        }
        return true;
    }
}
