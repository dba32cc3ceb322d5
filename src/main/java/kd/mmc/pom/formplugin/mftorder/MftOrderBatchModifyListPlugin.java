/*
 * Relinks selected production orders to their source bills from a list toolbar item, then reports
 * the counts in a confirmation box. On the "fixrowlink" click, the selected orders are loaded with
 * the fields from getMftOrderSelectFields. dealSouceAndTagData then queries the source bills once
 * per source bill type and indexes source bill ids by a type_number_seq key. Each entry of an
 * initialization order whose key is found is relinked through BotpUtils.fixRowLink. The four
 * counters are instance state written during the click and read by setTip, so setTip runs only
 * after all of them are set.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.BotpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单批量操作界面插件
 */
public class MftOrderBatchModifyListPlugin extends AbstractListPlugin {

    /**
     * -- 执行生产订单修复母子关联关系条数
     */
    private Integer executQty = 0;
    /**
     * -- 不满足条件不修复母子关联关系条数
     */
    private Integer dissatisfiedQty = 0;
    /**
     * -- 成功修复母子关联关系条数
     */
    private Integer successQty = 0;
    /**
     * -- 修复母子关联关系失败条数
     */
    private Integer falseQty = 0;

    /**
     * Handles only the "fixrowlink" item, after the base handler has run; a null source or an
     * empty selection ends the click without showing any message.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Control source = (Control) evt.getSource();
        if (source == null) {
            return;
        }
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "fixrowlink")) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            Object[] ids = selectedRows.getPrimaryKeyValues();
            if (ids.length == 0) {
                return;
            }
            // executQty counts selected ids, not loaded orders, so an id that fails to load ends
            // up in falseQty. The other two counters are reset so repeated clicks do not
            // accumulate, and falseQty is recomputed at the end.
            executQty = ids.length;
            dissatisfiedQty = 0;
            successQty = 0;
            QFilter qFilter = new QFilter("id", "in", ids);
            // Only the listed fields are loaded, so isinitbill and the entry source fields read
            // below must stay in getMftOrderSelectFields.
            DynamicObject[] mftOrders = BusinessDataServiceHelper.load("pom_mftorder", getMftOrderSelectFields(),
                new QFilter[] {qFilter});
            // The index is built before the loop, so source bills are queried per source type
            // rather than per entry.
            Map<String, Map<String, Object>> dataMap = dealSouceAndTagData(mftOrders);

            // 遍历查询到的生产订单数据
            for (DynamicObject mftOrder : mftOrders) {
                Long trgId = mftOrder.getLong("id");
                // 生产订单的是否初始化为false，则无法修复母子关联关系，不修复
                if (mftOrder.getBoolean("isinitbill")) {
                    DynamicObjectCollection treeEntryEntity = mftOrder.getDynamicObjectCollection("treeentryentity");
                    boolean fixed = false;
                    // 遍历生产订单的事实明细数据
                    for (DynamicObject entry : treeEntryEntity) {
                        StringBuilder sb = new StringBuilder(16);
                        // 按照<上游单据种类>_<上游单据编号>_<上游单据行>的顺序拼接，作为key，value为上游单据的id
                        String sourceBillType = entry.getString("sourcebilltype");
                        String sourceBillNumber = entry.getString("sourcebillnumber");
                        String sourceentrySeq = entry.getString("sourceentryseq");
                        // The key must match the text built in dealSouceAndTagData from billType,
                        // billno and the queried seq. An entry with a blank source field was left
                        // out of that index, and a null part is appended as "null" here.
                        String keyStr = sb.append(sourceBillType).append("_").append(sourceBillNumber).append("_")
                            .append(sourceentrySeq).toString();
                        Map<String, Object> idsMap = dataMap.get(keyStr);
                        if (idsMap == null || idsMap.size() == 0) {
                            continue;
                        }
                        // A found key always carries an "id" taken from the queried source row.
                        // fixRowLink receives that id, the order id, treeentryentity as the entry
                        // on both sides, and seq as the field name on both sides. It runs once per
                        // matching entry, so two entries that point at the same source bill call
                        // it twice with the same ids.
                        Long sourceId = (Long) idsMap.get("id");
                        // 调用BOTP的fixRowLink方法
                        BotpUtils.fixRowLink("pom_mftorder", "treeentryentity", sourceBillType, "treeentryentity",
                            "seq", "seq", trgId, sourceId);
                        fixed = true;
                    }
                    // An order counts once as a success when any of its entries was relinked.
                    if (fixed) {
                        successQty = successQty + 1;
                    }
                } else {
                    // Orders that are not initialization bills are only counted; none of their
                    // entries is touched.
                    dissatisfiedQty = dissatisfiedQty + 1;
                }
            }
            // Example: 5 selected, 1 not an initialization bill, 3 relinked gives 5 - 1 - 3 = 1.
            // That one covers initialization orders with no matched entry and selected ids that
            // did not load.
            falseQty = executQty - dissatisfiedQty - successQty;
            setTip();
        }
    }

    /**
     * 处理上下游数据，将源数据所需要的单据编号和行号分类
     */
    private Map<String, Map<String, Object>> dealSouceAndTagData(DynamicObject[] mftOrders) {
        // The result is keyed <type>_<billno>_<seq>, and each value is a map whose "id" is the
        // source bill id. Only initialization orders whose entries have all three source fields
        // non-blank contribute filter values.
        Set<String> numberSets = new HashSet<>(16);
        Set<Integer> seqSets = new HashSet<>(16);
        // 源单类型 -> {单据编号集合， 源单行号集合}
        Map<String, Map<String, Set>> dataMap = new HashMap<>(16);
        for (DynamicObject mftOrder : mftOrders) {
            if (mftOrder.getBoolean("isinitbill")) {
                DynamicObjectCollection treeEntryEntity = mftOrder.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeEntryEntity) {
                    String sourceBillType = entry.getString("sourcebilltype");
                    String sourceBillNumber = entry.getString("sourcebillnumber");
                    String sourceentrySeq = entry.getString("sourceentryseq");
                    if (StringUtils.isBlank(sourceBillType) || StringUtils.isBlank(sourceBillNumber)
                        || StringUtils.isBlank(sourceentrySeq)) {
                        continue;
                    }
                    // A non-numeric seq throws NumberFormatException here, which aborts the whole
                    // click before any link is fixed or any tip is shown.
                    int sourceSeq = Integer.parseInt(sourceentrySeq);
                    // 无源单类型的值
                    if (dataMap.get(sourceBillType) == null) {
                        numberSets.add(sourceBillNumber);
                        seqSets.add(sourceSeq);
                        Map<String, Set> filterMap = new HashMap<>(16);
                        filterMap.put("number", numberSets);
                        filterMap.put("seq", seqSets);
                        dataMap.put(sourceBillType, filterMap);
                    } else {
                        Map<String, Set> filterMap = dataMap.get(sourceBillType);
                        numberSets = filterMap.get("number");
                        seqSets = filterMap.get("seq");
                        numberSets.add(sourceBillNumber);
                        seqSets.add(sourceSeq);
                        filterMap.put("number", numberSets);
                        filterMap.put("seq", seqSets);
                        dataMap.put(sourceBillType, filterMap);
                    }
                }
            }
        }
        Map<String, Map<String, Object>> sourceDataMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Set>> entry : dataMap.entrySet()) {
            String billType = entry.getKey();
            Map<String, Set> valueMap = entry.getValue();
            Set number = valueMap.get("number");
            Set seq = valueMap.get("seq");
            // The filter is billno in the number set AND seq in the seq set, which is a cross
            // product. For bill A row 1 and bill B row 2 it also returns A row 2 and B row 1.
            // Those extra rows only add keys that no lookup uses, since lookups need an exact key.
            QFilter parQFilter = new QFilter("billno", "in", number);
            parQFilter.and(new QFilter("treeentryentity.seq", "in", seq));
            // The source type string is used as the entity name, so each source type must have a
            // treeentryentity entry with a seq field. try-with-resources closes each DataSet after
            // its rows are read.
            try (DataSet parMftOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType,
                "id,billno,treeentryentity.seq", new QFilter[] {parQFilter}, null)) {
                // 数据的键记为：<上游单据种类>_<上游单据编号>_<上游单据行>，值记为对应单据的id
                for (Row order : parMftOrder) {
                    StringBuilder keySb = new StringBuilder(16);
                    String billno = order.getString("billno");
                    Object sourceSeq = order.get("treeentryentity.seq");
                    // The queried seq is appended in its string form, for example type_B001_2,
                    // which must equal the sourceentryseq text that itemClick appends.
                    StringBuilder resKeySb = keySb.append(billType).append("_").append(billno).append("_").append(sourceSeq);
                    Map<String, Object> idsMap = new HashMap<>(16);
                    idsMap.put("id", order.get("id"));
                    // If two rows produce the same key, the later row's id replaces the earlier
                    // one.
                    sourceDataMap.put(resKeySb.toString(), idsMap);
                }
            }

        }
        return sourceDataMap;
    }

    /**
     * 设置提示
     */
    private void setTip() {
        // The confirm box carries the callback id "exeQtyInfo", with this plugin registered as the
        // listener.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("exeQtyInfo", this);
        StringBuilder tipsSb = new StringBuilder(16);
        String executTip = ResManager.loadKDString("执行修复母子工单关联关系的条数：", "MftOrderBatchModifyListPlugin_1",
            "mmc-pom-formplugin", new Object[0]);
        String dissatisfiedTip = ResManager.loadKDString("不满足修复母子工单关联关系的条数：",
            "MftOrderBatchModifyListPlugin_2", "mmc-pom-formplugin", new Object[0]);
        String successTip = ResManager.loadKDString("修复母子工单关联关系成功的条数：", "MftOrderBatchModifyListPlugin_3",
            "mmc-pom-formplugin", new Object[0]);
        String falseTip = ResManager.loadKDString("修复母子工单关联关系失败的条数：", "MftOrderBatchModifyListPlugin_4",
            "mmc-pom-formplugin", new Object[0]);
        String unitStr = ResManager.loadKDString("条。", "MftOrderBatchModifyListPlugin_5", "mmc-pom-formplugin",
            new Object[0]);
        // The message has four lines, one per counter, each built as label, count and unit. For
        // example, counts 5, 1, 3 and 1 appear in that order, separated by the platform line
        // separator.
        StringBuilder tips = tipsSb.append(executTip).append(executQty).append(unitStr).append(System.lineSeparator())
            .append(dissatisfiedTip).append(dissatisfiedQty).append(unitStr).append(System.lineSeparator())
            .append(successTip).append(successQty).append(unitStr).append(System.lineSeparator()).append(falseTip)
            .append(falseQty).append(unitStr);
        this.getView().showConfirm(tips.toString(), MessageBoxOptions.None, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 获取生产订单查询字段
     * 
     * @return 查询字段
     */
    private String getMftOrderSelectFields() {
        // The result is a comma-separated list. Adding the bare treeentryentity entry alongside
        // its subfields loads the entry collection that both loops iterate over.
        StringBuilder sels = new StringBuilder();
        sels.append("id");
        sels.append(",billno");
        // 是否初始化
        sels.append(",isinitbill");
        sels.append(",treeentryentity");
        sels.append(",treeentryentity.id");
        sels.append(",treeentryentity.seq");
        // 上游单据种类
        sels.append(",treeentryentity.sourcebilltype");
        // 上游单据编号
        sels.append(",treeentryentity.sourcebillnumber");
        // 上游单据行
        sels.append(",treeentryentity.sourceentryseq");
        return sels.toString();
    }
}
