/*
 * Drives the production work order edit form: it recomputes roll-up quantities on the tree entry
 * grid while an initialization bill is still in status A, sends toolbar clicks to push-down and
 * serial-number handling, and acts before and after operations run. Deleting entries takes two
 * passes: beforeDoOperation cancels the first attempt and asks for confirmation when child orders
 * exist, and confirmCallBack re-invokes the delete with a flag in the option so the check is
 * skipped. Kit analysis runs from afterDoOperation to a scheme list and then to closedCallBack,
 * which checks the chosen entries against the scheme's data source. It then either starts the
 * calculation at once or parks the passing pairs in the page cache for the startCPSConfirm
 * callback. Generating child orders passes the selected entry ids forward in the operation option
 * and, on success, opens one expansion view per returned id.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.MftOrderToProorderUtil;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mmc.pom.common.utils.PomBigDecimaUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 生产工单编辑界面插件
 */
public class MftOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,BeforeF7SelectListener,AfterF7SelectListener
{
    /**
     * Operation key of the entry delete, shared by beforeDoOperation, which may cancel it, and
     * confirmCallBack, which invokes it again.
     */
    private static String KEY_DELETEENTRY = "deleteentry";
    
    /**
     * Serves both as the confirm callback id and as the option variable name; its presence in an
     * operation's option marks a delete the user has already confirmed, so the child-order query
     * is not repeated.
     */
    private static String KEY_CHECKEXISTSCHILD = "checkExistsChild";
    
    /**
     * Intentionally empty; it exists only to satisfy AfterF7SelectListener.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e)
    {
    }
    
    /**
     * Intentionally empty; it exists only to satisfy BeforeF7SelectListener.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        
        // 自动完工
        Object isinitbill = this.getModel().getValue("isinitbill");//用来判断是不是初始化的
        // Recalculation runs only when isinitbill parses as true through Boolean.parseBoolean and
        // the bill status is A; in any other status edited quantities are left as typed, with no
        // derived totals.
        if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString()))
        {
            Object billstatus = this.getModel().getValue("billstatus");
            if ("A".equals(billstatus))
            {
                intiBillPropertyChanged(e);
            }
        }
    }
    
    /**
     * 生产工单初始化自动完工字段变化的逻辑
     * 
     * @param e
     */
    private void intiBillPropertyChanged(PropertyChangedArgs e)
    {
        IDataEntityProperty property = e.getProperty();
        
        // 改变的字段标识
        String name = property.getName();
        // Field names not listed fall out of the switch with no effect, so a new quantity that
        // should feed either total needs its own case here.
        switch (name)
        {
            case "entryquainwaqty":
            case "entryunquainwaqty":
            case "entryscrinwaqty":
                // 计算入库数量
                calculateStockQty();
                break;
            case "entryqualifiedqty":// 合格品入库数量
            case "entryacceptqty":// 超差接收数量
            case "entryworkwasteqty":// 工废数量
            case "entrymtlcostqty":// 料废数量
            case "entryreworkqty":// 让步返工品数量
            case "entryrepairqty":// 超差返修品数量
                // 计算报工数量
                calculateRptQty();
                break;
        }
        
    }
    
    /**
     * 计算入库数量
     */
    private void calculateStockQty()
    {
        // The entry-prefixed values are read without a row index and the sum is written both there
        // and into the first selected grid row, so with several rows selected only the first one
        // receives the values.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // With no selection there is no target row, so nothing is recalculated, not even the
        // totals.
        if (entryGrid.getSelectRows().length == 0){
            return;
        }
        
        // 所选行号
        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1){
            return;
        }
        
        // Each raw value is turned into a BigDecimal so the three can be added, for example
        // qualified 5, unqualified 2 and scrap 1 give a stock quantity of 8.
        BigDecimal entryquainwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryquainwaqty"));
        BigDecimal entryunquainwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryunquainwaqty"));
        BigDecimal entryscrinwaqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryscrinwaqty"));
        
