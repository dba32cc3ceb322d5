/*
 * Backs a material pairing form. The "draw" operation opens a filtered list of manufacturing
 * orders. The entries picked there are copied into treeentryentity, and in auto mode they get
 * computed pick quantities. The "push" operation checks the selected rows, loads the matching
 * pom_mftstock bills and converts them with a fixed rule, passing every row's quantity as a
 * serialized PickPairDto. Changing the org asks for confirmation, then clears the entries. The
 * page cache keys ORG_OLD_VALUE and ORG_RESET carry the old org and stop the plugin's own
 * write-back from prompting again. Drawing locks the department and mode fields until the entries
 * are emptied.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bd.mpdm.common.mftorder.dto.PickPairDto;
import kd.bd.mpdm.common.mftorder.utils.CalPickMaterialUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 配料
 */

public class MftOrderPickPairPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Fields loaded by showEntry. Every header or entry property that showEntry copies into a form
     * row must be listed here, or it is read as empty.
     */
    private static final String ORDER_FIELD = "billno,transactiontype,treeentryentity.material,"
            + "treeentryentity.id,treeentryentity.seq,treeentryentity.producedept,treeentryentity.unit,treeentryentity.qty,"
            + "treeentryentity.baseunit,treeentryentity.baseqty,treeentryentity.bomid,treeentryentity.planstatus,"
            + "treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.pickingpairs";
    /**
     * Page cache key that holds the previous org's primary key as a string, from propertyChanged
     * until confirmCallBack decides whether to restore it.
     */
    public static final String ORG_OLD_VALUE = "org_old_v";
    /**
     * Page cache flag. It is set to "true" only while this plugin writes org back itself, so
     * propertyChanged skips its confirm and revert logic for that change.
     */
    public static final String ORG_RESET = "org_reset";
    /**
     * Cap on total entry rows after a draw. With 480 existing rows, 30 selected gives 510 and is
     * rejected, while 20 selected gives exactly 500 and is accepted.
     */
    public static final int LIMIT = 500;

    /**
     * Hooks this plugin's beforeF7Select onto the department and org pickers. The null checks let
     * the plugin run on layouts without either control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit producedept = getView().getControl("s_producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }
        BasedataEdit org = getView().getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Only the draw and push operations are handled. Draw just opens the order list, and push is
     * cancelled when checkDate returns a message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("draw", operateKey)) {
            //补料
            showQueryForm();
        } else if (StringUtils.equals("push", operateKey)) {
            //下推生成目标单据
            //配料套数数据校验
            String error = checkDate();
            if (StringUtils.isNotEmpty(error)) {
                getView().showTipNotification(error);
                args.setCancel(true);
                return;
            }
            // The stock bills are loaded only after validation passes, and they become the
            // conversion sources, with their stockentry rows as the selected entries.
            DynamicObject[] stocks = loadStock();
            push(getView(), "pom_mftstock", "im_mdc_mftproorder", "932403241491308544", stocks, "stockentry");
        }
    }

    /**
     * 下推自定义参数
     *
     * @return 需要下推的参数
     */
    private PickPairDto loadPushCustomPar() {
        // Builds the push parameter. It maps orderentryid to the manual or auto pick quantity of
        // every form row, not only the selected ones, using the column chosen by manualmode. The
        // quantity may be null when that column is empty.
        DynamicObject entity = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = entity.getDynamicObjectCollection("treeentryentity");
        PickPairDto pickPairDto = new PickPairDto();
        pickPairDto.setManuMode(entity.getBoolean("manualmode"));
        for (DynamicObject entry : entrys) {
            BigDecimal qty = pickPairDto.isManuMode() ?
                    entry.getBigDecimal("manupickqty") : entry.getBigDecimal("autopickqty");
            pickPairDto.putEntryQty(entry.getLong("orderentryid"), qty);
        }
        return pickPairDto;
    }


    private DynamicObject[] loadStock() {
        // Turns selected grid indexes into rows by matching seq minus one, so this relies on seq
        // being 1-based and in row order. For example, selecting grid rows 0 and 2 picks the
        // entries with seq 1 and 3.
        EntryGrid entryGrid = getView().getControl("treeentryentity");
        List<Integer> selectedIndex = IntStream.of(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
        DynamicObject entity = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = entity.getDynamicObjectCollection("treeentryentity");
        List<String> orderIdList = entrys.stream()
                .filter(k -> selectedIndex.contains(k.getInt("seq") - 1))
                .map(k -> k.getString("orderid")).collect(Collectors.toList());
        List<Long> orderEntryIdList = entrys.stream()
                .filter(k -> selectedIndex.contains(k.getInt("seq") - 1))
                .map(k -> k.getLong("orderentryid")).collect(Collectors.toList());
        // A stock bill must have its orderid in the selected order ids and its orderentryid in the
        // selected entry ids. The two lists are tested independently of each other.
        QFilter filter = new QFilter("orderid", "in", orderIdList);
        filter.and(new QFilter("orderentryid", "in", orderEntryIdList));
        // Loads only the fields the push path reads: the bill id, billno, the order entry
        // reference and the stock entry ids.
        return BusinessDataServiceHelper.load("pom_mftstock",
                "id,billno,orderentryid,stockentry.id", new QFilter[]{filter});
    }

    /**
     * Returns null when the push may proceed, otherwise a message. The message covers either an
     * empty selection or the seq numbers of every selected row whose active-mode quantity is null
     * or zero.
     */
    private String checkDate() {
        String error = null;
        EntryGrid entryGrid = getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            //请选择至少一条分录。
            error = ResManager.loadKDString("请选择至少一条分录。", "MftOrderPickPairPlugin7",
                    "mmc-pom-formplugin");
        } else {
            DynamicObject entity = getModel().getDataEntity(true);
            boolean manual = entity.getBoolean("manualmode");
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("treeentryentity");
            StringJoiner joiner = new StringJoiner("；");
            // Unlike loadStock, this indexes the collection directly with the grid row index.
            for (int index : entryGrid.getSelectRows()) {
                BigDecimal qty = manual ? entrys.get(index).getBigDecimal("manupickqty")
                        : entrys.get(index).getBigDecimal("autopickqty");
                if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                    joiner.add(entrys.get(index).getString("seq"));
                }

            }
            // The row numbers are joined with a full-width semicolon. For example, zero-quantity
            // rows with seq 2 and 5 give "（行号：2；5）", placed into the manual-mode or auto-mode
            // message.
            if (joiner.length() > 0) {
                error = manual ?
                        String.format(ResManager.loadKDString("领料套数不能为0（行号：%1$s）。", "MftOrderPickPairPlugin1",
                                "mmc-pom-formplugin"), joiner) :
                        String.format(ResManager.loadKDString("补齐套数不能为0（行号：%1$s）。", "MftOrderPickPairPlugin2",
                                "mmc-pom-formplugin"), joiner);
            }
        }

        return error;
    }


    private void push(IFormView view, String sourceEntity, String targetEntity, String ruleId,
                      DynamicObject[] sourceObjs, String sourceEntryKey) {

        // Conversion is run with the permission check bypassed (setHasRight true) and a conversion
        // report built, so failures can be shown through Push.showReport.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        // The conversion rule reads the per-entry quantities from this JSON custom parameter under
        // the key "botp_push_pickpair_dto".
        pushArgs.addCustomParam("botp_push_pickpair_dto", SerializationUtils.toJsonString(loadPushCustomPar()));
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (int i = 0; i < sourceObjs.length; i++) {
            DynamicObjectCollection entrys = sourceObjs[i].getDynamicObjectCollection(sourceEntryKey);
            // A stock bill with no stockentry rows is still pushed, as one selected row with entry
            // key 0 that stands for the whole bill.
            if (entrys.size() == 0) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(sourceObjs[i].getPkValue());
                row.setEntryPrimaryKeyValue(0);
                row.setBillNo(sourceObjs[i].getString("billno"));
                row.setEntryEntityKey(sourceEntryKey);
                needPushRows.add(row);
            }

            for (DynamicObject entry : entrys) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(sourceObjs[i].getPkValue());
                row.setBillNo(sourceObjs[i].getString("billno"));
                row.setEntryPrimaryKeyValue(entry.getPkValue());
                row.setEntryEntityKey(sourceEntryKey);
                needPushRows.add(row);
            }

        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        // The result is routed by target count, where cached pages plus saved bill ids are summed.
        // A failure or zero targets shows the report, exactly one opens that bill, and more than
        // one opens the multi-bill view.
        if (!convertResult.isSuccess()
                || (convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() == 0)) {
            Push.showReport(view, pushArgs, convertResult);
        } else if (convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() == 1) {
            Push.showTargetBill(view, pushArgs, convertResult, false);
        } else {
            Push.showMultiTargetBills(view, pushArgs, convertResult, false);
        }
    }

    private void changeColor(List<SourceBillReport> failReport, DynamicObject[] stocks) {
        //红色字体
        List<Integer> index = new ArrayList<>();
        // Maps stock bill id to its order entry id. Collectors.toMap throws IllegalStateException
        // if two stocks share an id.
        Map<Long, Long> stockIdOrderEntryId = Stream.of(stocks)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObject("orderentryid").getLong("id")));
        List<Long> failStockIds = failReport.stream().map(k -> (Long) k.getBillId()).collect(Collectors.toList());
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        // Maps order entry id to grid row index (seq minus one). A duplicate orderentryid among
        // the form rows makes toMap throw.
        Map<Long, Integer> orderEntryIdSeq = entrys.stream()
                .collect(Collectors.toMap(k -> k.getLong("orderentryid"), v -> v.getInt("seq") - 1));

        // Collects the grid rows whose stock bill id appears among the failed report bill ids. The
        // billno cell of those rows gets a red font and the row a red background.
        stockIdOrderEntryId.forEach((k, v) -> {
            if (failStockIds.contains(k)) {
                index.add(orderEntryIdSeq.get(v));
            }
        });

        List<CellStyle> cellStyles = new ArrayList<>(index.size());
        index.forEach(k -> {
            CellStyle ce = new CellStyle();
            ce.setFieldKey("billno");
            ce.setRow(k);
            ce.setForeColor("red");
            cellStyles.add(ce);
        });
        EntryGrid grid = getView().getControl("treeentryentity");
        grid.setCellStyle(cellStyles);
        grid.setRowBackcolor("red", index.stream().mapToInt(k -> k).toArray());
    }


    /**
     * 补料
     */
    private void showQueryForm() {
        // Opens a multi-select pom_mftorder list. It is limited to audited orders of the form's
        // org and, when set, its department, with entries in the status values shown. Entries
        // already on the form are excluded, so a draw cannot duplicate a row.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftorder",
                true);
        DynamicObject entity = getModel().getDataEntity(true);
        DynamicObject org = entity.getDynamicObject("org");
        // An org is required. Without one, no list is shown and no callback fires.
        if (org == null) {
            //请选择生产组织。
            getView().showTipNotification(ResManager.loadKDString("请选择生产组织。",
                    "MftOrderPickPairPlugin3", "mmc-pom-formplugin"));
            return;
        }
        DynamicObject depOrg = entity.getDynamicObject("s_producedept");

        List<QFilter> qfilters = new ArrayList<>(4);
        qfilters.add(new QFilter("billstatus", "=", "C"));
        qfilters.add(new QFilter("org", "=", org.getPkValue()));
        if (depOrg != null) {
            qfilters.add(new QFilter("treeentryentity.producedept", "=", depOrg.getPkValue()));
        }

        qfilters.add(new QFilter("treeentryentity.producttype", "=", "C"));
        qfilters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        qfilters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
        List<Long> orderEntryIds = entity.getDynamicObjectCollection("treeentryentity").stream()
                .map(k -> k.getLong("orderentryid")).collect(Collectors.toList());
        qfilters.add(new QFilter("treeentryentity.id", "not in", orderEntryIds));

        showParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        // The "draw" action id routes the list's returned selection to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "draw");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Handles the draw selection. It rejects the whole batch if it would exceed LIMIT, otherwise
     * fills rows from the selected entry keys, dropping nulls, and then locks the draw-related
     * fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase("draw", actionKey)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                //判断是否超过500条限制
                int existingRowCount = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").size();
                if (existingRowCount + rows.size() > LIMIT) {
                    //选单数量超过%s条限制,请重新选择。
                    getView().showTipNotification(String.format(ResManager.loadKDString("选单数量超过%s条限制,请重新选择。",
                            "MftOrderPickPairPlugin4", "mmc-pom-formplugin"), LIMIT));
                    return;
                }
                List<Long> entryIds = rows.stream()
                        .map(k -> (Long) k.getEntryPrimaryKeyValue())
                        .filter(Objects::nonNull).collect(Collectors.toList());
                showEntry(entryIds);
                afterDrawRule();
            }
        }
    }

    /**
     * Makes department and both mode fields read-only once rows are drawn. initDrawRule unlocks
     * them when the last row is deleted or an org switch is confirmed.
     */
    private void afterDrawRule() {
        getView().setEnable(false, new String[]{"s_producedept", "manualmode", "automode"});
    }

    private void initDrawRule() {
        getView().setEnable(true, new String[]{"s_producedept", "manualmode", "automode"});
    }

    /**
     * Creates one form row per selected order entry and copies header and entry values onto it. In
     * auto mode, autopickqty is the smaller of the computed maximum sets and the entry qty.
     */
    private void showEntry(List<Long> selectEntryIds) {

        boolean autoMode = (boolean) getModel().getValue("automode");
        /**
         * 一次性加载目标工单数据，统一计算可领物料套数
         */

        DynamicObject[] orderEntity = BusinessDataServiceHelper.load("pom_mftorder",
                ORDER_FIELD,
                new QFilter[]{new QFilter("treeentryentity.id", "in", selectEntryIds)});
        // Loads whole orders containing any selected entry, so unselected sibling entries must be
        // removed before rows are created and quantities computed.
        if (orderEntity != null) {
            for (DynamicObject order : orderEntity) {
                DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                entrys.removeIf(e -> !selectEntryIds.contains(e.getLong("id")));
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Rows are filled between beginInit and endInit. The updateView call at the end
            // refreshes the grid with them.
            model.beginInit();
            Map<String, BigDecimal> entrysMaxPickQty = new HashMap<>(orderEntity.length);
            // The map stays empty in manual mode, so no autopickqty is written and the user enters
            // manupickqty instead.
            if (autoMode) {
                entrysMaxPickQty = CalPickMaterialUtils.calPickPairs(Arrays.asList(orderEntity), true);
            }

            for (int i = 0; i < orderEntity.length; i++) {
                DynamicObject order = orderEntity[i];
                DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : orderEntrys) {
                    //新建一个分录行
                    int rowIndex = getModel().createNewEntryRow("treeentryentity");
                    getModel().setValue("orderid", order.getPkValue(), rowIndex);
                    getModel().setValue("billno", order.get("billno"), rowIndex);
                    getModel().setValue("transactiontype", order.get("transactiontype"), rowIndex);
                    getModel().setValue("orderentryid", entry.getPkValue(), rowIndex);
                    getModel().setValue("targetseq", entry.get("seq"), rowIndex);
                    getModel().setValue("material", entry.get("material"), rowIndex);
                    getModel().setValue("producedept", entry.get("producedept"), rowIndex);
                    getModel().setValue("unit", entry.get("unit"), rowIndex);
                    getModel().setValue("qty", entry.get("qty"), rowIndex);
                    getModel().setValue("baseunit", entry.get("baseunit"), rowIndex);
                    getModel().setValue("baseqty", entry.get("baseqty"), rowIndex);
                    getModel().setValue("bomid", entry.get("bomid"), rowIndex);
                    getModel().setValue("planstatus", entry.get("planstatus"), rowIndex);
                    getModel().setValue("taskstatus", entry.get("taskstatus"), rowIndex);
                    getModel().setValue("bizstatus", entry.get("bizstatus"), rowIndex);
                    getModel().setValue("pickingpairs", entry.get("pickingpairs"), rowIndex);
                    // The lookup key is "billno@entryPk", which must match the keys returned by
                    // calPickPairs.
                    String key = order.getString("billno") + "@" + entry.getPkValue();
                    if (autoMode && entrysMaxPickQty.containsKey(key)) {
                        // Caps the computed sets at the ordered qty. With a computed 120 and a qty
                        // of 100 it writes 100, and with a computed 40 and a qty of 100 it writes
                        // 40.
                        BigDecimal maxPickQty = entrysMaxPickQty.get(key)
                                .compareTo(entry.getBigDecimal("qty")) < 0 ? entrysMaxPickQty.get(key)
                                : entry.getBigDecimal("qty");
                        //自动领料套数
                        getModel().setValue("autopickqty", maxPickQty, rowIndex);
                    }
                }
            }

            model.endInit();
        }
        getView().updateView("treeentryentity");
    }

    /**
     * For the department picker, the list is restricted to the queried ids, subordinate orgs are
     * included, and only one can be picked. An empty id set leaves the list unrestricted. For the
     * org picker, subordinate orgs are included.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        if ("s_producedept".equals(source)) {
            Set<Long> idSet = queryProducedeptList();
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("id", "in", idSet));
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }
        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
    }

    /**
     * Collects candidate department ids for the current org (0 when none). It first takes
     * workshoporg from audited, enabled mpdm_workshopsetup records within the org's base-data
     * scope. When none exist, it falls back to the org service's getAllToOrg result for the fixed
     * arguments shown.
     */
    private Set<Long> queryProducedeptList() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        List<QFilter> qfs = new ArrayList<>(16);
        qfs.add(new QFilter("status", "=", "C"));
        qfs.add(new QFilter("enable", "=", "1"));
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
        if (qFilter != null) {
            qfs.add(qFilter);
        }
        Set<Long> idSet = new HashSet<>(16);
        // try-with-resources closes the DataSet after iteration.
        try (DataSet col = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProducedeptBoolean",
                "mpdm_workshopsetup", "workshoporg",
                qfs.toArray(new QFilter[0]), null)) {
            if (!col.isEmpty()) {
                for (Row obj : col) {
                    idSet.add(obj.getLong("workshoporg"));
                }
            } else {
                idSet = Sets.newHashSet(OrgUnitServiceHelper
                        .getAllToOrg("15", "01", orgId));
            }
        }
        return idSet;
    }

    /**
     * 设置主组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A calcDefaultValue of 0 means no default org, and the field is then left empty.
        Long id = new MainOrgProp().calcDefaultValue(this.getModel());
        if (id != 0) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
            this.getModel().getDataEntity().set("org", org);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // An org change with a previous value either asks to confirm a switch, or, if cleared,
        // shows an error and restores the old value at once. The first assignment, where oldValue
        // is null, and the plugin's own restores, which run with ORG_RESET set, skip this.
        String proName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        //生产组织重置标志位
        String reset = this.getPageCache().get(ORG_RESET);
        if ("org".equals(proName) && !StringUtils.equals("true", reset) && oldValue != null) {
            //生产组织
            if (newValue != null) {
                // The old org key is stored before the dialog opens, because the dialog is
                // answered later in confirmCallBack, after the model already holds the new org.
                getPageCache().put(ORG_OLD_VALUE, String.valueOf(((DynamicObject) oldValue).getPkValue()));
                getView().showConfirm(ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？",
                        "MftOrderPickPairPlugin5", "mmc-pom-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("org", this));
            } else {
                //生产组织不允许清空。
                getView().showErrorNotification(ResManager.loadKDString("生产组织不允许清空。",
                        "MftOrderPickPairPlugin6", "mmc-pom-formplugin"));
                // The flag wraps the restoring setValue, so the propertyChanged it triggers falls
                // through the reset check instead of recursing into this branch.
                this.getPageCache().put(ORG_RESET, "true");
                this.getModel().setValue("org", oldValue);
                this.getPageCache().remove(ORG_RESET);
            }
            return;
        }
        // Keeps manualmode and automode opposite. Setting either one writes the negation into the
        // other.
        if ("manualmode".equals(proName)) {
            getModel().setValue("automode", !((boolean) newValue));
        } else if ("automode".equals(proName)) {
            getModel().setValue("manualmode", !((boolean) newValue));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Confirming clears the department and all entries and unlocks the draw fields. Otherwise
        // the stored old org is reloaded from cache and set back under the ORG_RESET flag.
        if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "org")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                //组织切换确认
                getModel().setValue("s_producedept", null);
                getModel().deleteEntryData("treeentryentity");
                initDrawRule();
            } else {
                //否：放弃组织更改
                String oldOrgValue = this.getPageCache().get(ORG_OLD_VALUE);
                // With no stored old value, nothing is restored and the new org remains.
                if (StringUtils.isNotEmpty(oldOrgValue)) {
                    this.getPageCache().put(ORG_RESET, "true");
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.parseLong(oldOrgValue), "bos_org");
                    this.getModel().setValue("org", org);
                    this.getPageCache().remove(ORG_RESET);
                }
            }
        }
    }

    /**
     * The draw fields are unlocked only when the delete leaves the entry collection empty.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        DynamicObject entity = getModel().getDataEntity(true);
        if (entity.getDynamicObjectCollection("treeentryentity").size() == 0) {
            initDrawRule();
        }
    }


}
