/*
 * Edit-form plugin for a production order bill whose entry grid is "treeentryentity". The
 * page-cache key held in XMFTORDERX works as a re-entry guard: while it reads "true",
 * propertyChanged returns at once, so the plugin's own setValue calls do not trigger its field
 * handling again. A transaction type change is confirmed by a dialog, and confirmCallBack then
 * clears the rows. A source order number, typed in or picked from a list, is checked and written
 * into the "srcbillid"/"srcbillno" pair on one row. setEntryEnable locks rows by their change type
 * after binding and after save, and initImportData fills in defaults on imported rows.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.common.mftorder.consts.ManuBillConsts;
import kd.mmc.pom.common.mftorder.enums.ChangeTypeEnum;
import kd.mmc.pom.common.mftorder.utils.OrderUtils;

/**
 * 生产订单编辑插件
*/ 
public class XMftOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, HyperLinkClickListener {
    
    /**
     * Page-cache key for the re-entry guard. It is set to "true" around programmatic writes and
     * back to "false" afterwards; propertyChanged skips all work while it is "true".
     */
    private static final String XMFTORDERX = "xmftorderX";
    private static final String FALSE = "false";

    /**
     * Row clicks and hyperlink clicks on the entry grid go to entryRowClick and hyperLinkClick.
     * Plain clicks on "srcbillid" and "srcbillno" go to click(), which acts only for "srcbillno".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
        addClickListeners("srcbillid");
        addClickListeners("srcbillno");
        
    }
    @Override
    public void beforeBindData(EventObject e) {
        // Clears the changed flag after OrderUtils.updatePID has run on the data entity, so
        // whatever that step writes does not count as a user edit of the bill.
        OrderUtils.updatePID(this.getModel().getDataEntity());
        this.getModel().setDataChanged(false);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The "draw" and "newentry" operations both require the organization and the transaction
        // type to be set. Each missing field adds its own phrase to the message, and a closing
        // phrase for the refused operation follows. For example, with both missing, the tip names
        // both fields and then refuses, and the operation is cancelled.
        FormOperate op = (FormOperate)e.getSource();

        if (StringUtils.equals("draw", op.getOperateKey())) {
            //检查生产组织、生产事务类型是否为空
            Object org = this.getModel().getValue("org");
            Object tran = this.getModel().getValue("transactiontype");
            StringBuilder err = new StringBuilder();
            if(org == null) {
                err.append(ResManager.loadKDString("生产组织为空，", "XMftOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            }
            if(tran == null) {
                err.append(ResManager.loadKDString("生产事务类型为空，", "XMftOrderEdit_1", "mmc-pom-formplugin", new Object[0]));
            }
            if(err.length() > 0) {
                err.append(ResManager.loadKDString("不允许选单。", "XMftOrderEdit_2", "mmc-pom-formplugin", new Object[0]));
                this.getView().showTipNotification(err.toString());
                e.setCancel(true);
            }

        }else if(StringUtils.equals("newentry", op.getOperateKey())) {
            //检查生产组织、生产事务类型是否为空
            Object org = this.getModel().getValue("org");
            Object tran = this.getModel().getValue("transactiontype");
            StringBuilder err = new StringBuilder();
            if(org == null) {
                err.append(ResManager.loadKDString("生产组织为空，", "XMftOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            }
            if(tran == null) {
                err.append(ResManager.loadKDString("生产事务类型为空，", "XMftOrderEdit_1", "mmc-pom-formplugin", new Object[0]));
            }
            if(err.length() > 0) {
                err.append(ResManager.loadKDString("不允许增行。", "XMftOrderEdit_3", "mmc-pom-formplugin", new Object[0]));
                this.getView().showTipNotification(err.toString());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, both for the row index and for the old
        // and new values.
        String key = e.getProperty().getName();
        if("true".equals(this.getPageCache().get(this.XMFTORDERX))) return;
        // The guard is raised before any model write below, so changes made here (restoring the
        // old type, writing "srcbillno") fire events that return early. Every path that reaches
        // the end resets the guard to "false".
        this.getPageCache().put(this.XMFTORDERX, "true");
        int currentIndex = e.getChangeSet()[0].getRowIndex();
        if ("transactiontype".equals(key)) {
            DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            String oldtran = "";
            // Clearing the transaction type is refused: the old value is written back and a tip is
            // shown. The guard is reset here because this path returns early.
            if(newObj == null) {
                this.getPageCache().put(this.XMFTORDERX, "true");
                this.getModel().setValue("transactiontype",oldObj);
                this.getView().showTipNotification(ResManager.loadKDString("生产事务类型不允许清空。", "XMftOrderEdit_4", "mmc-pom-formplugin", new Object[0]));
                this.getPageCache().put(this.XMFTORDERX, "false");
                return;
            }
            String newtran = newObj.getPkValue().toString();
            if(oldObj != null)  oldtran = oldObj.getPkValue().toString();
            // The new and old primary keys are kept as strings in the page cache, because
            // confirmCallBack runs in a later request and needs them to set or restore the
            // transaction type.
            this.getPageCache().put("newXOrderObj", newtran);
            this.getPageCache().put("oldXOrderObj", oldtran);
            // The cached old value was stored one line earlier, so this test amounts to "the type
            // changed from a non-null value". Setting the type for the first time (old value null)
            // asks for no confirmation. The new value is already in the model while the dialog is
            // open.
            if (oldObj != null && !newtran.equals(this.getPageCache().get("oldXOrderObj"))) {
                // The callback id "tranChange" is the one confirmCallBack matches.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tranChange", this);
                String confirmTip = ResManager.loadKDString("生产事务类型切换，将清除单据信息，是否确认切换？", "XMftOrderEdit_5", "mmc-pom-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }	
        }else if ("srcbillno".equals(key)) {
            // currentIndex is the changed row, so the source bill fields are read and written on
            // that row, whichever grid row is selected.
            String orderno = (String)this.getModel().getValue("srcbillno", currentIndex);
            // A blank order number clears both the id and the number on that row.
            if(StringUtils.isBlank(orderno)) {
                this.setOrderInfo(null, currentIndex);
            }else {
                //检查是否存在
                QFilter filter = new QFilter("billno", "=", orderno);
                List<QFilter> filters = this.getOrderFilter();
                filters.add(filter);
                QFilter[] filterArray = new QFilter[filters.size()];
                // Only the primary key of this lookup is used; the order is then loaded again by
                // that key before its fields are copied.
                DynamicObject order = BusinessDataServiceHelper.loadSingle("pom_mftorder", "", filters.toArray(filterArray));
                if(order == null) {	
                    this.setOrderInfo(null, currentIndex);
                }else {
                    DynamicObject srcOrder = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder");
                    // Writing "srcbillno" here fires propertyChanged again, but the guard is still
                    // "true", so that call returns without looking up the order a second time.
                    this.setOrderInfo(srcOrder, currentIndex);
                }
            }
        }
        this.getPageCache().put(this.XMFTORDERX, "false");
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, every entry row is deleted, the listed entry fields are reset, and the cached
        // new key is written as the transaction type. On any other result, the cached old key is
        // written back with the guard raised, so propertyChanged does not ask again.
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals("tranChange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int entryNum = this.getModel().getEntryRowCount("treeentryentity");
                // Rows are deleted from last to first so the remaining indexes do not shift. With
                // 3 rows the deletions run on 2, 1 and 0.
                for (int i = entryNum-1; i >= 0; i--) {
                    this.getModel().deleteEntryRow("treeentryentity",i);
                }
                this.showEntryDetial();
                //设置生产订单类型
                this.getModel().setValue("transactiontype",this.getPageCache().get("newXOrderObj"));
            }else{
                this.getPageCache().put(this.XMFTORDERX, "true");
                this.getModel().setValue("transactiontype",this.getPageCache().get("oldXOrderObj"));
                this.getPageCache().put(this.XMFTORDERX, "false");
            }
        }
    }
    
    /**
     * Writes null to each listed "entry..." field through setValue without a row index, and sets
     * "entryseq" to -1. It then disables part of those fields through lockSomeControls.
     */
    private void showEntryDetial(){
        this.getModel().setValue("entrymaterial", null);
        this.getModel().setValue("entrybatchno", null);
        this.getModel().setValue("entryauxproperty", null);
        this.getModel().setValue("entryyieldrate", null);
        this.getModel().setValue("entryestscrapqty", null);
        this.getModel().setValue("entryinwardept", null);
        this.getModel().setValue("entrywarehouse", null);
        this.getModel().setValue("entrylocation", null);
        this.getModel().setValue("entryiscontrolqty", null);
        this.getModel().setValue("entryinwarmax", null);
        this.getModel().setValue("entryinwarmin", null);
        this.getModel().setValue("entryrcvinhighlimit", null);
        this.getModel().setValue("entryrcvinlowlimit", null);
        this.getModel().setValue("entryoutputoperation", null);
        this.getModel().setValue("entryrptqty", null);
        this.getModel().setValue("entryreportqty", null);
        this.getModel().setValue("entryworkwasteqty", null);
        this.getModel().setValue("entrymtlcostqty", null);
        this.getModel().setValue("entryqualifiedqty", null);
        this.getModel().setValue("entryunqualifiedqty", null);
        this.getModel().setValue("entryscrapqty", null);
        this.getModel().setValue("entryrepairqty", null);
        this.getModel().setValue("entryreworkqty", null);
        this.getModel().setValue("entrypickingpairs", null);
        this.getModel().setValue("entrystockqty", null);
        this.getModel().setValue("entryquainwaqty", null);
        this.getModel().setValue("entryunquainwaqty", null);
        this.getModel().setValue("entryscrinwaqty", null);
        this.getModel().setValue("entryrepinwaqty", null);
        this.getModel().setValue("entryplansuretime", null);
        this.getModel().setValue("entrytransmittime", null);
        this.getModel().setValue("entrystartworktime", null);
        this.getModel().setValue("entryendworktime", null);
        this.getModel().setValue("entryclosetime", null);
        this.getModel().setValue("entrycompletime", null);
        this.getModel().setValue("entrysourcebilltype", null);
        this.getModel().setValue("entrysourcebillnumber", null);
        this.getModel().setValue("entrysourceentryseq", null);
        this.getModel().setValue("entryunit", null);
        this.getModel().setValue("entryseq", -1);
        this.getModel().setValue("entrybaseunit", null);
        this.getModel().setValue("entrybaseqty", null);
        this.getModel().setValue("entryauxptyunit", null);
        this.getModel().setValue("entryauxptyqty", null);
        this.lockSomeControls();
    }

