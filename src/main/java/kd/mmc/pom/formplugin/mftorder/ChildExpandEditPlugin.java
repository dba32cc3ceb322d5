/*
 * Drives a form that lists the component rows below one order entry and turns chosen rows into new
 * pom_mftorder or om_mftorder orders. On bind it copies the owning order's header into the form,
 * then fills the childexpand grid in two passes. The first pass adds the matching pom_mftstock
 * rows; the second adds the rows a BOM expansion service returns, each row getting default bill,
 * business and transaction types. Editing gentype, billtype or biztype on a row re-derives the
 * fields after it, and the three F7 pickers are limited to matching candidates. The genchildorder
 * operation pushes one template order per target entity, clones it per chosen row, recurses
 * through expanded rows by bomentryid/pbomentryid for deeper levels, then numbers, saves and
 * back-fills source bill numbers in one transaction.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.business.mftorder.validate.OrderAutoSetDefaultValueService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 子项展开<br>
 */
public class ChildExpandEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(ChildExpandEditPlugin.class);
    /**
     * Field keys of the childexpand grid in column order; both addRow calls in childExpand pass
     * exactly these 27 values by position, so adding or moving a column means changing this array
     * and both rows together.
     */
    private static  String[] strName = new String[] {"isselected", "level", "productorg", "materialmftinfo",
            "material", "cconfiguredcode", "cbom", "gentype", "billtype", "biztype", "ctransactiontype", "cbaseunit",
            "cbaseqty", "reqqty", "qtytype", "useratio", "qtynumerator", "qtydenominator", "wastagerateformula",
            "fixscrap", "scraprate", "isjumplevel", "parentmaterial", "sourcetype", "bomentryid", "pbomentryid",
            "pentryid" };
    /**
     * Entry fields whose pickers are routed to beforeF7Select; registerListener attaches this
     * plugin to each of them.
     */
    private static String[] baseDataF7SelectFiled = new String[] {"billtype", "biztype", "ctransactiontype"};
    /**
     * Prefix of every level string: a stock row becomes this plus its running index, e.g. "1.3",
     * and expanded rows append their trimmed bomlevel after that number.
     */
    private static String preLevel = "1.";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Generation and re-expansion themselves run from the operation keys genchildorder and
        // reexpand handled in beforeDoOperation.
        this.addClickListeners(new String[]{"btngen", "btoreexpand"});
        for (String filed : baseDataF7SelectFiled) {
            // The control is cast straight to BasedataEdit, so every key listed in
            // baseDataF7SelectFiled must be a base-data field on this form.
            BasedataEdit basedataEdit = this.getView().getControl(filed);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Only the first change of the set is handled; its row index addresses the childexpand row
        // whose gentype, billtype or biztype was edited.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String propertyName = e.getProperty().getName();
        // The handlers write dependent fields between beginInit and endInit and refresh each field
        // with updateView themselves; no case returns early, so endInit is reached on every path.
        model.beginInit();
        switch (propertyName) {
            case "gentype":
                genTypeDataChanged(model, rowIndex, newValue);
                break;
            case "billtype":
                billTypeDataChanged(model, rowIndex, newValue);
                break;
            case "biztype":
                bizTypeDataChanged(model, rowIndex, newValue);
                break;

            default:
                break;
        }

        model.endInit();
    }

    /**
     * 业务类型数据变化
     * 
     * @param model
     * @param rowIndex
     * @param newValue
     */
    private void bizTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        // Shared cascade rule: gentype B maps to order type "P", C to "O", anything else to "A",
        // and the transaction type is looked up from the chosen business type, that letter and the
        // header org id. A cleared business type clears the transaction type on the same row.
        if (newValue instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject bizType = (DynamicObject) newValue;
            String genType = (String) model.getValue("gentype");
            model.setValue("ctransactiontype",
                OrderGenChildOrderUtils.getDefaultTranscationType(bizType.getPkValue(),
                    StringUtils.equals("B", genType) ? "P" : StringUtils.equals("C", genType) ? "O" : "A",
                    org.getLong("id")),
                rowIndex);
        } else {
            model.setValue("ctransactiontype", null, rowIndex);
        }
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    /**
     * 单据类型数据变化
     * 
     * @param model
     * @param rowIndex
     * @param newValue
     */
    private void billTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        // A new bill type reloads the default business type for it and, from that, the default
        // transaction type; when gentype is neither B nor C a new bill type changes nothing else,
        // while clearing the bill type wipes both dependents.
        if (newValue instanceof DynamicObject) {
            DynamicObject billType = (DynamicObject) newValue;
            Long orderDfBillTypeid = billType.getLong("id");
            DynamicObject org = (DynamicObject) model.getValue("org");
            String genType = (String) model.getValue("gentype");
            if (StringUtils.equals("B", genType)) {
                setBizTypeRefValue(model, rowIndex, orderDfBillTypeid, org, "pom_mftorder", "P");
            } else if (StringUtils.equals("C", genType)) {
                setBizTypeRefValue(model, rowIndex, orderDfBillTypeid, org, "om_mftorder", "O");
            }
        } else {
            model.setValue("biztype", null, rowIndex);
            model.setValue("ctransactiontype", null, rowIndex);
            this.getView().updateView("biztype", rowIndex);
            this.getView().updateView("ctransactiontype", rowIndex);
        }
    }

    private void setBizTypeRefValue(AbstractFormDataModel model, int rowIndex, Long orderDfBillTypeid,
        DynamicObject org, String keyEntityid, String orderType) {
        // When the bill type has no default business type, biztype is cleared and id 0 is passed
        // on, so the transaction type lookup still runs and its result is written either way.
        DynamicObject orderDefultBizType =
            OrderGenChildOrderUtils.getDefalutBizType(keyEntityid, orderDfBillTypeid, "bd_billtypeparameter");
        model.setValue("biztype", orderDefultBizType, rowIndex);
        Object bizTypeid = orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue();
        model.setValue("ctransactiontype",
            OrderGenChildOrderUtils.getDefaultTranscationType(bizTypeid, orderType, org.getLong("id")), rowIndex);
        this.getView().updateView("biztype", rowIndex);
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    /**
     * 基础数据类型作为通用的生成方式
     * 
     * @param model
     * @param rowIndex
     * @param newValue
     */
    private void genTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        // Anything that is not a String, such as a cleared value, counts as A, which clears
        // billtype, biztype and ctransactiontype on the row.
        String genType = "A";
        if (newValue instanceof String) {
            genType = newValue.toString();
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (StringUtils.equals("B", genType)) {
            setGenTypeRefValue(model, rowIndex, org, "pom_mftorder");
        } else if (StringUtils.equals("C", genType)) {
            setGenTypeRefValue(model, rowIndex, org, "om_mftorder");
        } else {
            model.setValue("billtype", null, rowIndex);
            model.setValue("biztype", null, rowIndex);
            model.setValue("ctransactiontype", null, rowIndex);
            this.getView().updateView("billtype", rowIndex);
            this.getView().updateView("biztype", rowIndex);
            this.getView().updateView("ctransactiontype", rowIndex);
        }
    }

    private void setGenTypeRefValue(AbstractFormDataModel model, int rowIndex, DynamicObject org, String keyEntityid) {
        // Fills the whole chain from one entity key: the cached bill type of that entity, its
        // default business type, then the transaction type; a missing bill type or business type
        // is passed on as id 0. The order type letter is derived again from the entity key, so
        // pom_mftorder gives "P" and om_mftorder gives "O".
        DynamicObject billType = BillTypeQueryHelper.getBillTypesCache(keyEntityid);
        model.setValue("billtype", billType, rowIndex);
        Long orderDfBillTypeid = billType == null ? 0L : billType.getLong("id");
        DynamicObject orderDefultBizType =
            OrderGenChildOrderUtils.getDefalutBizType(keyEntityid, orderDfBillTypeid, "bd_billtypeparameter");
        model.setValue("biztype", orderDefultBizType, rowIndex);
        Object bizTypeid = orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue();
        model.setValue("ctransactiontype",
            OrderGenChildOrderUtils.getDefaultTranscationType(bizTypeid,
                StringUtils.equals(keyEntityid, "pom_mftorder") ? "P"
                    : StringUtils.equals(keyEntityid, "om_mftorder") ? "O" : "A",
                org.getLong("id")),
            rowIndex);
        this.getView().updateView("billtype", rowIndex);
        this.getView().updateView("biztype", rowIndex);
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the key of the field whose picker is opening; each helper either cancels
        // the picker with a tip or adds an id-in filter to the list that will be shown.
        Control con = (Control) e.getSource();
        String source = con.getKey();
        switch (source) {
            case "billtype":
                beforeSelectBillType(e);
                break;
            case "biztype":
                beforeSelectBizType(e);
                break;
            case "ctransactiontype":
                beforeSelectTransacationType(e);
                break;

            default:
                break;
        }
    }

    private void beforeSelectTransacationType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        // The transaction type candidates depend on both the row's business type and the header
        // org, so the picker is cancelled with a tip when either is missing.
        if (bizType == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择业务类型信息。", "ChildExpandEditPlugin_7",
                    "mmc-pom-formplugin", new Object[] {}));
            e.setCancel(true);
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("生产组织为空，请检查生产工单数据。", "ChildExpandEditPlugin_8",
                    "mmc-pom-formplugin", new Object[] {}));
            e.setCancel(true);
            return;
        }
        List<DynamicObject> transacationTypes = null;
        String genType = (String) model.getValue("gentype");
        if (StringUtils.equals("B", genType)) {
            transacationTypes =
                OrderGenChildOrderUtils.getTranscationTypes(bizType.getPkValue(), "P", org.getLong("id"));
        } else if (StringUtils.equals("C", genType)) {
            transacationTypes =
                OrderGenChildOrderUtils.getTranscationTypes(bizType.getPkValue(), "O", org.getLong("id"));
        }
        // Starting from {0} keeps the filter from being built over an empty set; when gentype is
        // neither B nor C, or no transaction types come back, the list is restricted to id 0.
        Set<Object> transcationIds = new HashSet<>(1);
        transcationIds.add(0L);
        if (transacationTypes != null && !transacationTypes.isEmpty()) {
            transcationIds = transacationTypes.stream().map(k -> k.getPkValue()).collect(Collectors.toSet());
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", QCP.in, transcationIds);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void beforeSelectBizType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        if (billType == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择单据类型信息。", "ChildExpandEditPlugin_6",
                    "mmc-pom-formplugin", new Object[] {}));
            e.setCancel(true);
            return;
        }
        String genType = (String) model.getValue("gentype");
        long billTypeid = billType.getLong("id");
        // Starts as [0] so that a gentype other than B or C yields a filter on id 0; for B or C
        // the helper's list replaces it exactly as returned.
        List<Long> bizTypes = new ArrayList<>(1);
        bizTypes.add(0L);
        if (StringUtils.equals("B", genType)) {
            bizTypes = BizTypeHelper.getAllBizTypes("pom_mftorder", billTypeid, "bd_billtypeparameter");
        } else if (StringUtils.equals("C", genType)) {
            bizTypes = BizTypeHelper.getAllBizTypes("om_mftorder", billTypeid, "bd_billtypeparameter");
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", QCP.in, bizTypes);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void beforeSelectBillType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String genType = (String) model.getValue("gentype");
        // Same pattern as the other pickers: {0} stays when gentype is neither B nor C or when the
        // entity has no cached bill types, otherwise the cached bill type keys become the allowed
        // ids.
        Set<Object> billTypeIds = new HashSet<>(1);
        billTypeIds.add(0L);
        List<DynamicObject> billTypesCacheList = null;
        if (StringUtils.equals("B", genType)) {
            billTypesCacheList = BillTypeQueryHelper.getBillTypesCacheList("pom_mftorder");
        } else if (StringUtils.equals("C", genType)) {
            billTypesCacheList = BillTypeQueryHelper.getBillTypesCacheList("om_mftorder");
        }
        if (billTypesCacheList != null && !billTypesCacheList.isEmpty()) {
            billTypeIds = billTypesCacheList.stream().map(k -> k.getPkValue()).collect(Collectors.toSet());
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // 单据类型
        QFilter qfilter = new QFilter("id", QCP.in, billTypeIds);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // entryid is the order entry key supplied in the show parameters; when it is absent or 0
        // the form binds with an empty header and grid and nothing is queried.
        long entryId =
            formShowParameter.getCustomParam("entryid") == null ? 0L : (long) formShowParameter.getCustomParam("entryid");
        // 设置基础信息（生产工单）
        if (0L != entryId) {
            // setBaseInfo must run first, because childExpand reads org, orderid, orderentry, bom,
            // transactiontype and expendbomtime from the model values it fills.
            setBaseInfo(model, entryId);
            childExpand();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The operation key decides the work: reexpand rebuilds the grid, genchildorder builds and
        // saves orders from the checked rows.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if (StringUtils.equals("reexpand", key)) {
            // childExpand deletes and recreates every grid row, so checks and edits made on the
            // current rows are discarded.
            childExpand();
        }
        if (StringUtils.equals("genchildorder", key)) {
            // selects is only used to detect that at least one row is checked; the seq values
            // collected here are not read afterwards.
            List<Integer> selects = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = model.getEntryEntity("childexpand");
            for (DynamicObject entry : entryEntity) {
                boolean isselected = entry.getBoolean("isselected");
                if (isselected) {
                    selects.add(entry.getInt("seq"));
                }
            }
            // 校验所选中是否有勾选的子项
            if (selects.size() <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要生成的子项。", "ChildExpandEditPlugin_0", "mmc-pom-formplugin", new Object[] {}));
                e.setCancel(true);
                return;
            }

            // 构建生产 子项/采购/委外的工单参数
            List<DynamicObject> orderTypeChilds = new ArrayList<>(selects.size());
            Map<Long, DynamicObject> idDynaobjectMaping = new HashMap<>(selects.size());
            StringBuilder error = new StringBuilder(200);
            // checkSelected fills three outputs in one pass: the top-level rows to generate, the
            // row-id map used while recursing, and error text for checked rows whose production
            // info is not marked ismainproduct. Any error cancels the operation before anything is
            // pushed, deleted or saved.
            checkSelected(orderTypeChilds, error,idDynaobjectMaping);
            if (error.length() > 0) {
                this.getView().showTipNotification(error.append(ResManager.loadKDString("生成失败",
                    "ChildExpandEditPlugin_2", "mmc-pom-formplugin", new Object[] {})).toString());
                e.setCancel(true);
                return;
            }

            // 基础数据
            DynamicObject orderentry = (DynamicObject) model.getValue("orderentry");
            // 生产任务单的单据编号
            Object billno = model.getValue("billno");
            // 生产任务单的主键
            Long orderid =
                Long.parseLong(model.getValue("orderid") == null ? "0" : model.getValue("orderid").toString());
            // Candidates for deeper levels are expanded rows (sourcetype B) that are checked or
            // jump-level; unchecked non-jump rows are left out, so nothing below them is
            // generated. When no checked top-level row has gentype B or C, nothing is pushed,
            // deleted or saved at all, even if expanded rows are checked, because recursion only
            // starts from first-level orders.
            Set<DynamicObject> bomExpandResults =
                entryEntity.stream().filter(k -> StringUtils.equals(k.getString("sourcetype"), "B")
                    && (k.getBoolean("isselected") || k.getBoolean("isjumplevel"))).collect(Collectors.toSet());
            // 全新的一批单据
            if (orderTypeChilds.size() > 0) {
                // 下推目标单据模板后删除已有子工单
                DynamicObject targetOrder = pushTargetChildOrder("pom_mftorder", "1707521231433068544");
                // Each push yields one unsaved template per target entity from the current order
                // entry, each with its own conversion rule; every child order at every level is a
                // clone of one of these two, so each push runs once per operation rather than once
                // per row.
                DynamicObject targetOmOrder = pushTargetChildOrder("om_mftorder", "1708126760324852736");
                // 删除已有子工单与保存新子工单在同一事务中，生成或保存失败时一并回滚
                try (TXHandle handle = TX.required("genchildorder")) {
                    try {
                        // The existing child orders of both entity types for this order entry are
                        // handled here, before any new order is built.
                        OrderGenChildOrderUtils.deleteChildOrder("pom_mftorder", orderid, billno, orderentry.getPkValue(), orderentry.getString("entryseq"));
                        OrderGenChildOrderUtils.deleteChildOrder("om_mftorder", orderid, billno, orderentry.getPkValue(), orderentry.getString("entryseq"));
                        List<DynamicObject> saveOrders = new ArrayList<>(10);
                        // Generation starts only when the pom_mftorder template exists; the
                        // om_mftorder template is cloned solely for gentype C rows.
                        if (targetOrder != null) {
                            // First level: srcOrder is null, so these orders keep whatever source
                            // data the push gave them and get no planendtime from a parent; the
                            // returned map is keyed by grid row id, which loopGenChildOrder uses
                            // to find each order's row.
                            Map<Long,DynamicObject> firstLevelOrders = genChildOrder(orderTypeChilds, targetOrder, targetOmOrder, null);
                            // 缓存子单据下推数据
                            if (null != firstLevelOrders && !firstLevelOrders.isEmpty()) {
                                saveOrders.addAll(firstLevelOrders.values());
                                // 循环中生成下级生产工单
                                loopGenChildOrder(idDynaobjectMaping,firstLevelOrders,bomExpandResults,targetOrder,targetOmOrder,saveOrders);
                            }
                        }
                        // Every generated order, of either entity type, is numbered by its
                        // entity's code rule before saving; the fallback number depends on the
                        // primary key genChildOrder assigned earlier.
                        if (saveOrders.size() > 0) {
                            List<DynamicObject> saveOrderResults = new ArrayList<>(saveOrders.size());
                            List<DynamicObject> saveOmOrderResults = new ArrayList<>(saveOrders.size());
                            for (DynamicObject saveOrder : saveOrders) {
                                String name = saveOrder.getDataEntityType().getName();
                                if (StringUtils.equals(name, "pom_mftorder")) {
                                    saveOrderResults.add(saveOrder);
                                }
                                if (StringUtils.equals(name, "om_mftorder")) {
                                    saveOmOrderResults.add(saveOrder);
                                }
                                // The org passed to the code rule is the one genChildOrder copied
                                // onto the order from the row's productorg.
                                String number = CodeRuleServiceHelper.readNumber(saveOrder.getDataEntityType().getName(),
                                    saveOrder, saveOrder.getDynamicObject("org").getString("id"));
                                // 取不到编码规则时使用id
                                if (StringUtils.isEmpty(number)) {
                                    saveOrder.set("billno", "Child_" + saveOrder.getPkValue());
                                } else {
                                    saveOrder.set("billno", number);
                                }
                            }

                            // Each entity type is saved in its own save call, pom_mftorder first;
                            // a failed save throws, and the catch below marks the enclosing
                            // transaction for rollback.
                            if (saveOrderResults.size() > 0) {
                                saveTragetOrders(saveOrderResults, "pom_mftorder");
                            }

                            if (saveOmOrderResults.size() > 0) {
                                saveTragetOrders(saveOmOrderResults, "om_mftorder");
                            }
                            // Runs after both saves because it reads the parents' bill numbers
                            // back from the database by entry id, and it updates both lists a
                            // second time.
                            updateSrcOrderBillno(saveOrders,saveOrderResults,saveOmOrderResults);
                        }
                    } catch (Throwable ex) {
                        // Any exception, including the KDBizException from a failed save or push,
                        // marks the transaction for rollback and is rethrown so the operation
                        // fails as a whole.
                        handle.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * 更新源单号
     * @param saveOrders
     * @param saveOrderResults
     * @param saveOmOrderResults
     */
    private void updateSrcOrderBillno(List<DynamicObject> saveOrders, List<DynamicObject> saveOrderResults, List<DynamicObject> saveOmOrderResults) {
        // Back-fills sourcebillnumber on every generated entry: it gathers each entry's
        // srcorderentryid split by sourcebilltype, queries the bill number of the order that owns
        // that entry in each entity, writes it onto the entries, then updates both lists.
        if (null == saveOrders ||saveOrders.isEmpty()) {
            return;
        }
        Set<Object> orderEntryids = new HashSet<>(saveOrders.size());
        Set<Object> omorderEntryids = new HashSet<>(saveOrders.size());
        for (DynamicObject saveOrder : saveOrders) {
            DynamicObjectCollection orderEntrys = saveOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                long srcorderentryid = orderEntry.getLong("srcorderentryid");
                String sourcebilltype = orderEntry.getString("sourcebilltype");
                // An empty sourcebilltype is read as pom_mftorder, so such entries are resolved
                // against pom_mftorder orders.
                if (StringUtils.isEmpty(sourcebilltype)) {
                    sourcebilltype = "pom_mftorder";
                }
                if (StringUtils.equals("pom_mftorder", sourcebilltype)) {
                    orderEntryids.add(srcorderentryid);
                }
                if (StringUtils.equals("om_mftorder", sourcebilltype)) {
                    omorderEntryids.add(srcorderentryid);
                }
            }
        }
        // One map serves both queries; an entry id not found in either query leaves that entry
        // with a null sourcebillnumber.
        Map<Long,String> entryidBillbnoMaps = new HashMap<>(saveOrders.size());
        if (orderEntryids.size() > 0) {
            QFilter qFilter = new QFilter("treeentryentity.id", QCP.in, orderEntryids);
            try (final DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName()+"queryorder", "pom_mftorder",
                "id,billno,treeentryentity.id entryid", qFilter.toArray(), null )) {
                for (Row row : rows) {
                    entryidBillbnoMaps.put(row.getLong("entryid"), row.getString("billno"));
                }
            }
        }
        if (omorderEntryids.size() > 0) {
            QFilter qFilter = new QFilter("treeentryentity.id", QCP.in, omorderEntryids);
            try (final DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName()+"queryorder", "om_mftorder",
                "id,billno,treeentryentity.id entryid", qFilter.toArray(), null )) {
                for (Row row : rows) {
                    entryidBillbnoMaps.put(row.getLong("entryid"), row.getString("billno"));
                }
            }
        }
        for (DynamicObject saveOrder : saveOrders) {
            DynamicObjectCollection orderEntrys = saveOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                long srcorderentryid = orderEntry.getLong("srcorderentryid");
                orderEntry.set("sourcebillnumber",entryidBillbnoMaps.get(srcorderentryid));
            }
        }
        // The two lists hold the same instances as saveOrders, so the sourcebillnumber values set
        // above are part of what is updated.
        if (saveOrderResults.size() > 0) {
            SaveServiceHelper.update(saveOrderResults.toArray(new DynamicObject[saveOrderResults.size()]));
        }
        if (saveOmOrderResults.size() > 0) {
            SaveServiceHelper.update(saveOmOrderResults.toArray(new DynamicObject[saveOmOrderResults.size()]));
        }
    }

    /**
     * 树形结构，需要循环来生成生产工单数据<br>
     *
     * @param idDynaobjectMaping
     * @param parentLevelOrders
     * @param bomExpandResults
     * @param targetOrder
     * @param targetOmOrder
     * @param saveOrders
     */
    private void loopGenChildOrder(Map<Long,DynamicObject> idDynaobjectMaping ,
                                   Map<Long,DynamicObject> parentLevelOrders,
                                   Set<DynamicObject> bomExpandResults,
                                   DynamicObject targetOrder,
                                   DynamicObject targetOmOrder,
                                   List<DynamicObject> saveOrders){
        // Depth-first walk: for every order of the previous level it finds that row's children
        // among the remaining candidates, builds their orders with the parent order as srcOrder,
        // adds them to saveOrders and recurses on them. It stops when the candidate set is empty
        // or a level yields no orders.
        if (null == idDynaobjectMaping || idDynaobjectMaping.size() <= 0) {
            return;
        }
        if (null == parentLevelOrders || parentLevelOrders.size() <= 0) {
            return;
        }
        if (null == bomExpandResults || bomExpandResults.size() <= 0) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> longDynamicObjectEntry : parentLevelOrders.entrySet()) {
            long entryid = longDynamicObjectEntry.getKey();
            DynamicObject rootOrder = longDynamicObjectEntry.getValue();
            // The parent's grid row is fetched by the same key genChildOrder used for the map; its
            // bomentryid is the value child rows carry in pbomentryid.
            DynamicObject entryObject = idDynaobjectMaping.get(entryid);
            List<DynamicObject> childEntrys = findChildEntry(bomExpandResults, entryObject);
            Map<Long, DynamicObject> loopChild = genChildOrder(childEntrys, targetOrder, targetOmOrder, rootOrder);
            if (loopChild != null && !loopChild.isEmpty()) {
                saveOrders.addAll(loopChild.values());
                // Because findChildEntry removes matched rows from bomExpandResults, each
                // candidate row is consumed once and can produce at most one order, however many
                // branches reach it.
                loopGenChildOrder(idDynaobjectMaping ,loopChild,bomExpandResults,targetOrder,targetOmOrder,saveOrders);
            }
        }
    }

    /**
     * 查找下一级的子项展开行<br>
     *
     * @param bomExpandResults
     * @param entryObject
     * @return
     */
    private List<DynamicObject> findChildEntry(Set<DynamicObject> bomExpandResults, DynamicObject entryObject){
        // Children are rows whose pbomentryid equals the parent's bomentryid. Jump-level children
        // get no order of their own: findSelfMade lifts their non-jump descendants into the same
        // list. Example: parent P, jump row J under P and checked row C under J returns [C], so
        // C's order hangs directly under P's order.
        List<DynamicObject> childEntrys = new ArrayList<>(bomExpandResults.size());
        List<DynamicObject> jumpEntrys = new ArrayList<>(bomExpandResults.size());
        long bomentryid = entryObject.getLong("bomentryid");
        for (DynamicObject bomExpandResult : bomExpandResults) {
            long pbomentryid = bomExpandResult.getLong("pbomentryid");
            if (bomentryid == pbomentryid) {
                boolean isjumplevel = bomExpandResult.getBoolean("isjumplevel");
                if (isjumplevel) {
                    jumpEntrys.add(bomExpandResult);
                } else {
                    childEntrys.add(bomExpandResult);
                }
            }
        }
        if (jumpEntrys.size() > 0) {
            // The jump rows are removed before findSelfMade runs so they cannot be matched again
            // while the search goes below them.
            bomExpandResults.removeAll(jumpEntrys);
            findSelfMade(jumpEntrys, bomExpandResults, childEntrys);
        }
        if (childEntrys.size() > 0) {
            bomExpandResults.removeAll(childEntrys);
        }
        return childEntrys;
    }

    /**
     * 对于跳层件一直使其内部决议<br>
     *
     * @param jumpEntrys
     * @param bomExpandResults
     * @param childEntrys
     */
    private void findSelfMade(List<DynamicObject> jumpEntrys, Set<DynamicObject> bomExpandResults, List<DynamicObject> childEntrys) {
        // Recursive step for jump-level rows: direct non-jump children of each jump row are added
        // to childEntrys, deeper jump rows are removed and searched next, so a chain of jump rows
        // of any length is flattened. The non-jump rows found here are removed by findChildEntry
        // afterwards together with the rest of childEntrys.
        if(null == jumpEntrys || jumpEntrys.isEmpty()) {
            return;
        }
        List<DynamicObject> thisjumpEntrys = new ArrayList<>(10);
        for (DynamicObject jumpEntry : jumpEntrys) {
            long bomentryid = jumpEntry.getLong("bomentryid");
            for (DynamicObject bomExpandResult : bomExpandResults) {
                long pbomentryid = bomExpandResult.getLong("pbomentryid");
                if (bomentryid == pbomentryid) {
                    boolean isjumplevel = bomExpandResult.getBoolean("isjumplevel");
                    if (isjumplevel) {
                        thisjumpEntrys.add(bomExpandResult);
                    } else {
                        childEntrys.add(bomExpandResult);
                    }
                }
            }
        }
        if (thisjumpEntrys.size() > 0) {
            bomExpandResults.removeAll(thisjumpEntrys);
            findSelfMade(thisjumpEntrys, bomExpandResults, childEntrys);
        }
    }



    /**
     * 保存子工单<br>
     *
     * @param saveOrders
     * @param entityNumber
     */
    private void saveTragetOrders(List<DynamicObject> saveOrders, String entityNumber) {
        // Saves one entity type's orders in a single call with ignorewarn, ignoreinteraction,
        // strictvalidation and ignoreValidation set; a failed result becomes a KDBizException
        // carrying the error texts gathered by OrderMergeHelper.
        if (saveOrders.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("strictvalidation", String.valueOf(true));
            option.setVariableValue("ignoreValidation", "true");
            try (TXHandle handle = TX.required("order_save")) {
                OperationResult operationResult = SaveServiceHelper.saveOperate(entityNumber,
                    saveOrders.toArray(new DynamicObject[saveOrders.size()]), option);
                if (!operationResult.isSuccess()) {
                    // The caller's catch also sees the thrown exception and marks its own handle
                    // for rollback.
                    handle.markRollback();
                    String operationResultErrorInfos = OrderMergeHelper.getOperationResultErrorInfos(operationResult);
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("生成下级工单操作失败：%1$s", "ChildExpandEditPlugin_9", "mmc-pom-formplugin", new Object[] {}),
                        operationResultErrorInfos));
                }
            }
        }
    }

    /**
     * 通过所选方法类型分类，生成生产或者委外工单<br>
     *
     * @param orderTypeChilds
     * @param targetOrder
     * @param targetOmOrder
     * @param srcOrder
     * @return
     */
    private Map<Long, DynamicObject> genChildOrder(List<DynamicObject> orderTypeChilds, DynamicObject targetOrder,
        DynamicObject targetOmOrder, DynamicObject srcOrder) {
        // Builds, without saving, one order per row: gentype B clones the pom_mftorder template, C
        // the om_mftorder template, other rows are skipped. Header and every entry are filled from
        // the row and cached master data; when srcOrder is given, entries and link rows point at
        // that parent's first entry. Returns the new orders keyed by grid row id, or null for
        // empty input.
        if (orderTypeChilds == null || orderTypeChilds.size() < 1 ) {
            return null;
        }
        List<DynamicObject> saveOrders = new ArrayList<>(orderTypeChilds.size());
        Map<Long, DynamicObject> saveOrderMaps = new HashMap<>(orderTypeChilds.size());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject rootOrderEntry = (DynamicObject) model.getValue("orderentry");
        // One cloner copies the template for every row, so all orders of a level start from the
        // same pushed data and differ only in what is set below.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Date expendbomtime = (Date) model.getValue("expendbomtime");
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // loopCacheMap lives for this call only and memoises getInOrgID results by department id.
        Map<String, Object> loopCacheMap = new HashMap<>(16);
        // Ids are collected first so production info, materials and transaction types come from
        // three batch cache lookups instead of one per row.
        Set<Object> materialIDSet = new HashSet<>(16);
        Set<Object> mftIDSet = new HashSet<>(16);
        Set<Object> transcationTypeIDSet = new HashSet<>(16);

        for (DynamicObject orderTypeChild : orderTypeChilds) {
            DynamicObject transactiontype = orderTypeChild.getDynamicObject("ctransactiontype");
            DynamicObject materialmftinfo = orderTypeChild.getDynamicObject("materialmftinfo");
            DynamicObject material = orderTypeChild.getDynamicObject("material");
            if (transactiontype != null) {
                transcationTypeIDSet.add(transactiontype.getPkValue());
            }
            if (materialmftinfo != null) {
                mftIDSet.add(materialmftinfo.getPkValue());
            }
            if (material != null) {
                materialIDSet.add(material.getPkValue());
            }

        }
        Map<Object, DynamicObject> mftInfoCacheMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        Map<Object, DynamicObject> materialInfoCacheMap = MaterialQueryHelper.getDataCacheBySet(materialIDSet);
        Map<Object, DynamicObject> transcationTypeCacheMap = TransactionTypeQueryHelper.getDataCacheBySet(transcationTypeIDSet);

        for (DynamicObject orderTypeChild : orderTypeChilds) {
            // 用于构建关联关系
            long pkValue = orderTypeChild.getLong("id");

            // 用于下推的参数
            DynamicObject productorg = orderTypeChild.getDynamicObject("productorg");
            // deptId is the row's productorg key, 0 when empty; it is only used to choose an
            // inbound org when the production info has none.
            Long deptId = productorg == null ? 0L : Long.parseLong(productorg.getPkValue().toString());
            DynamicObject newOrder = null;
            String gentype = orderTypeChild.getString("gentype");
            if (StringUtils.equals(gentype, "B")) {
                newOrder = (DynamicObject) cloneUtils.clone(targetOrder);
            } else if (StringUtils.equals(gentype, "C")) {
                newOrder = (DynamicObject) cloneUtils.clone(targetOmOrder);
            } else {
                // Rows with gentype A or no gentype produce no order and are absent from the
                // returned map, so nothing below them is generated either.
                continue;
            }
            saveOrders.add(newOrder);
            saveOrderMaps.put(pkValue, newOrder);

            // 单据头赋值
            newOrder.set("org", productorg);
            newOrder.set("billtype", orderTypeChild.get("billtype"));
            DynamicObject transactiontype = orderTypeChild.getDynamicObject("ctransactiontype");
            // The row's transaction type is replaced by the fully loaded cached object, or null
            // when the row has none.
            transactiontype = transactiontype == null ? null : transcationTypeCacheMap.get(transactiontype.getPkValue());
            newOrder.set("transactiontype", transactiontype);

            DynamicObjectCollection orderEntrys = newOrder.getDynamicObjectCollection("treeentryentity");
            // Applies to every entry the template kept; pushTargetChildOrder leaves only entries
            // linked to the root order entry or with no source entry.
            for (DynamicObject orderEntry : orderEntrys) {
                orderEntry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
                DynamicObject materialmftinfo = orderTypeChild.getDynamicObject("materialmftinfo");
                // The row's production info is swapped for the cached object; that object, not the
                // row's reference, supplies department, unit, limits, warehouse and route below.
                materialmftinfo = mftInfoCacheMap.get(materialmftinfo.getPkValue());
                DynamicObject departmentorg = materialmftinfo.getDynamicObject("departmentorgid");
                if (departmentorg != null) {
                    orderEntry.set("producedept", materialmftinfo.get("departmentorgid"));
                } else {
                    orderEntry.set("producedept", rootOrderEntry.get("producedept"));
                }
                DynamicObject material = orderTypeChild.getDynamicObject("material");
                material = materialInfoCacheMap.get(material.getPkValue());
                // material receives the production info and materielmasterid the master material,
                // mirroring how the grid stores materialmftinfo and material.
                orderEntry.set("material", materialmftinfo);
                orderEntry.set("materielmasterid", material);
                orderEntry.set("configuredcode", orderTypeChild.get("cconfiguredcode"));
                orderEntry.set("tracknumber", rootOrderEntry.get("tracknumber"));
                orderEntry.set("unit", materialmftinfo.get("mftunit"));
                DynamicObject cbaseunit = orderTypeChild.getDynamicObject("cbaseunit");
                orderEntry.set("baseunit", cbaseunit);
                // The row's required quantity becomes the base quantity; qty and planqty are that
                // amount converted from the row's base unit to the production unit taken from the
                // production info.
                orderEntry.set("baseqty", orderTypeChild.get("reqqty"));
                // 获取转换比
                BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, cbaseunit,
                    orderEntry.getBigDecimal("baseqty"), orderEntry.getDynamicObject("unit"));
                orderEntry.set("qty", qty);
                orderEntry.set("planqty", qty);
                orderEntry.set("planbaseqty", orderEntry.get("baseqty"));

                // 辅助单位的转换
                DynamicObject auxptyunit = material.getDynamicObject("auxptyunit");
                // The auxiliary quantity is converted from the same base quantity and base unit
                // into the master material's auxiliary unit.
                orderEntry.set("auxptyunit", auxptyunit);
                BigDecimal auxptyqty = BillUnitAndQtytHelper.getDesQtyConv(material, cbaseunit,
                    orderEntry.getBigDecimal("baseqty"), auxptyunit);
                orderEntry.set("auxptyqty", auxptyqty);


                // 物料计划信息
                DynamicObject materialPlan = MaterialPlanQueryHelper.getDataCacheByMaterial(material, productorg);
                // 成品率
                if (materialPlan != null) {
                    orderEntry.set("yieldrate", materialPlan.get("yield"));
                }

                // materialPlan may be null; the yield rate then stays as cloned from the template,
                // and the null plan is still passed to calEstscrapqty and getPlanBeginDate, both
                // of which receive this entry after bom, expand time and quantities are set.
                DynamicObject bom = orderTypeChild.getDynamicObject("cbom");
                orderEntry.set("bomid", bom);
                orderEntry.set("expendbomtime", expendbomtime);

                // 损耗数量
                BigDecimal estscrapqty = OrderGenChildOrderUtils.calEstscrapqty(orderEntry, materialPlan);
                orderEntry.set("estscrapqty", estscrapqty);
                
                // For deeper levels the child's planendtime is the parent's first-entry
                // planbegintime; it is set before getPlanBeginDate receives the entry, and
                // planbegintime and planpreparetime both take that helper's result.
                if (srcOrder != null) {
                    DynamicObjectCollection srcOrderEntrys = srcOrder.getDynamicObjectCollection("treeentryentity");
                    DynamicObject srcOrderEntry = srcOrderEntrys.get(0);
                    orderEntry.set("planendtime", srcOrderEntry.get("planbegintime"));
                }
                // 排程
                Date planBeginDate = OrderGenChildOrderUtils.getPlanBeginDate(materialPlan, orderEntry);
                orderEntry.set("planbegintime", planBeginDate);
                orderEntry.set("planpreparetime", planBeginDate);

                //库存控制
                //数量控制
                boolean isstoragelimit = materialmftinfo.getBoolean("isstoragelimit");
                // Receipt limits are copied only when the production info enables quantity
                // control, and report ratios only when report control is on; otherwise the
                // template's values stay.
                orderEntry.set("iscontrolqty", isstoragelimit);
                if (isstoragelimit) {//是否存在超收后，进行赋值
                    orderEntry.set("rcvinhighlimit",materialmftinfo.get("rcvinhighlimit"));
                    orderEntry.set("rcvinlowlimit",materialmftinfo.get("rcvinlowlimit"));
                }

                //报工控制
                boolean isreportlimit = materialmftinfo.getBoolean("isreportlimit");
                orderEntry.set("isconreportqty", isreportlimit);
                if (isreportlimit) {//报工上下限比例
                    orderEntry.set("repmaxrate",materialmftinfo.get("rpthighlimit"));
                    orderEntry.set("repminrate",materialmftinfo.get("rptlowlimit"));
                }

                // 带出入库信息
                DynamicObject inwarorg = materialmftinfo.getDynamicObject("inwarorg");
                // With an inbound org on the production info, its warehouse and location come
                // along; otherwise only the inbound department is derived from the row's product
                // org and warehouse and location stay as cloned.
                if (inwarorg != null) {
                    orderEntry.set("inwardept", inwarorg);
                    DynamicObject inwarehouse = materialmftinfo.getDynamicObject("inwarehouse");
                    DynamicObject inwarelocation = materialmftinfo.getDynamicObject("inwarelocation");
                    orderEntry.set("warehouse", inwarehouse);
                    orderEntry.set("location", inwarelocation);
                } else {
                    orderEntry.set("inwardept", getInOrgID(deptId, loopCacheMap));
                }
                // 带出源单信息
                if (srcOrder != null) {
                    DynamicObjectCollection srcOrderEntrys = srcOrder.getDynamicObjectCollection("treeentryentity");
                    if (srcOrderEntrys.size() > 0) {
                        // srcorderentryid points at the parent order's first entry, the key
                        // updateSrcOrderBillno later resolves to a bill number; with no parent
                        // entries the parent order key is used instead.
                        orderEntry.set("srcorderentryid", srcOrderEntrys.get(0).getPkValue());
                    }else {
                        orderEntry.set("srcorderentryid", srcOrder.getPkValue()); 
                    }
                    orderEntry.set("sourcebilltype", srcOrder.getDynamicObjectType().getName());
                    orderEntry.set("sourceentryseq", "1");
                }
                // 带出工艺路线
                DynamicObject processroute = getProcessRoute(materialmftinfo, productorg);
                if (processroute != null) {
                    orderEntry.set("processroute", processroute);
                }
            }

            // 关联关系
            if (srcOrder != null) {
                // Rebuilds the links that tie each new order to its parent: the source table id
                // comes from the parent entity's treeentryentity table definition, the source bill
                // id is the parent order key and the source row id is its first entry key.
                DynamicObjectCollection srcOrderEntrys = srcOrder.getDynamicObjectCollection("treeentryentity");
                String orderName = srcOrder.getDataEntityType().getName();
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(orderName, "treeentryentity");
                String lkEntryKey = tableDefine.getEntityKey() + "_lk";
                String lkHeadKey = "billhead_lk";
                // 没有分录时只生成单据头的关联
                if (orderEntrys.size() < 1) {
                    // Without entries only a billhead_lk link is written; continue moves on to the
                    // next row, the order already being in the result.
                    DynamicObjectCollection linkRows = newOrder.getDynamicObjectCollection(lkHeadKey);
                    linkRows.clear();
                    DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                    linkRows.add(linkRow);
                    linkRow.set(lkHeadKey+"_stableid", tableDefine.getTableId());
                    linkRow.set(lkHeadKey+"_sbillid", srcOrder.getPkValue());
                    linkRow.set(lkHeadKey+"_sid", srcOrderEntrys.get(0).getPkValue());
                    continue;
                }
                // 否则 生成单据行
                for (DynamicObject targetRow : orderEntrys) {
                    DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                    // clear drops any link copied from the push, so each entry ends with exactly
                    // one link to the parent, provided the link collection has a type.
                    linkRows.clear();
                    if (linkRows.isEmpty() && linkRows.getDynamicObjectType() != null) {
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRows.add(linkRow);
                        linkRow.set(lkEntryKey+"_stableid", tableDefine.getTableId());
                        linkRow.set(lkEntryKey+"_sbillid", srcOrder.getPkValue());
                        linkRow.set(lkEntryKey+"_sid", srcOrderEntrys.get(0).getPkValue());
                    }
                }
            }
        }
        // Orders are split by entity name because primary keys are read from each entity's own DB
        // route.
        if (saveOrders.size() > 0) {
            List<DynamicObject> saveOrderResults = new ArrayList<>(saveOrders.size());
            List<DynamicObject> saveOmOrderResults = new ArrayList<>(saveOrders.size());
            for (DynamicObject saveOrder : saveOrders) {
                String name = saveOrder.getDataEntityType().getName();
                if (StringUtils.equals(name, "pom_mftorder")) {
                    saveOrderResults.add(saveOrder);
                }
                if (StringUtils.equals(name, "om_mftorder")) {
                    saveOmOrderResults.add(saveOrder);
                }
            }
            // 分单据类型分配主键
            if (saveOrderResults.size() > 0) {
                IDataEntityType dataEntityType = saveOrderResults.get(0).getDataEntityType();
                DBRoute rt = new DBRoute(dataEntityType.getDBRouteKey());
                SequenceReader seqReader = new SequenceReader(rt);
                // Keys are assigned before the orders are returned: the next level reads the
                // parent's keys for srcorderentryid and link rows, and the billno fallback uses
                // the header key.
                seqReader.autoSetPrimaryKey(saveOrderResults, dataEntityType);
            }
            if (saveOmOrderResults.size() > 0) {
                IDataEntityType dataEntityType = saveOmOrderResults.get(0).getDataEntityType();
                DBRoute rt = new DBRoute(dataEntityType.getDBRouteKey());
                SequenceReader seqReader = new SequenceReader(rt);
                seqReader.autoSetPrimaryKey(saveOmOrderResults, dataEntityType);
            }
            // Both calls take the whole level in one batch; the entity name passed to
            // autoGenEntryByBom is always that of the pom_mftorder template.
            OrderAutoSetDefaultValueService.autoGenEntryByBom(saveOrders.toArray(new DynamicObject[] {}),
                targetOrder.getDataEntityType().getName());
            OrderAutoSetDefaultValueService.assignQualityOrg(saveOrders.toArray(new DynamicObject[] {}));
        }
        return saveOrderMaps;
    }
    
    private Long genGlobalLongID() {
        return DB.genGlobalLongId();
    }

    /**
     * 下推生成下级工单的模板数据<br>
     * 
     * @param targetEntityName
     * @param ruleid
     * @return
     */
    private DynamicObject pushTargetChildOrder(String targetEntityName, String ruleid) {
        // Builds one template order of targetEntityName by running the given conversion rule on
        // the current order and entry, without saving and without a permission check. On failure
        // the message joins the overall message with the fail message of the last failed bill
        // report. Returns the first target object after fixing parentorderid and pruning entries,
        // or null when the push produced nothing.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<ListSelectedRow> selectedRows = new ArrayList<>(1);
        Object orderid = Long.parseLong(model.getValue("orderid").toString());
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentry");
        long entryId = orderEntry == null ? 0L : Long.parseLong(orderEntry.getPkValue().toString());
        ListSelectedRow srcBill = new ListSelectedRow(orderid);
        srcBill.setEntryPrimaryKeyValue(entryId);
        selectedRows.add(srcBill);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder");
        pushArgs.setTargetEntityNumber(targetEntityName);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleid);
        pushArgs.setAutoSave(false);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            List<SourceBillReport> billReports = pushResult.getBillReports();
            String billMessage = "";
            for (SourceBillReport billReport : billReports) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(
                ResManager.loadKDString("生产工单调用转换规则下推生成下级工单失败：%1$s", "ChildExpandEditPlugin_3", "mmc-pom-formplugin", new Object[] {}),
                errMessage + billMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityName);
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (targetBillObjs != null && targetBillObjs.size() > 0) {
            DynamicObject targetOrder = targetBillObjs.get(0);
            // parentorderid holds the root order entry key, not an order key; every clone inherits
            // it and genChildOrder does not change it, so orders at all levels carry the same
            // value.
            targetOrder.set("parentorderid", entryId);
            DynamicObjectCollection orderEntrys = targetOrder.getDynamicObjectCollection("treeentryentity");
            List<DynamicObject> removeEntrys = new ArrayList<>(10);
            for (DynamicObject entry : orderEntrys) {
                Long srcorderentryid = entry.getLong("srcorderentryid");
                // Keeps entries whose srcorderentryid is 0 or equals the root entry; e.g. with
                // entry 42 chosen, an entry sourced from 42 stays and one sourced from 43 is
                // removed.
                if (srcorderentryid != 0L) {
                    if (!srcorderentryid.equals(entryId)) {
                        removeEntrys.add(entry);
                    }
                }
            }
            if (removeEntrys.size() > 0) {
                orderEntrys.removeAll(removeEntrys);
            }
            return targetOrder;
        }
        return null;
    }

    /**
     * 收集选中的需生成生产或委外工单的分录<br>
     * 
     * @param orderTypeChilds 收集需生成工单的分录
     * @param error 错误信息
     * @param idDynaobjectMaping 选中分录的主键映射
     */
    private void checkSelected(List<DynamicObject> orderTypeChilds, StringBuilder error,
        Map<Long, DynamicObject> idDynaobjectMaping) {
        // Every checked row is validated and mapped whatever its gentype or sourcetype; unchecked
        // rows are skipped entirely.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("childexpand");
        for (DynamicObject entryObject : entryEntity) {
            boolean isselected = entryObject.getBoolean("isselected");
            if (!isselected) {
                continue;
            }
            int seq = entryObject.getInt("seq");
            DynamicObject materialmftinfo = entryObject.getDynamicObject("materialmftinfo");
            // 物料生产信息须勾选可主产品
            if (!materialmftinfo.getBoolean("ismainproduct")) {
                DynamicObject material = entryObject.getDynamicObject("material");
                String number = material.getString("number");
                // The error does not stop the loop, so all offending rows are reported together,
                // each on its own line with its seq and material number.
                error.append(String.format(ResManager.loadKDString("子项物料第%1$s行，物料生产信息（%2$s）未勾选“可主产品”。","ChildExpandEditPlugin_10", "mmc-pom-formplugin", new Object[] {}),seq,number));
                error.append("\n");
            }

            long pkValue = entryObject.getLong("id");
            // Rows normally carry ids from childExpand; a row with id 0 gets a global id now,
            // because this id is the key linking a row to its generated order.
            if (pkValue == 0) {
                pkValue = genGlobalLongID();
                entryObject.set("id", pkValue);
            }
            idDynaobjectMaping.put(pkValue, entryObject);
            // Expanded rows are still put in the map above so loopGenChildOrder can find them when
            // they become parents.
            String sourcetype = entryObject.getString("sourcetype");
            // BOM展开的下级行在循环生成下级工单时处理
            if (StringUtils.equals("B", sourcetype)) {
                continue;
            }
            String gentype = entryObject.getString("gentype");
            // Only gentype B and C top-level rows start generation; a checked top-level row with
            // gentype A is validated and mapped but produces nothing.
            if (StringUtils.equals(gentype, "B") || StringUtils.equals("C", gentype)) {
                orderTypeChilds.add(entryObject);
            }

        }
    }

    /**
     * Reads the string stored under resStr in the mmc-fmm-bomsearch distributed cache; null when
     * nothing is stored.
     */
    private static String getCacheValue(String resStr) {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        return (String) cache.get(resStr);
    }

    /**
     * 子项展开
     * 
     */
    private void childExpand() {
        // Rebuilds the childexpand grid in two passes over the component rows of the pom_mftstock
        // bill linked to this order and entry. Pass one adds a level-1 row per usable stock row
        // and prepares one expansion request each; after a single batch service call, pass two
        // reads each row's cached result and adds one sourcetype B row per returned BOM entry. The
        // grid is then replaced and every row gets a new global id. Without a matching stock bill
        // the grid is left as it was.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentry");
        long entryId = orderEntry == null ? 0L : Long.parseLong(orderEntry.getPkValue().toString());
        DynamicObject org = (DynamicObject) model.getValue("org");
        // 生产类型
        DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontype");
        if (transactiontype != null) {
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transactiontype.getPkValue());
        }
        // 展开BOM时间
        Date expendbomtime = (Date) model.getValue("expendbomtime");
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // Holds the root BOM's type, 0 when that BOM has no type, or stays empty when the order
        // has no BOM; it is only used to find the child BOM of expanded rows.
        Set<Long> bomTypeIdSet = new HashSet<>(1);
        DynamicObject rootBom = (DynamicObject) this.getModel().getValue("bom");
        if (rootBom != null) {
            DynamicObject bomType = rootBom.getDynamicObject("type");
            Long bomTypeid = bomType == null ? 0L : Long.parseLong(bomType.getPkValue().toString());
            bomTypeIdSet.add(bomTypeid);
        }
        // When showout is unchecked, rows with material attribute 10040 are left out in both
        // passes.
        boolean showout = (boolean) model.getValue("showout");
        // 物料清单BOM参数
        Map<Object, String> stockEntryBomMap = new HashMap<>(16);
        // stockEntryBomMap, filled in pass one, maps each stock entry key to the cache key of its
        // expansion request; pass two only expands entries found there. The stock bill is found by
        // this order and entry.
        QFilter filter = new QFilter("orderid", QCP.equals, model.getValue("orderid"));
        filter.and(new QFilter("orderentryid", QCP.equals, entryId));
        StringBuilder selectors = new StringBuilder(200);
        selectors.append("id,billno,transactiontypeid,stockentry.seq,stockentry.entryconfiguredcode,stockentry.useratio,stockentry.scraprate,stockentry.fixscrap,stockentry.isjumplevel,");
        selectors.append("stockentry.wastagerateformula,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.standqty,stockentry.demandqty,stockentry.materialunitid,stockentry.qtytype,");
        selectors.append("stockentry.entryconfiguredcode,stockentry.bomreversion,stockentry.materialid,stockentry.materielmasterid,stockentry.wastagerateformula,");
        selectors.append("stockentry.childauxpropertyid,stockentry.isjumplevel,stockentry.parentmaterial,stockentry.rework,stockentry.iscannegative,stockentry.bomentryid");
        DynamicObject stock =
            BusinessDataServiceHelper.loadSingle("pom_mftstock", selectors.toString(), filter.toArray());
        if (stock != null) {
            model.setValue("stockno", stock.get("billno"));
            model.setValue("stockid", stock.get("id"));
            // 查询默认的单据类型和业务类型等数据，生产
            Long orderDfBillTypeid = MPDMMftGenStocksUtils.getDefalutBillType("pom_mftorder");
            // 委外
            Long omOrderDfBillTypeid = MPDMMftGenStocksUtils.getDefalutBillType("om_mftorder");
            // 计算业务类型
            DynamicObject orderDefultBizType =
                OrderGenChildOrderUtils.getDefalutBizType("pom_mftorder", orderDfBillTypeid, "bd_billtypeparameter");
            DynamicObject omOrderDefultBizType =
                OrderGenChildOrderUtils.getDefalutBizType("om_mftorder", omOrderDfBillTypeid, "bd_billtypeparameter");
            // 计算默认的事务类型
            DynamicObject defaultTranscationType = OrderGenChildOrderUtils.getDefaultTranscationType(
                orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue(), "P", org.getLong("id"));
            // Defaults for both entities are resolved once here and reused for every row of both
            // passes; a missing default business type is passed as id 0.
            DynamicObject omDefaultTranscationType = OrderGenChildOrderUtils.getDefaultTranscationType(
                omOrderDefultBizType == null ? 0L : omOrderDefultBizType.getPkValue(), "O", org.getLong("id"));
            // 行
            TableValueSetter vs = new TableValueSetter(new String[] {});
            for (String str : strName) {
                vs.addField(str, new Object[] {});
            }
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            // index counts only rows that pass the filters, so levels run 1.1, 1.2, ... without
            // gaps. Each kept stock entry's in-memory seq is overwritten with its index so pass
            // two numbers its expanded rows under the same value; skipped entries keep their old
            // seq but have no cache key and are ignored later.
            int index = 1;
            JSONArray filterArrayNew = new JSONArray(16);
            for (DynamicObject stockEntry : stockEntrys) {
                // 行主键
                Object stockEntryid = stockEntry.getPkValue();
                DynamicObject materialMftInfo = stockEntry.getDynamicObject("materialid");
                String materialatt = materialMftInfo.getString("materialattr");
                if (StringUtils.equals("10040", materialatt) && !showout) {
                    // 未勾选showout时跳过该物料属性的分录
                    continue;
                }
                // 返工和跳层件和负有的不需要重新展开
                boolean rework = stockEntry.getBoolean("rework");
                boolean iscannegative = stockEntry.getBoolean("iscannegative");
                boolean isjumplevel = stockEntry.getBoolean("isjumplevel");
                if (rework || iscannegative || isjumplevel) {
                    continue;
                }
                BigDecimal demandQty = stockEntry.getBigDecimal("demandqty");
                // Rows with zero or negative demand get neither a grid row nor an expansion
                // request.
                if (demandQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // The BOM is taken from the row's specified version when that version is valid at
                // expendbomtime, otherwise from a search; it goes into the request and into the
                // row's cbom.
                DynamicObject bom = getBOM(org, transactiontype, expendbomtime, stockEntry);
                DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");
                DynamicObject masterMaterial = stockEntry.getDynamicObject("materielmasterid");
                Long masterid = Long.parseLong(masterMaterial.getPkValue().toString());
                Long entryConfigCodeid = entryconfiguredcode == null ? 0L : entryconfiguredcode.getLong("id");
                // The request carries master material, date, org, configuration code, demand, the
                // header transaction type and the BOM; its filter string is the key under which
                // pass two later reads this row's result.
                HashMap<String, Object> paramMap = getParamsMap(masterid, expendbomtime, org.getLong("id"), entryConfigCodeid, demandQty, transactiontype, bom);
                JSONObject jsonParams = CreateStockByBomUtils.getMulBOMJsonObjectParam(paramMap);
                filterArrayNew.add(jsonParams);
                String resStr = CreateStockByBomUtils.getMulBomFilterStr(jsonParams);
                stockEntryBomMap.put(stockEntryid, resStr);
                String gentype = null;
                long billtype = 0L;
                long biztype = 0L;
                long ctransactiontype = 0L;
                boolean isSelect = false;
                // Attribute 10030 rows are checked with gentype B and the pom_mftorder defaults,
                // 10050 rows checked with gentype C and the om_mftorder defaults, 10020 and 10040
                // rows get gentype A unchecked, and any other attribute leaves gentype null and
                // the type ids 0.
                if (StringUtils.equals("10030", materialatt)) {
                    isSelect = true;
                    gentype = "B";
                    billtype = orderDfBillTypeid;
                    biztype = orderDefultBizType == null ? 0L : Long.parseLong(orderDefultBizType.getPkValue().toString());
                    ctransactiontype = defaultTranscationType == null ? 0L : Long.parseLong(defaultTranscationType.getPkValue().toString());
                } else if (StringUtils.equals("10050", materialatt)) {
                    isSelect = true;
                    gentype = "C";
                    billtype = omOrderDfBillTypeid;
                    biztype = omOrderDefultBizType == null ? 0L : Long.parseLong(omOrderDefultBizType.getPkValue().toString());
                    ctransactiontype = omDefaultTranscationType == null ? 0L : Long.parseLong(omDefaultTranscationType.getPkValue().toString());
                } else if (StringUtils.equals("10020", materialatt)
                    || StringUtils.equals("10040", materialatt)) {
                    gentype = "A";
                    isSelect = false;
                }
                if (isjumplevel) {
                    isSelect = false;
                }
                Object entryconfigCode = entryconfiguredcode == null ? 0L : entryconfiguredcode.getPkValue();
                Object materialunitid = stockEntry.getDynamicObject("materialunitid") == null ? 0L : stockEntry.getDynamicObject("materialunitid").getPkValue();
                Object parentMaterialid = stockEntry.getDynamicObject("parentmaterial") == null ? 0L : stockEntry.getDynamicObject("parentmaterial").getPkValue();
                Object bomid = bom == null ? 0L : bom.getPkValue();
                // Level-1 row for the stock entry: sourcetype A, pbomentryid and pentryid 0, and
                // the entry's bomentryid copied so expanded rows can point back to it.
                vs.addRow(new Object[] {isSelect, preLevel + index, org.getPkValue(), materialMftInfo.getPkValue(),
                    stockEntry.getDynamicObject("materielmasterid").getPkValue(), entryconfigCode, bomid, gentype,
                    billtype, biztype, ctransactiontype, materialunitid, stockEntry.get("standqty"), demandQty,
                    stockEntry.get("qtytype"), stockEntry.get("useratio"), stockEntry.get("qtynumerator"),
                    stockEntry.get("qtydenominator"), stockEntry.get("wastagerateformula"), stockEntry.get("fixscrap"),
                    stockEntry.get("scraprate"), isjumplevel, parentMaterialid, "A", stockEntry.get("bomentryid"), 0L, 0L
                });
                // 根据父项序号设置分录序号
                stockEntry.set("seq", index++);
            }
            // 调用微服务展开bom
            if (filterArrayNew.size() > 0) {
                // All requests go in one call; only the first result object is checked, and a
                // success of "false" aborts with its msg as the error. The rows themselves are
                // read from the cache afterwards, not from this response.
                JSONArray result =
                    JSON.parseArray(CreateStockByBomUtils.getQueryDataResMulType(filterArrayNew.toString()));
                JSONObject object = result == null || result.isEmpty() ? null : (JSONObject) result.get(0);
                if (object != null && StringUtils.equalsIgnoreCase("false", object.getString("success"))) {
                    String errorInfo = object.getString("msg");
                    logger.info("-------------BomExpad error:" + errorInfo);
                    throw new KDBizException(new ErrorCode("bomexpanderror", errorInfo));
                }
            }
            // Pass two walks all stock entries again; entries without a cache key from pass one or
            // without a cached result add nothing.
            for (DynamicObject stockEntry : stockEntrys) {
                Object stockEntryid = stockEntry.getPkValue();
                BigDecimal useratioHu = stockEntry.getBigDecimal("useratio");// 带%的用量比
                // useratio is stored as a percentage: 12.5 becomes 0.1250, four decimals rounded
                // half up, for the quantity formula, while the grid row keeps the raw percentage.
                BigDecimal useratio = useratioHu.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
                BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                String resKey = stockEntryBomMap.get(stockEntryid);
                if (StringUtils.isEmpty(resKey)) {
                    continue;
                }
                String res = getCacheValue(resKey);
                if (StringUtils.isEmpty(res)) {
                    continue;
                }
                logger.info(
                    "子项BOM展开调用微服务获取BOM resKey = " + resKey + ",res--------------:" + res);
                JSONArray resArray = JSONArray.parseArray(res);
                if (resArray != null) {
                    Set<Long> bomEntryIdSet = new HashSet<>(resArray.size());
                    // parentDemandqty keeps each computed demand by BOM entry id so a deeper row's
                    // standard quantity is based on its parent's demand; a parent not yet
                    // computed, such as a level-1 entry, falls back to the stock row's demand, so
                    // parents must precede their children in resArray.
                    Map<Long, BigDecimal> parentDemandqty = new HashMap<>();
                    if (resArray != null) {
                        for (int i = 0; i < resArray.size(); i++) {
                            JSONObject resJson = (JSONObject) resArray.get(i);
                            bomEntryIdSet.add(resJson.getLong("entry_Id"));
                        }
                    }
                    // BOM entries for all returned ids are fetched in one cache lookup; each
                    // result row is then matched to its entry by entry_Id.
                    Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
                    for (int i = 0; i < resArray.size(); i++) {
                        JSONObject resJson = (JSONObject) resArray.get(i);
                        String gentype = null;
                        long billtype = 0L;
                        long biztype = 0L;
                        long ctransactiontype = 0L;
                        boolean isconsiderloss = false;
                        boolean isSelect = false;
                        String materialattr = resJson.getString("entrymaterialattr");
                        if (StringUtils.equals("10040", materialattr) && !showout) {
                            continue;
                        }
                        if (StringUtils.equals("10030", materialattr)) {
                            isSelect = true;
                            gentype = "B";
                            billtype = orderDfBillTypeid;
                            biztype = orderDefultBizType == null ? 0L
                                : Long.parseLong(orderDefultBizType.getPkValue().toString());
                            ctransactiontype = defaultTranscationType == null ? 0L
                                : Long.parseLong(defaultTranscationType.getPkValue().toString());
                            // Loss is considered only for B and C rows and only when their default
                            // transaction type says so; then the material plan's
                            // wastagerateformula replaces the default formula B.
                            isconsiderloss =
                                defaultTranscationType == null ? false : defaultTranscationType.getBoolean("isconsiderloss");
                        } else if (StringUtils.equals("10050", materialattr)) {
                            isSelect = true;
                            gentype = "C";
                            billtype = omOrderDfBillTypeid;
                            biztype = omOrderDefultBizType == null ? 0L
                                : Long.parseLong(omOrderDefultBizType.getPkValue().toString());
                            ctransactiontype = omDefaultTranscationType == null ? 0L
                                : Long.parseLong(omDefaultTranscationType.getPkValue().toString());
                            isconsiderloss =
                                omDefaultTranscationType == null ? false : omDefaultTranscationType.getBoolean("isconsiderloss");
                        } else if (StringUtils.equals("10020", materialattr)
                            || StringUtils.equals("10040", materialattr)) {
                            gentype = "A";
                            isSelect = false;
                        }
                        DynamicObject bomEntry = bomEntryMap.get(resJson.getLong("entry_Id"));
                        // 取单据中物料的相关信息进行计算
                        DynamicObject entryunit = bomEntry.getDynamicObject("entryunit");// 分录单位
                        DynamicObject materialmft = bomEntry.getDynamicObject("entrymaterial");// 生产信息，用于选值
                        // Bom单据
                        DynamicObject bom = (DynamicObject) bomEntry.getParent();
                        // The parent material recorded on the row is the material of the BOM that
                        // owns this entry.
                        DynamicObject parentMaterial = bom.getDynamicObject("material");// 生产信息
                        String qtytype = resJson.get("entryqtytype") == null ? "A" : resJson.getString("entryqtytype");
                        BigDecimal numerator = resJson.getBigDecimal("entryqtynumerator");
                        BigDecimal denominator = resJson.getBigDecimal("entryqtydenominator");
                        BigDecimal scraprate = resJson.get("entryscraprate") == null ? BigDecimal.ZERO
                            : resJson.getBigDecimal("entryscraprate");
                        BigDecimal fixscrap = resJson.get("entryfixscrap") == null ? BigDecimal.ZERO
                            : resJson.getBigDecimal("entryfixscrap");
                        DynamicObject material = materialmft.getDynamicObject("masterid");
                        // The child's own BOM is looked up by its master material, header org,
                        // root BOM type, date and the entry's auxiliary property, and is shown as
                        // cbom, 0 when none is found.
                        DynamicObject childBom = MsBomQueryHelper.getBomFromCache(material,
                            org.getLong("id"), null, bomTypeIdSet, expendbomtime, "id,number,type,version", "",
                            bomEntry.getDynamicObject("entryauxproperty"));
                        Long childBomId = childBom == null ? 0L : childBom.getLong("id");
                        String wastagerateformula = "B";
                        if (isconsiderloss) {
                            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(material, org);
                            if (null != planInfo) {
                                wastagerateformula = planInfo.getString("wastagerateformula");
                            }
                        }
                        boolean entryisjumplevel = resJson.getBoolean("entryisjumplevel");
                        if (entryisjumplevel) {
                            isSelect = false;
                        }
                        // Parent key for pbomentryid and for the parent-demand lookup; for a
                        // level-1 result it is the stock row's bomentryid.
                        long parententryid = getParententryidByLongNumber(stockEntry, resJson);
                        BigDecimal parentDemandQty = parentDemandqty.getOrDefault(parententryid, demandqty);
                        // Standard quantity comes from the entry unit, quantity type, fractional
                        // ratio, parent demand and numerator over denominator; demand then adds
                        // scrap rate and fixed scrap under the chosen formula when loss is
                        // considered.
                        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtytype, useratio,
                            parentDemandQty, numerator, denominator);
                        BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(entryunit, isconsiderloss,
                            standQty, scraprate, fixscrap, wastagerateformula);
                        parentDemandqty.put(resJson.getLong("entry_Id"), demandQty);
                        String bomlevel = resJson.getString("bomlevel");
                        // The leading 1 of bomlevel is dropped and the rest is appended to "1."
                        // plus the stock row's renumbered seq; e.g. bomlevel "1.2" under seq 3
                        // gives level "1.3.2".
                        bomlevel = bomlevel.replaceFirst("1", "");
                        String root = stockEntry.getString("seq");
                        // Expanded row: sourcetype B, its own BOM entry key as bomentryid and the
                        // resolved parent key as pbomentryid, the pair findChildEntry later
                        // matches; the percentage useratio is stored, not the divided one.
                        vs.addRow(new Object[] {isSelect, preLevel + root + bomlevel, org.getPkValue(),
                            resJson.get("entrymaterialInfo"), resJson.get("entrymaterialId"),
                            resJson.get("entryConfigCode"), childBomId, gentype, billtype, biztype,
                            ctransactiontype, resJson.get("entryunit"), standQty, demandQty, qtytype, useratioHu,
                            numerator, denominator, wastagerateformula, fixscrap, scraprate, entryisjumplevel, parentMaterial.getPkValue(), "B", bomEntry.getPkValue(),
                            parententryid, 0L
                        });
                    }
                }
            }
            // Old rows are deleted and all new ones created in one batch in init mode, then the
            // whole grid is refreshed once.
            model.beginInit();
            model.deleteEntryData("childexpand");
            model.batchCreateNewEntryRow("childexpand", vs);
            // 分录主键使用分布式生成
            DynamicObjectCollection entryEntitys = model.getEntryEntity("childexpand");
            if (entryEntitys != null && entryEntitys.size() > 0) {
                // New global ids replace the keys the created rows got, so every row has a
                // non-zero id before checkSelected and genChildOrder use it as the row-to-order
                // key.
                long[] longs = DB.genGlobalLongIds(entryEntitys.size());
                for (int i = 0; i < entryEntitys.size(); i++) {
                    DynamicObject entry = entryEntitys.get(i);
                    entry.set("id", longs[i]);
                }
            }
            model.endInit();
            this.getView().updateView("childexpand");
        }
    }

    private HashMap<String, Object> getParamsMap(Long masterid, Date expendbomtime, Long orgId, Long entryConfigCodeid,
        BigDecimal demandQty, DynamicObject defaultTranscationType, DynamicObject bom) {
        // Builds the request map for one stock row; showtype, purexpand and model are fixed
        // values. The transaction type passed in is the header's, and its bomexpandconfig supplies
        // the expansion config id, 0 when there is no transaction type.
        HashMap<String, Object> paramMap = new HashMap<>(10);
        // bomId
        paramMap.put("bomId", bom == null ? 0L : bom.getPkValue());
        // materialId
        paramMap.put("materialid", masterid);
        // searchDate
        paramMap.put("searchDate", expendbomtime);
        // 取配置编码
        paramMap.put("configcode", entryConfigCodeid);
        // expandConfigId
        paramMap.put("expandConfig",
            defaultTranscationType == null ? 0L : defaultTranscationType.getDynamicObject("bomexpandconfig").getPkValue());
        // orgId
        paramMap.put("org", orgId);
        // number
        paramMap.put("num", demandQty);
        paramMap.put("showtype", "A");
        paramMap.put("purexpand", false);
        paramMap.put("model", "model_pom");
        return paramMap;
    }

    /**
     * 根据的父序号获取父项id<br>
     * 
     * @param stockEntry
     * @param resJson
     * @return
     */
    private long getParententryidByLongNumber(DynamicObject stockEntry, JSONObject resJson) {
        // Resolves the BOM entry id of a result row's parent. Dashes are stripped from level;
        // level 1 or empty means the stock row's bomentryid, otherwise longnumber is split on
        // dashes and element lev-2 is taken. Example: level "3" with longnumber "11-22-33" yields
        // 22.
        if (resJson == null) {
            return 0L;
        }
        String level = resJson.getString("level");
        if (StringUtils.isEmpty(level)) {
            level = "1";
        } else {
            level = level.replaceAll("-", "");
        }
        int lev = Integer.parseInt(level);
        long parententryid = 0L;
        if (lev > 1) {
           
            String longnumber = resJson.getString("longnumber");
            String[] split = longnumber.split("-");
            parententryid = Long.parseLong(split[lev -2]);
        } else {
            parententryid = stockEntry.getLong("bomentryid");
        }
        return parententryid;
    }

    /**
     * 获取有效的BOM<br>
     * 
     * @param org
     * @param transactiontype
     * @param expendbomtime
     * @param stockEntry
     * @return
     */
    private DynamicObject getBOM(DynamicObject org, DynamicObject transactiontype, Date expendbomtime,
        DynamicObject stockEntry) {
        // Returns null without a lookup when org, date or stock row is missing. Otherwise it
        // prefers the BOM of the row's specified version and falls back to getBOMByFilter when
        // there is no version, the version is out of date, or no BOM matches it.
        if (org == null || expendbomtime == null || stockEntry == null) {
            return null;
        }
        DynamicObject bomreversion = stockEntry.getDynamicObject("bomreversion");
        DynamicObject materielmasterid = stockEntry.getDynamicObject("materielmasterid");
        Long entryconfigCode = stockEntry.getDynamicObject("entryconfiguredcode") == null ? 0L
            : stockEntry.getDynamicObject("entryconfiguredcode").getLong("id");
        // 获取bom信息
        DynamicObject bom = null;
        if (bomreversion != null) {
            bomreversion = BomVersionQueryHelper.getDataCacheByID(bomreversion.getPkValue());
            Date effectDate = bomreversion.getDate("effectdate");
            Date invalidDate = bomreversion.getDate("invaliddate");
            // The specified version is used only when both its dates are set and expendbomtime
            // lies between them, both ends inclusive.
            if (null != effectDate && null != invalidDate && !expendbomtime.before(effectDate)
                && !expendbomtime.after(invalidDate)) {
                Long bomTypeid = 0L;
                DynamicObject rootBom = (DynamicObject) this.getModel().getValue("bom");
                if (rootBom != null) {
                    DynamicObject bomType = rootBom.getDynamicObject("type");
                    bomTypeid = bomType == null ? 0L : Long.parseLong(bomType.getPkValue().toString());
                }
                // 直接获取这个指定的bom
                QFilter bomFilter = new QFilter("material", QCP.equals, stockEntry.getDynamicObject("materialid").getPkValue());
                // 按组织、指定版本、BOM类型、启用和审核状态过滤
                bomFilter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id")));
                bomFilter.and(new QFilter("version", QCP.equals, bomreversion.getPkValue()));
                bomFilter.and(new QFilter("type", QCP.equals, bomTypeid));
                bomFilter.and(new QFilter("enable", QCP.equals, "1"));
                bomFilter.and(new QFilter("status", QCP.equals, "C"));
                // The filter combines the stock row's production info, the org's base-data scope,
                // the version, the root BOM's type (0 without a root BOM), enable 1 and status C;
                // with several matches the first value of the returned map is taken.
                Map<Object, DynamicObject> bomMap =
                    BusinessDataServiceHelper.loadFromCache("pdm_mftbom", bomFilter.toArray());
                if (bomMap != null && bomMap.size() > 0) {
                    bom = bomMap.values().stream().collect(Collectors.toList()).get(0);
                }
            }
            if (bom == null) {
                // 指定版本无效或未取到BOM时按条件查找
                bom = getBOMByFilter(org, transactiontype, expendbomtime, materielmasterid,
                    stockEntry.getDynamicObject("childauxpropertyid"), entryconfigCode);

            }
        } else {
            bom = getBOMByFilter(org, transactiontype, expendbomtime, materielmasterid,
                stockEntry.getDynamicObject("childauxpropertyid"), entryconfigCode);
        }
        return bom;
    }

    private DynamicObject getBOMByFilter(DynamicObject org, DynamicObject transactiontype, Date expendbomtime,
        DynamicObject materielmasterid, DynamicObject auxproprtty, Long entryconfigCode) {
        // BOM types come from the transaction type's bomtypes collection; without a transaction
        // type or with none listed, the set stays empty and is passed on as it is.
        Set<Long> transbomTypeIDSet = new HashSet<>(16);
        // 获取BOM类型
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                for (DynamicObject dyn : bomtypes) {
                    transbomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        return MsBomQueryHelper.getBomFromCache(materielmasterid, org.getLong("id"), null,
            transbomTypeIDSet, expendbomtime,
            "id,number,materialid,type,version,replaceno,createorg,auxproperty,ecn,yieldrate", "", auxproprtty,
            entryconfigCode);
    }

    /**
     * 工艺路线<br>
     * 
     * @param mftmaterial
     * @param org
     * @return
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {

        // Routes are fetched from cache with their version effect date, and the map is reduced to
        // one route by filterByorderBy; null when no routes come back.
        String selectProperties = "id,routeversion.effectdate";
        Object routes = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (routes != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) routes;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        }
        return null;
    }

    /**
     * 设置顶部的基础信息
     * 
     * @param model 模型
     * @param entryId 行主键
     */
    private void setBaseInfo(IDataModel model, long entryId) {
        // Reads the header and the given entry of the pom_mftorder owning entryId and copies them
        // into the form header; only the first row of the result is used. The dataset is opened
        // inside an Algo context closed with the block.
        try (AlgoContext algoContext = Algo.newContext()) {
            QFilter filter = new QFilter("treeentryentity.id", QCP.equals, entryId);
            StringBuilder selectors = new StringBuilder(200);
            selectors.append(
                "id,billno,org,transactiontype,treeentryentity.id,treeentryentity.material,treeentryentity.bdproject,treeentryentity.bomid,treeentryentity.expendbomtime,");
            selectors.append(
                "treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.pickstatus");
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "beforeBindData",
                "pom_mftorder", selectors.toString(), filter.toArray(), null);
            // If no order owns entryId, the header fields stay unset.
            model.beginInit();
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                // 生产组织
                model.setValue("org", next.get("org"));
                // 生产工单
                model.setValue("billno", next.get("billno"));
                // 生产工单id
                model.setValue("orderid", next.get("id"));
                // 生产类型
                model.setValue("transactiontype", next.get("transactiontype"));
                // 生产工单行primaryKey
                model.setValue("orderentry", next.get("treeentryentity.id"));
                Object bomid = next.get("treeentryentity.bomid");
                // Bom版本
                model.setValue("bom", bomid);
                // 产品
                model.setValue("product", next.get("treeentryentity.material"));
                // 项目
                model.setValue("project", next.get("treeentryentity.bdproject"));
                // 展开BOM时间
                model.setValue("expendbomtime", next.get("treeentryentity.expendbomtime"));
                // 生产工单的状态
                StringBuilder status = new StringBuilder(20);
                // orderstatus shows the entry's four statuses, each as its enum name, joined by
                // "/" in the order plan, task, business, pick.
                String planstatus = ManuBillPlanStatusEnum.getName(next.getString("treeentryentity.planstatus"));
                status.append(planstatus);
                String taskstatus = ManuBillTaskStatusEnum.getName(next.getString("treeentryentity.taskstatus"));
                status.append("/").append(taskstatus);
                String bizstatus = ManuBillBizStatusEnum.getName(next.getString("treeentryentity.bizstatus"));
                status.append("/").append(bizstatus);
                String pickstatus = ManuBillPickStatusEnum.getName(next.getString("treeentryentity.pickstatus"));
                status.append("/").append(pickstatus);
                model.setValue("orderstatus", StringUtils.replaceChars(status.toString(), "null",
                    ResManager.loadKDString("无", "ChildExpandEditPlugin_5", "mmc-pom-formplugin", new Object[] {})));
            }
            model.endInit();
        }
    }



    /**
     * 带出入库的组织信息<br>
     * 
     * @param deptId
     * @param loopCacheMap
     * @return
     */
    private DynamicObject getInOrgID(Long deptId, Map<String, Object> loopCacheMap) {
        // Picks the inbound org for a department: the department itself when it is among the
        // allowed inbound orgs, else the first allowed one, else null. Results, null included, are
        // cached under "ORGIN_" plus the id, so two rows with department 100 cause a single
        // lookup.
        String mapKeys = "ORGIN_" + deptId;
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject) loopCacheMap.get(mapKeys);
        }
        List<Long> inwareOrgFilter = OrderGenChildOrderUtils.getInwareOrgFilter(deptId);
        Long inOrgID = 0L;
        if (!inwareOrgFilter.isEmpty()) {
            if (inwareOrgFilter.contains(deptId)) {
                inOrgID = deptId;
            } else {
                inOrgID = inwareOrgFilter.get(0);
            }
        }
        DynamicObject inOrgDy = null;
        if (inOrgID != null && !inOrgID.equals(0L)) {
            inOrgDy = OrgQueryHelper.getDataCacheByID(inOrgID);
        }
        if (null != loopCacheMap) {
            loopCacheMap.put(mapKeys, inOrgDy);
        }
        return inOrgDy;
    }
    

}