        // 入库数量 = 合格品入库数量 + 不合格品入库数量 + 报废品入库数量
        BigDecimal entrystockqty = entryquainwaqty.add(entryunquainwaqty).add(entryscrinwaqty);
        
        // 合计部分
        this.getModel().setValue("entrystockqty", entrystockqty);
        
        // 本行部分
        this.getModel().setValue("quainwaqty", entryquainwaqty, entryIndex);
        this.getModel().setValue("unquainwaqty", entryunquainwaqty, entryIndex);
        this.getModel().setValue("scrinwaqty", entryscrinwaqty, entryIndex);
        this.getModel().setValue("stockqty", entrystockqty, entryIndex);
    }
    
    /**
     * 计算报工数量
     */
    private void calculateRptQty()
    {
        // Same row rule as calculateStockQty: totals and row values are only written when at least
        // one grid row is selected, and only the first selected row is updated.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0){
            return;
        }
        
        // 所选行号
        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1){
            return;
        }
        
        // The six inputs feed two derived values, for example qualified 10, accepted 1, work waste
        // 2, material waste 1, rework 0 and repair 0 give a report quantity of 14 and a scrap
        // quantity of 3.
        BigDecimal entryqualifiedqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryqualifiedqty"));// 合格品入库数量
        BigDecimal entryacceptqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryacceptqty"));// 超差接收数量
        BigDecimal entryworkwasteqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryworkwasteqty"));// 工废数量
        BigDecimal entrymtlcostqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entrymtlcostqty"));// 料废数量
        BigDecimal entryreworkqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryreworkqty"));// 让步返工品数量
        BigDecimal entryrepairqty = PomBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryrepairqty"));// 超差返修品数量
        
        // 报工数量 = 合格品入库数量 + 超差接收数量 + 工废数量 + 料废数量 + 让步返工品数量 + 超差返修品数量
        BigDecimal entryrptqty = entryqualifiedqty.add(entryacceptqty).add(entryworkwasteqty).add(entrymtlcostqty).add(entryreworkqty).add(entryrepairqty);
        // 合计部分
        this.getModel().setValue("entryrptqty", entryrptqty);
        // The same sum is stored under two keys, entryrptqty and entryreportqty, and again as
        // rptqty and reportqty on the row, so both must be kept in step.
        this.getModel().setValue("entryreportqty", entryrptqty);
        
        // 报废数量 = 料废数量 + 工废数量
        BigDecimal entryscrapqty = entrymtlcostqty.add(entryworkwasteqty);
        // 合计部分
        this.getModel().setValue("entryscrapqty", entryscrapqty);
        
        // 本行部分
        this.getModel().setValue("qualifiedqty", entryqualifiedqty, entryIndex);
        // Each input is copied into the selected row under the same name without the entry prefix.
        this.getModel().setValue("acceptqty", entryacceptqty, entryIndex);
        this.getModel().setValue("workwasteqty", entryworkwasteqty, entryIndex);
        this.getModel().setValue("mtlcostqty", entrymtlcostqty, entryIndex);
        this.getModel().setValue("reworkqty", entryreworkqty, entryIndex);
        this.getModel().setValue("repairqty", entryrepairqty, entryIndex);
        this.getModel().setValue("rptqty", entryrptqty, entryIndex);
        this.getModel().setValue("reportqty", entryrptqty, entryIndex);
        this.getModel().setValue("scrapqty", entryscrapqty, entryIndex);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // The push keys are handled first and the switch below still runs, but since none of them
        // is a serial-number key only one branch acts per click.
        if("pushpick".equals(operationKey) || "pushreturn".equals(operationKey)||"pushapply".equals(operationKey))
        {
            pushPick(operationKey);
        }
        switch (operationKey)
        {
            case "checksnnumber":
            case "entersnnumber":
            case "importsnnumber":
                // All three serial-number actions go to one helper, which receives the event so it
                // can tell them apart.
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
        }
    }
    
    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // 在 registerListener 中添上新增的工具栏进行监听
        this.addItemClickListeners("advcontoolbarap");
    }
    
    // 生产订单的拣料下推，退料下推，补料申请单下推
    private void pushPick(String type)
    {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Pushing needs at least one selected entry; without one the user gets a message and
        // nothing is built.
        if (entryGrid.getSelectRows().length == 0){
            this.getView().showMessage(ResManager.loadKDString("未选中分录", "MftOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            return;
        }
        IBillView billView = (IBillView)this.getView();
        // buildParameter collects the rows to push for the given type; an empty result means the
        // selected entries' component lists have nothing left to push, which is reported with the
        // bill number.
        ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
        if (0 == opParameter.getSelectedRows().size())
        {
            String billno = this.getModel().getValue("billno").toString();
            this.getView().showMessage(String.format(ResManager.loadKDString("生产工单（编号：%s）关联的组件清单不存在需要下推的数据。", "MftOrderEdit_8", "mmc-pom-formplugin", new Object[0]), billno));
            return;
        }
        
        // The conversion parameter reaches the modal mft_botp_convertop form as a JSON string in
        // the opparam custom parameter.
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderEdit_9", "mmc-pom-formplugin", new Object[0]));
        showParameter.setFormId("mft_botp_convertop");
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e)
    {
        super.beforeDoOperation(e);
        // 存在下级工单时阻止删除，改为弹出确认框
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        IBillModel model = (IBillModel)this.getModel();
        
        // The same event source is cast twice, to AbstractOperate for the key and to FormOperate
        // for the option that carries variables between passes.
        FormOperate operate = (FormOperate)e.getSource();
        // 生成子工单
        if ("genchildorder".equals(key)){
            // genChildOrder may cancel the event itself; the delete check below is independent of
            // it.
            genChildOrder(operate, e);
        }
        
        // 删除分录
        if (KEY_DELETEENTRY.equals(key))
        {
            List<Object> entryIds = new ArrayList<>(10);
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            // The primary key of each selected row is collected; rows the model does not return
            // are skipped.
            for (int i = 0; i < entryGrid.getSelectRows().length; i++)
            {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = this.getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym){
                    entryIds.add(orderEntryDym.getPkValue());
                }
            }
            
            // 是否存在下级子工单
            RefObject<String> afterConfirm = new RefObject<>();
            // The check runs only when the option lacks the KEY_CHECKEXISTSCHILD variable;
            // confirmCallBack sets it before invoking the delete again, so that second pass goes
            // straight through.
            if (entryIds.size() > 0 && !operate.getOption().tryGetVariableValue(KEY_CHECKEXISTSCHILD, afterConfirm))
            {
                // Returns the sequence numbers of selected entries that already have child orders,
                // looked up by entity name, bill id, bill number and entry ids.
                List<String> existsSeq = OrderGenChildOrderUtils.queryExistsChildOrder(model.getDataEntityType().getName(), model.getPKValue(), model.getValue("billno"), entryIds);
                if (existsSeq.size() > 0)
                {
                    // Sequence numbers are joined for the message, for example rows 2 and 5 become
                    // "2,5".
                    String seqIn = StringUtils.join(existsSeq.toArray(), ",");
                    if (StringUtils.isNotBlank(seqIn))
                    {
                    	ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_CHECKEXISTSCHILD, this);
                        this.getView().showConfirm(String.format(ResManager.loadKDString("生产工单第%1$s行分录存在关联的下级工单，删除操作会同步删除下级所有工单。", "MftOrderEdit_10", "mmc-pom-formplugin", new Object[0]), seqIn), MessageBoxOptions.OKCancel, listener);
                        // Cancelling stops this delete; it only runs again through confirmCallBack
                        // when the user agrees.
                        e.setCancel(true);
                    }
                }
            }
        }
    }
    
    /**
     * 确认框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e)
    {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // 删除行
        if (KEY_CHECKEXISTSCHILD.equals(callBackId))
        {
            MessageBoxResult result = e.getResult();
            // Only a Yes result repeats the delete, with KEY_CHECKEXISTSCHILD set in a fresh
            // option so beforeDoOperation skips the child-order check.
            if (MessageBoxResult.Yes.equals(result))
            {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(KEY_CHECKEXISTSCHILD, "true");
                this.getView().invokeOperation(KEY_DELETEENTRY, operateOption);
            }
        }
        // Second half of a partly passing kit analysis: closedCallBack cached the passing order
        // and entry pairs and the scheme id, and this branch restores them.
        if ("startCPSConfirm".equals(e.getCallBackId()))
        {
            if(MessageBoxResult.Yes.equals(e.getResult()))
            {
            	List<Long[]> idEntryidValues = new ArrayList<>(16);
                String jsonstring = this.getView().getPageCache().get("idEntryidValues");
                // Each cached object holds orderid and orderentryid, rebuilt into a two-element
                // Long array in that order, the same shape closedCallBack passes to startCPS.
                JSONArray josnArray = JSONArray.parseArray(jsonstring);
                for(int i = 0; i < josnArray.size(); i++)
                {
                    JSONObject josnStr = (JSONObject)josnArray.get(i);
                    Long[] orderLong = new Long[2];
                    orderLong[0] = josnStr.getLong("orderid");
                    orderLong[1] = josnStr.getLong("orderentryid");
                    idEntryidValues.add(orderLong);
                }
                String planproid = this.getView().getPageCache().get("planproid");
                // startCPS runs through the mmc/mrp IRunCPSService with the scheme id, the entity
                // pom_mftorder and the pairs; a non-null result id is opened read-only as a
                // calculation log in a new main tab.
                Long resId = (Long)DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[] {Long.parseLong(planproid), "pom_mftorder", idEntryidValues});
                if (resId != null)
                {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("mrp_cps_calc_log");
                    showParameter.setPkId(resId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }
    
    private void genChildOrder(FormOperate operate, BeforeDoOperationEventArgs e)
    {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The unsaved-changes guard applies only when the bill is in status A and the page cache
        // entry checkDataChange holds the string true.
        String checkDataChange = this.getPageCache().get("checkDataChange");
        String billStatus = (String)model.getValue("billstatus");
        
        boolean isCheckDataChange = false;
        if (StringUtils.equals("A", billStatus) && StringUtils.equals("true", checkDataChange))
        {
            isCheckDataChange = true;
        }
        boolean dataChanged = model.getDataChanged();
        // If that guard is on and the model reports changes, the operation is cancelled and the
        // user is asked to save first.
        if (isCheckDataChange && dataChanged)
        {
            model.getChangeDesc();
            this.getView().showTipNotification(ResManager.loadKDString("检测到有更改内容，请保存后再进行操作。", "MftOrderEdit_41", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // 确认选中行
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        // Without a selected row the operation is cancelled with a tip.
        if (selectRows.length <= 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MftOrderEdit_40", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        
        // 获取id
        List<Long> billSelectRowList = new ArrayList<>(10);
        for (int i = 0; i < selectRows.length; i++)
        {
            // The id field of each selected entry row is collected for the operation.
            DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", orderEntry.getSelectRows()[i]);
            billSelectRowList.add(entry.getLong("id"));
        }
        if (billSelectRowList.size() > 0)
        {
            // The ids travel to the operation as a JSON list under the option variable
            // billSelectRowList.
            String jsonString = SerializationUtils.toJsonString(billSelectRowList);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
        }
        else
        {
            e.setCancel(true);
        }
    }
    
    /**
     * 操作后事件。1，查看下游领料单 2，查看拆单信息 3，齐套分析 4，生成子工单后打开展开界面
     * 
     * @param e 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e)
    {
        super.afterDoOperation(e);
        
        String key = e.getOperateKey();
        // 生产工单查看组件分录表中已选下游领料单
        if ("viewmftprooder".equals(key))
        {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();
            // With no rows selected, every entry of the bill is used.
            if (entryGrid.getSelectRows().length == 0)
            {
                // 未选行时取全部分录
                DynamicObject manuBill = getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for (int i = 0; i < entryCol.size(); i++)
                {
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            }
            else
            {
                for (int i = 0; i < entryGrid.getSelectRows().length; i++)
                {
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                    idList.add(entry.getPkValue());
                }
            }
            
            // 查询组件清单中工单分录id(orderentryid)属于idList的主键集合
            List<Object> stockids = new ArrayList<>();
            // Component lists are matched by orderentryid; if none exist the user is told and
            // nothing opens.
            QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
            DynamicObject[] stock = BusinessDataServiceHelper.load("pom_mftstock", "id", qFilterStock.toArray());
            if (stock == null || stock.length <= 0)
            {
                this.getView().showTipNotification(ResManager.loadKDString("无生产组件清单。", "MftOrderEdit_38", "mmc-pom-formplugin", new Object[0]));
                return;
            }
            for (DynamicObject dynamicObject : stock)
            {
                stockids.add(dynamicObject.getPkValue());
            }
            
            // 查询生产领料单或组件退料单中分录来源单据主键(mainbillid)属于stockids的id集合
            if (stockids.size() > 0)
            {
                QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
                // The query reads im_mdc_mftproorder but sorts rows by billtype.billformid, so
                // pick orders and component return orders are told apart by their bill type.
                DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
                
                // 将生产领料单的id、组件退料单的id存到两个集合中
                HashSet<Long> prolinkids = new HashSet<Long>();
                HashSet<Long> returnlinkids = new HashSet<Long>();
                for (DynamicObject dym : query)
                {
                    String billformid = dym.getString("billtype.billformid");
                    if ("im_mdc_mftproorder".equals(billformid))
                    {
                        prolinkids.add(dym.getLong("id"));
                    }
                    else if ("im_mdc_mftreturnorder".equals(billformid))
                    {
                        returnlinkids.add(dym.getLong("id"));
                    }
                }
                
                Map<String, HashSet<Long>> findTargetBills = new HashMap<String, HashSet<Long>>();
                // Both keys are always put once either set has ids, even if one set is empty; the
                // message appears only when both are empty.
                if (!prolinkids.isEmpty() || !returnlinkids.isEmpty())
                {
                    findTargetBills.put("im_mdc_mftproorder", prolinkids);
                    findTargetBills.put("im_mdc_mftreturnorder", returnlinkids);
                }
                else
                {
                    this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderEdit_37", "mmc-pom-formplugin", new Object[0]));
                    return;
                }
                
                // 开启单据查看
                Map<String, Object> para = new HashMap<>();
                // pom_proorder opens in a new main tab and receives the form-to-id map under
                // paramList.
                para.put("formId", "pom_proorder");
                FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
                fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsParameter.setCustomParam("paramList", findTargetBills);
                this.getView().showForm(fsParameter);
            }
        }
        
        // 查看拆单编辑界面
        if ("viewsplitorder".equals(key))
        {
            // 所选分录id
            List<Object> entryIdList = new ArrayList<>(10);
            // 当前生产工单对应的组织
            List<Long> entryOrgValues = new ArrayList<>(10);
            DynamicObject mftOrderBill = getModel().getDataEntity();
            // Only the bill's own org id is passed to the split view.
            entryOrgValues.add(mftOrderBill.getDynamicObject("org").getLong("id"));
            
            TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
            int[] selectRows = orderEntry.getSelectRows();
            DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            // Entry ids are read by selected row index straight from the entity collection; with
            // no selection the list stays empty.
            for(int row : selectRows){
                entryIdList.add(mftOrderEntrys.get(row).getPkValue());
            }
            
            OrderSpliteService.viewSplitOrder(entryIdList,entryOrgValues,this.getView());
        }
        
        if ("cps_count".equals(key))
        {
            // Only audited (status C) and enabled kit schemes are listed; the close callback
            // carries the key cps_count so closedCallBack can recognise this list.
            List<QFilter> filters = new ArrayList<>();
            // 状态为已审核
            filters.add(new QFilter("status", "=", "C"));
            // 启用状态为启用
            filters.add(new QFilter("enable", "=", "1"));
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mrp_cps_planpro", false);
            showParameter.getListFilterParameter().setQFilters(filters);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        
        // 生成子工单成功后打开展开界面
        OperationResult operationResult = e.getOperationResult();
        // This check runs for every operation key, but only genchildorder acts on a successful
        // result.
        if (operationResult != null && operationResult.isSuccess())
        {
            if ("genchildorder".equals(key))
            {
                FormOperate operate = (FormOperate)e.getSource();
                // 子订单生成事件
                String passids = operate.getOption().getVariableValue("passId");
                Set<Long> entryIds = new HashSet<>(JsonUtils.jsonToList(passids));
                if (entryIds.size() > 0)
                {
                    // The expansion view works on one "entryid", so each passed entry gets its own
                    // view; nothing opens if the set is empty.
                    for (Long entryId : entryIds)
                    {
                        // The show parameter is built per entry, so each view gets its own
                        // customParams map.
                        FormShowParameter showParameter = OrderGenChildOrderUtils.createShowParameter(null, this, key, "pom_childexpend");
                        // 自定义参数
                        Map<String, Object> customParams = showParameter.getCustomParams();
                        customParams.put("entryid", entryId);
                        this.getView().showForm(showParameter);
                    }
                }
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        String actionKey = e.getActionId();
        // Only a non-null return from the cps_count list goes further; other close callbacks and a
        // cancelled list are ignored.
        if (e.getReturnData() == null || !"cps_count".equals(actionKey)){
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        // Only the first selected scheme row is used.
        Object pk = rows.get(0).getPrimaryKeyValue();
        DynamicObject orderObj = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        // Every entry comes from the one open bill, so both maps end up keyed by that bill id
        // alone, with the set holding the chosen entry ids.
        Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16);
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        Map<Long, String> billNoMap = new HashMap<>(16);
        // 没选单据体就携带全部单据体，选择就携带选择的单据体
        if (entryGrid.getSelectRows().length == 0)
        {
            for (int i = 0; i < entryEntity.size(); i++)
            {
                DynamicObject orderEntry = entryEntity.get(i);
                Object entryPk = orderEntry.getPkValue();
                
                Long orderId = (Long)orderObj.getPkValue();
                Set<Long> set = selectOrderIdMap.get(orderId);
                if (set == null)
                {
                    set = new HashSet<>(16);
                }
                set.add((Long)entryPk);
                selectOrderIdMap.put(orderId, set);
                billNoMap.put(orderId, orderObj.getString("billno"));
            }
        }
        else
        {
            for (int i = 0; i < entryGrid.getSelectRows().length; i++)
            {
                DynamicObject orderEntry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                
                Object entryPk = orderEntry.getPkValue();
                
                Long orderId = (Long)orderObj.getPkValue();
                Set<Long> set = selectOrderIdMap.get(orderId);
                if (set == null)
                {
                    set = new HashSet<>(16);
                }
                set.add((Long)entryPk);
                selectOrderIdMap.put(orderId, set);
                billNoMap.put(orderId, orderObj.getString("billno"));
            }
            
        }
        Long dataSourceId = 0L;
        // dataSourceId stays 0 unless a supply entry of the scheme has entrysupplyres number
        // pom_mftorder; if several match, the last row read wins.
        DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro", "number,scentryentity.entryisscmrpoperat,scentryentity.resourceregisters,scentryentity.entrysupplyres,scentryentity.entrysupplyres.number", new QFilter[] {new QFilter("id", "=", pk)});
        for (DynamicObject queryEntry : query)
        {
            if ("pom_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number")))
            {
                dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
            }
        }
        // A zero id means the scheme has no work-order data source; the error names the scheme
        // number from the first query row.
        if ("0".equals(dataSourceId.toString()))
        {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("指定的齐套分析方案（%1$s）中，供应参数数据源配置未包含生产工单。", "MftOrderEdit_42", "mmc-pom-formplugin", new Object[0]), query.get(0).getString("number")));
            return;
        }
        
        Set<Long> billEntryIdSet = new HashSet<>();
        // 获取dataset
        try (DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null))
        {
            Iterator<Row> iterator = dataSetByModel.iterator();
            while (iterator.hasNext())
            {
                Row row = iterator.next();
                billEntryIdSet.add(row.getLong("entryentity.billentryid"));
            }
        }
        Set<String> unpassOrderNo = new HashSet<>(16);
        // unpassOrderNo is filled by the call, and the returned list holds only pairs from orders
        // that passed.
        List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap, unpassOrderNo);
        // With no failing order the calculation starts at once, using the selected scheme id pk.
        if (unpassOrderNo.isEmpty())
        {
            Long resId = (Long)DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[] {pk, "pom_mftorder", idEntryidValues});
            if (resId != null)
            {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("mrp_cps_calc_log");
                showParameter.setPkId(resId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
        else if (billNoMap.size() > unpassOrderNo.size())
        {
            // 部分通过 idEntryidValues
            JSONArray josnArray = new JSONArray();
            for (Long[] orderInfo : idEntryidValues)
            {
                JSONObject josnStr = new JSONObject();
                josnStr.put("orderid", orderInfo[0]);
                josnStr.put("orderentryid", orderInfo[1]);
                josnArray.add(josnStr);
            }
            this.getView().getPageCache().put("idEntryidValues", josnArray.toString());
            this.getView().getPageCache().put("planproid", pk.toString());
            ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("选中%1$s条单据，不符合齐套分析方案条件的有%2$s条（单据编号：%3$s），是否继续计算？", "MftOrderEdit_43", "mmc-pom-formplugin", new Object[0]), billNoMap.size(), unpassOrderNo.size(), unpassOrderNo.toString()),
                MessageBoxOptions.YesNo, callback);
            
        }
        else if (billNoMap.size() == unpassOrderNo.size())
        {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的工单数据，均不符合齐套分析方案数据源条件。", "MftOrderEdit_44", "mmc-pom-formplugin", new Object[0]));
        }
    }
    
    /**
     * 根据给出的条件将订单id订单单据体id存入list中
     * 
     * @param billEntryIdSet 方案中的orderEntryId集合
     * @param selectOrderIdMap 订单中的orderId和entryIdSet的集合
     * @param billNoMap 订单id与单据编号的对应关系
     * @param unpassOrderNo 收集不符合方案条件的单据编号
     * @return 符合条件的订单id与分录id
     */
    private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap, Map<Long, String> billNoMap, Set<String> unpassOrderNo)
    {
        Set<Long> unpassOrderId = new HashSet<>(16);
        // An order fails as a whole when any one of its entry ids is missing from billEntryIdSet;
        // its bill number goes into the caller's unpassOrderNo set.
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet())
        {
            Long orderId = m.getKey();
            Set<Long> orderEntryIdSet = m.getValue();
            for (Long orderEntryId : orderEntryIdSet)
            {
                if (!billEntryIdSet.contains(orderEntryId))
                {
                    unpassOrderId.add(orderId);
                    unpassOrderNo.add(billNoMap.get(orderId));
                }
            }
        }
        List<Long[]> idEntryidValues = new ArrayList<>(16);
        // The second pass emits [orderId, entryId] for every entry of a passing order; for example
        // order 7 with entries 1 and 2, both present in the data source, gives [7,1] and [7,2],
        // while a missing entry 2 would give nothing for order 7.
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet())
        {
            Long orderId = m.getKey();
            if (!unpassOrderId.contains(orderId))
            {
                for (Long orderEntryId : m.getValue())
                {
                    Long[] orderLong = new Long[2];
                    orderLong[0] = orderId;
                    orderLong[1] = orderEntryId;
                    idEntryidValues.add(orderLong);
                }
            }
            
            
        }
        
        
        return idEntryidValues;
    }
    
}