    /**
     * Disables nine of the fields that showEntryDetial resets, with no row index, so the lock
     * applies to the controls themselves and not to single rows.
     */
    private void lockSomeControls(){
        this.getView().setEnable(false, new String[]{"entrybatchno"});//批号
        this.getView().setEnable(false, new String[]{"entryauxproperty"});//辅助属性	
        this.getView().setEnable(false, new String[]{"entryinwardept"});//验收部门	
        this.getView().setEnable(false, new String[]{"entrywarehouse"});//仓库	
        this.getView().setEnable(false, new String[]{"entrylocation"});//库位	
        this.getView().setEnable(false, new String[]{"entryiscontrolqty"});//生产超产控制	
        this.getView().setEnable(false, new String[]{"entryinwarmax"});//超产超入比例(%)	
        this.getView().setEnable(false, new String[]{"entryinwarmin"});//欠产超出比例(%)	
        this.getView().setEnable(false, new String[]{"entryoutputoperation"});//产出工序
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //清除所有无效的行
        this.getModel().clearNoDataRow();
        this.getModel().forceClearNoDataRow();

        //设置单据类型是否可以修改
        int billEntryCount = this.getModel().getEntryRowCount("treeentryentity");
        if(billEntryCount == 0){
            this.getView().setEnable(true, new String[]{"billtype"});
        }else{
            this.getView().setEnable(false, new String[]{"billtype"});
        }
        // Row locks are applied after binding; "entrustdept" and "remark" are disabled on every
        // load.
        this.setEntryEnable();
        this.getView().setEnable(Boolean.FALSE, new String[]{"entrustdept", "remark"});
    }

    /**
     * A row with change type "B" gets every entry field disabled except the group returned by
     * ManuBillConsts.getEntryFields("a"). A row with change type "C" gets all entry fields
     * disabled. Rows with any other change type, such as "A" from afterAddRow, are left as they
     * are.
     */
    private void setEntryEnable() {
    //取消的订单行：整行锁住；修改的订单行：除单据编号大类外的字段都锁住
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        int billEntryCount = this.getModel().getEntryRowCount("treeentryentity");
        // Field names come from the entity's metadata, so fields added to the entry are covered
        // without changing this method.
        String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt,"treeentryentity");//所有的字段
        String[] modifyLockedFields = getDifferentFromString(allEntryFields,ManuBillConsts.getEntryFields("a"));//除了单据编号大类外其他的字段

        for(int i = 0; i < billEntryCount; ++i){
            if("B".equals(this.getModel().getValue("changetype", i))){
                this.getView().setEnable(Boolean.FALSE, i, modifyLockedFields);//除了单据编号大类外都锁住
                String taskStatus = (String)this.getModel().getValue("taskstatus", i);
                // For task status "B" the planned start time is locked too. It is included in
                // modifyLockedFields only when it is not one of the group-"a" fields.
                if("B".equals(taskStatus)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"planbegintime"});//已经下达的任务，计划开工时间不允许修改
                }
            }else if("C".equals(this.getModel().getValue("changetype", i))) {
                this.getView().setEnable(Boolean.FALSE,i,allEntryFields);//全部锁住，不允许修改
            }
        }
    }

    //取字符串数组s1中不在s2里的元素
    private String[] getDifferentFromString(String[] s1,String[] s2) {
        HashSet<String> hs1 = new HashSet<>(Arrays.asList(s1));//转化为hashset,去除重复元素
        HashSet<String> hs2 = new HashSet<>(Arrays.asList(s2));
        hs1.removeAll(hs2);//去掉s2中的元素
        return hs1.toArray(new String[0]);
    }

    /**
     * Every row newly added to "treeentryentity" is marked with change type "A", which
     * setEntryEnable leaves unlocked.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rows = e.getRowDataEntities();
        if ("treeentryentity".equals(entryName)) {
            for(RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                this.getModel().setValue("changetype", "A", rowIndex);
            }
        }
    }

    /**
     * When the clicked row's change type matches the MODIFY or CANCEL enum value, the fields from
     * ManuBillConsts.getOtherFields are disabled for the whole form. After that, unlockLoacation
     * sets whether the location field can be edited.
     */
    @Override
    public void entryRowClick(RowClickEvent evt){
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        int row = evt.getRow();
        if ("treeentryentity".equals(entryGrid.getKey())) {
            String changeType = (String)this.getModel().getValue("changetype",row);
            if(ChangeTypeEnum.MODIFY.getValue().equals(changeType) || ChangeTypeEnum.CANCEL.getValue().equals(changeType)){
                this.getView().setEnable(Boolean.FALSE, ManuBillConsts.getOtherFields());//需要插件维护的其他字段，锁住，不能录入，但可以取出值，比如后台写的公式
                this.unlockLoacation(row);
            }
        }
    }
    /**
     * Only "srcbillno" opens a list; a click on "srcbillid" does nothing here.
     */
    @Override
    public void click(EventObject evt) {
        //作用：显示单据列表
        Control sourceField = (Control)evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), "srcbillno")) {
            this.showBillList(sourceField.getKey());
        }
    }
    /**
     * The list shows audited orders (status "C") that have an entry whose plan status is TRANSMIT
     * or PLANSURE and whose business status is NORMAL, and that are not initial bills. They must
     * also have this bill's transaction type and organization; when either of those is empty, 0L
     * is used in its place. Unlike getOrderFilter, this list also filters on "isinitbill".
     */
    private void showBillList(String sourcekey) {
        //作用：构造listShow 参数，显示列表form
        String entityNumber = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, "srcbillno")) {
            entityNumber = "pom_mftorder";
        }

        if (!StringUtils.isEmpty(entityNumber)) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[]{ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue()}));
            qFilters.add(new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue()));
            qFilters.add(new QFilter("isinitbill", "=", false));
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
            QFilter transFilter;
            if(tran != null) {
                transFilter = new QFilter("transactiontype", "=",tran.getPkValue());
            }else{
                transFilter = new QFilter("transactiontype", "=", 0L);
            }
            qFilters.add(transFilter);
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            QFilter orgFilter;
            if(org != null) {
                orgFilter = new QFilter("org", "=",org.getPkValue());
            }else{
                orgFilter = new QFilter("org", "=", 0L);
            }
            qFilters.add(orgFilter);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            // The action id of the callback is the source field key, and closedCallBack compares
            // it with "srcbillno".
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Return data is null when the list closes without a selection, and then nothing changes. Only
     * the first selected order is used, and it is written to the row selected in the grid. The
     * guard is raised during both writes so propertyChanged does not look the number up again. If
     * loadSingle returns null, nothing is written.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        int currentRowIndex = this.getSelectEntryRowIndex();
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            Object pk = rows.get(0).getPrimaryKeyValue();
            if (StringUtils.equalsIgnoreCase("srcbillno", actionKey)) {
                DynamicObject mftorder = BusinessDataServiceHelper.loadSingle(pk, "pom_mftorder");
                if (mftorder != null) {
                    this.getPageCache().put(this.XMFTORDERX, "true");
                    this.getModel().setValue("srcbillid", rows.get(0).getPrimaryKeyValue().toString(), currentRowIndex);
                    this.getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
                    this.getPageCache().put(this.XMFTORDERX, "false");
                }
            }
        }
    }
    /**
     * Returns the first selected row of the entry grid, or -1 when no row is selected.
     */
    public int getSelectEntryRowIndex() {
        //作用：获取单据分录被选中的行下标
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }
    /**
     * After save, the row locks are applied again, because save can change which rows have change
     * type "B" or "C". The steps below act on the selected row and are skipped when no row is
     * selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operationKey = evt.getOperateKey();
        if("save".equals(operationKey)) {
            this.setEntryEnable();
        }

        int rowIndex = this.getSelectEntryRowIndex();
        if(rowIndex == -1) return;

        // "cancelentry" only marks the selected row with "C". The full lock on that row comes from
        // the next setEntryEnable run, for example after save.
        if(StringUtils.equalsIgnoreCase(operationKey, "cancelentry")){
            this.getModel().setValue("changetype", "C", rowIndex);
        }
        if(StringUtils.equalsIgnoreCase(operationKey, "insertentry")) {
            //插入分录，如果不是主产品，源单单号就不让修改
            String producttype = (String)this.getModel().getValue("producttype", rowIndex);
            // On the selected row after "insertentry", the source order number is disabled unless
            // the product type is MAIN.
            if(!ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)){
                this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"srcbillno"});
            }
        }
    }
    /**
     * Builds a new list on each call, so a caller can add its own conditions, as propertyChanged
     * does with "billno". It filters on "transactiontype.id" and "org.id", and puts 0L in place of
     * a missing transaction type or organization.
     */
    private List<QFilter> getOrderFilter() {
        //作用：获取生产订单过滤条件，该方法供页面多个提供过滤使用
        //计划状态
        QFilter planFilter = new QFilter("treeentryentity.planstatus", "in", new String[]{ManuBillPlanStatusEnum.TRANSMIT.getValue(),ManuBillPlanStatusEnum.PLANSURE.getValue()});
        //业务状态
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue());
        //单据状态
        QFilter auditFilter = new QFilter("billstatus", "=", "C");

        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
        QFilter transFilter;
        if(tran != null) {
            transFilter = new QFilter("transactiontype.id", "=",tran.getPkValue());
        }else{
            transFilter = new QFilter("transactiontype.id", "=", 0L);
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        QFilter orgFilter;
        if(org != null) {
            orgFilter = new QFilter("org.id", "=",org.getPkValue());
        }else{
            orgFilter = new QFilter("org.id", "=", 0L);
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(transFilter);
        filters.add(orgFilter);
        return filters;
    }
    /**
     * A null order clears both source fields on the row. Otherwise the order's primary key is
     * written as a string into "srcbillid", and its "billno" into "srcbillno".
     */
    private void setOrderInfo(DynamicObject order, int currentRowIndex) {
        if(order == null) {
            this.getModel().setValue("srcbillid", null, currentRowIndex);
            this.getModel().setValue("srcbillno", null, currentRowIndex);
        }else {
            this.getModel().setValue("srcbillid", order.getPkValue().toString(), currentRowIndex);
            this.getModel().setValue("srcbillno", order.get("billno"), currentRowIndex);
        }
    }
    /**
     * Opens the source order of the clicked row as a read-only bill in a new main tab. Nothing
     * opens when that row has no "srcbillid".
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //超链接
        if(StringUtils.equals("srcbillno", evt.getFieldName())) {
            Object srcBillId = this.getModel().getValue("srcbillid", evt.getRowIndex());
            if(srcBillId != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pom_mftorder");
                showParameter.setPkId(srcBillId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }
    //货位与仓库关联控制
    private void unlockLoacation(int rowindex) {
        // Reads the header-level "warehouse" field, without a row index. When it is empty, the
        // location field keeps its current state.
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse");
        if(warehouse == null) return;
        // The full warehouse is loaded through the cache to read "isopenlocation". When that flag
        // is true, "entrylocation" is enabled for the whole form; otherwise it is disabled.
        warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        if(isopenlocation){
            this.getView().setEnable(Boolean.TRUE,new String[]{"entrylocation"});
        }else{
            this.getView().setEnable(Boolean.FALSE,new String[]{"entrylocation"});
        }
    }

    /**
     * 单据导入时补充分录默认值
     */
    public void initImportData(InitImportDataEventArgs e) {

        // For each imported record, rows are filled in only when "treeentryentity" holds a
        // JSONArray; rows that are null are skipped. Each remaining row object is changed in
        // place, so the import reads the filled values.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if(null != sourceDataList && sourceDataList.size() > 0) {
            for(Map<String, Object> sourceData:sourceDataList) {
                Object sourceDataObj = sourceData.get("treeentryentity");
                // Only JSONArray data gets default values filled in.
                if(!(sourceDataObj instanceof JSONArray)) continue;
                JSONArray arrEntrys = (JSONArray)sourceDataObj;
                if(arrEntrys == null) continue;
                for (int i = 0; i < arrEntrys.size(); i++){
                    JSONObject entryObj = arrEntrys.getJSONObject(i);
                    if(entryObj == null) continue;
                    autoFilldataFromImport(entryObj, sourceData);
                }
            }
        }
    }

    /**
     * Applies the per-row import defaults. Planned preparation time is currently the only one, and
     * sourceData is not read.
     */
    private void autoFilldataFromImport(JSONObject entryObj, Map<String, Object> sourceData) {
        autoFillPlanPrepareTime(entryObj);
    }
    
    /**
     * 计划准备时间未填写时，取计划开工时间
     */
    private void autoFillPlanPrepareTime(JSONObject entryObj) {
        // The planned start time is copied only when it is present and the preparation time is
        // absent. For example, a row with only planbegintime set to some time gets planpreparetime
        // set to that same time, and a row that has both keeps its own values.
        Object planpreparetimeobj = entryObj.get("planpreparetime");
        Object planbegintime = entryObj.get("planbegintime");
        if(planpreparetimeobj == null && planbegintime != null) {
            entryObj.put("planpreparetime", planbegintime);
        }
    }
    
	
}
