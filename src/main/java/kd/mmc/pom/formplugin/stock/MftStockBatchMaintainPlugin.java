/*
 * Drives the batch maintenance form for production stock bills (pom_mftstock, entry stockentry):
 * it chooses which bills and rows are loaded, adds rows that share a replace plan to the
 * selection, fills new rows and decides for each row which fields are editable. For each row,
 * runSingleRule gathers field-to-editable choices into one map and applies them only at the end
 * through fireSetEnable. A later write for the same field replaces an earlier one in that map, so
 * the order of the steps decides the result. On load, runRule also locks jump-level rows and
 * rebuilds each row's parentseq from its parent entry's seq.
 */
package kd.mmc.pom.formplugin.stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.TriggerEventType;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bd.mpdm.formplugin.batchmaintain.AbstractBatchMaintainTpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * <strong>生产准备批量信息维护插件.</strong>
 * </p>
 *
 */
public class MftStockBatchMaintainPlugin extends AbstractBatchMaintainTpl
{
    /**
     * 默认显示字段
     */
    private static final String[] visibleField = new String[]{"supplymode", "supplierid", "supplyorgid", "warehouseid",
            "location", "isstockallot", "outorgunitid", "outwarehouseid", "outlocation", "issuemode", "isbulkmaterial",
            "isbackflush", "backflushtime", "iskeypart", "overissuecontrl", "considerminbatch", "demanddate",
            "processseq", "oprno", "childremarks", "issinhighlimit", "extraratioqty", "issinlowlimit",
            "lackraitioqty", "considerminbatch"
    };
    // 默认不显示字段
    private static final String[] unVisibleField = new String[]{"baseunitid", "baseqty"};
    // 需要放开锁定的字段
    private static final String[] unLockField = new String[]{"oprno", "XX"};
    // 关联表头字段
    private static final String[] linkedHead = new String[]{"billno", "transactiontypeid", "productid", "productname",
            "baseunitid", "baseqty", "orderentryid"};
    // 控制所有操作状态均显示
    private static final String allVisible = "init,new,edit,view,submit,audit";

    private static final int LIMIT = 2000;

    /**
     * 跳层行需锁定的字段
     */
    private final static String[] entryfields = new String[]{"qtynumerator", "qtydenominator", "fixscrap", "scraprate",
            "ecostcenter"};
    /**
     * Locked together with entryfields and batchno on jump-level rows when the form loads.
     */
    private final static String[] entryLockfields = new String[]{"materialid", "bomreversion", "qtytype",
            "iscannegative", "wastagerateformula", "isbomextend"};

    @Override
    public String getTargetEntityName()
    {
        return "pom_mftstock";
    }

    @Override
    public String getTargetEntryName()
    {
        return "stockentry";
    }

    @Override
    public String getBatchMaintainEntityName()
    {
        return "pom_stockbatchmaintain";
    }

    /**
     * Visibility and lock are decided separately. A key in visibleField is shown in every status
     * listed in allVisible, and a key in unVisibleField gets an empty status list. A key in
     * unLockField has its lock statuses cleared whether or not its visibility changed.
     */
    @Override
    protected void modifyControlAp(ControlAp controlAp)
    {
        // 设置字段默认显示
        if (Arrays.asList(visibleField).contains(controlAp.getKey()))
        {
            controlAp.setVisible(allVisible);
        }
        // 设置字段默认不显示
        else if (Arrays.asList(unVisibleField).contains(controlAp.getKey()))
        {
            controlAp.setVisible("");
        }
        // 需放开的字段锁定
        if (Arrays.asList(unLockField).contains(controlAp.getKey()))
        {
            controlAp.setLock("");
        }
    }

    @Override
    protected Set<String> getLinkedHeadField()
    {
        // Builds a new set on each call, so callers can change it without touching linkedHead.
        return new HashSet<>(Arrays.asList(linkedHead));
    }

    @Override
    protected List<QFilter> genQFilter(Long orgId)
    {
        // Loads only bills whose billstatus is A in the given org, and keeps only stockentry rows
        // whose parentid is 0.
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(new QFilter("billstatus", "=", BillStatus.A));
        qfilters.add(new QFilter("org", "=", orgId));
        qfilters.add(new QFilter("stockentry.parentid", "=", 0));
        return qfilters;
    }

    /**
     * Widens the selection so that each selected row with a replace plan pulls in every row of the
     * same bill whose plan has the same primary key. For example, selected row 5 with plan P, row
     * 6 with plan P and row 7 with plan Q adds rows 5 and 6. Rows without a plan are neither
     * widened nor added.
     */
    @Override
    protected void processSelectDate(DynamicObject[] dynamicObjects, Set<Long> selectedEntryId)
    {
        if (Objects.isNull(dynamicObjects))
        {
            return;
        }
        // Ids are collected here and merged after the loops, because adding to selectedEntryId
        // while iterating it would throw ConcurrentModificationException.
        Set<Long> replaceBind = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            DynamicObjectCollection cols = dynamicObject.getDynamicObjectCollection(getTargetEntryName());
            // A bill without the entry collection adds nothing. Otherwise its rows are indexed by
            // id below, and Collectors.toMap throws IllegalStateException if two rows share an id.
            if (Objects.isNull(cols))
            {
                continue;
            }
            // 分录id，行实体
            Map<Long, DynamicObject> pkObj = cols.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
            // 选中行有替换方案时，同一替换方案下的其他行一并加入选中
            for (Long entryId : selectedEntryId)
            {
                // A selected id that belongs to another bill is not in this bill's map and is
                // skipped.
                DynamicObject entry = pkObj.get(entryId);
                if (entry == null)
                {
                    continue;
                }
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan == null)
                {
                    continue;
                }
                for (Map.Entry<Long, DynamicObject> entryMap : pkObj.entrySet())
                {
                    DynamicObject stockReplace = entryMap.getValue().getDynamicObject("replaceplan");
                    if (stockReplace == null)
                    {
                        continue;
                    }
                    if  (replacePlan.getPkValue().equals(stockReplace.getPkValue()))
                    {
                        replaceBind.add(entryMap.getKey());
                    }
                }
            }
        }
        selectedEntryId.addAll(replaceBind);
    }

    /**
     * Copies each head-linked field from the focused row into the new row, then defaults
     * processseq to "1" and oprno to "10".
     */
    @Override
    protected void afterAddRow(DynamicObject dynamicObject, int focusRow)
    {
        Arrays.asList(linkedHead).forEach(headField -> {
            // A null property means the model has no such field, so it is not copied.
            if (getModel().getProperty(headField) != null)
            {
                dynamicObject.set(headField, getModel().getValue(headField, focusRow));
            }
        });
        dynamicObject.set("processseq", "1");
        dynamicObject.set("oprno", "10");
    }

    @Override
    protected void runSingleRule(int colRow, DynamicObject col, TriggerEventType eventType)
    {
        // Maps a field key to its editable flag for this row, with one entry per field. On
        // PROCHANGE the setControlState group is not rewritten, so only the fields set by the
        // later steps change state. Any other event leaves the map empty.
        Map<String, Boolean> viewLockInfo = new HashMap<>();
        // 首次加载、新增时 按是否跳层控制字段可编辑
        if (eventType == TriggerEventType.LOAD || eventType == TriggerEventType.ADD)
        {
            if (!col.getBoolean("isjumplevel"))
            {
                // Non-jump-level rows: the whole setControlState group becomes editable before the
                // finer checks below override single fields, for example location in
                // lockLocationField.
                setControlState(viewLockInfo, true);
            }
            else
            {
                // Jump-level rows: the group is locked, though later steps still override single
                // fields, such as issuemode in setIssueModeLock.
                setControlState(viewLockInfo, false);
            }
        }

        // 首次加载、值变化、新增时
        if (eventType == TriggerEventType.LOAD || eventType == TriggerEventType.PROCHANGE
                || eventType == TriggerEventType.ADD)
        {
            // 批次号录入
            DynamicObject materielinv = col.getDynamicObject("materielinv");
            // batchno is editable only when the row's material inventory record enables lot
            // management. A missing record locks it.
            boolean enablelot = false;
            if (materielinv != null)
            {
                enablelot = materielinv.getBoolean("enablelot");
            }
            setEnable(viewLockInfo, materielinv != null && enablelot, "batchno");

            // 按事务类型控制返工及损耗相关字段
            DynamicObject transactiontypeid = col.getDynamicObject("transactiontypeid");
            // With no transaction type, rework and the loss fields get no entry here. Otherwise
            // rework is editable only for product type D, and the three loss fields follow
            // isconsiderloss.
            if (transactiontypeid != null)
            {
                setEnable(viewLockInfo, "D".equals(transactiontypeid.getString("producttype")), "rework");
                setEnable(viewLockInfo, transactiontypeid.getBoolean("isconsiderloss"), "wastagerateformula");
                setEnable(viewLockInfo, transactiontypeid.getBoolean("isconsiderloss"), "fixscrap");
                setEnable(viewLockInfo, transactiontypeid.getBoolean("isconsiderloss"), "scraprate");
            }

            // 物料
            lockMaterialField(viewLockInfo, col, colRow);

            // 替换比例锁定
            lockUseratioField(viewLockInfo, col, colRow);

            // 设置锁定超领控制
            setEnable(viewLockInfo, "B".equals(col.getString("overissuecontrl")), "issinhighlimit", "extraratioqty",
                    "issinlowlimit", "lackraitioqty");

            // 库位
            lockLocationField(viewLockInfo, col, colRow);

            // 出库库位
            lockOutLocationField(viewLockInfo, col, colRow);

            // backflushtime is locked for transaction types of entity mpdm_transactout; otherwise
            // it follows isbackflush.
            lockFlushtimeField(viewLockInfo, col, colRow);

            // 设置辅助属性锁定
            setAuxpropLock(viewLockInfo, col, colRow);

            // Runs after setAuxpropLock, so for bulk-material rows this locks issuemode and for
            // other rows it sets issuemode editable, except where lockLimitQty locked it.
            setIssueModeLock(viewLockInfo, col, colRow);
        }

        // 设置字段可编辑锁定
        fireSetEnable(viewLockInfo, colRow);
    }

    @Override
    protected void runRule(TriggerEventType eventType)
    {
        // Base rule handling runs first. Only on LOAD does this pass over the whole entry lock
        // jump-level rows and rebuild parentseq.
        super.runRule(eventType);
        if (eventType == TriggerEventType.LOAD)
        {
            lockJumpLevelRowData();
        }
    }

    /**
     * Makes a single pass over entryentity. It locks the key fields of jump-level rows, records
     * each row's seq by its id, and sets parentseq from the parent's seq when the parent row came
     * earlier. A parent that appears later sets needLoop, and a second pass then fills the rows
     * not yet set, once seqMap is complete. Example: rows with id 10 (seq 1, no parent), 20 (seq
     * 2, parent 10), 30 (seq 3, parent 40) and 40 (seq 4, no parent) give row 20 parentseq 1 in
     * the first pass and row 30 parentseq 4 in the second.
     */
    private void lockJumpLevelRowData()
    {
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection)getModel().getValue("entryentity");
        int size = stockDymcol.size();
        Map<Long, Integer> seqMap = new HashMap<>(size);
        boolean needLoop = false;
        Set<Integer> updateSeqSet = new HashSet<>(16);
        DataEntityPropertyCollection treeEntryProperties = stockDymcol.getDynamicObjectType().getProperties();
        // If the entry type has no parentseq property, this is null and the biz-changed resets
        // below are skipped.
        IDataEntityProperty property = treeEntryProperties.get("parentseq");
        for (int i = 0; i < size; i++)
        {
            DynamicObject stockEntry = stockDymcol.get(i);
            if (stockEntry.getBoolean("isjumplevel"))
            {
                this.getView().setEnable(false, i, entryLockfields);
                this.getView().setEnable(false, i, entryfields);
                this.getView().setEnable(false, i, new String[] {"batchno"});
            }
            // 先重置父层级顺序，再按父分录重新设置
            stockEntry.set("parentseq", 0);
            Long stockId = (Long)stockEntry.getPkValue();
            Long parentStockId = stockEntry.getLong("pstockentryid");
            int seq = stockEntry.getInt("seq");
            seqMap.put(stockId, seq);
            // Rows with no parent, whether null or 0, keep the parentseq of 0 written above.
            if (parentStockId == null || parentStockId.equals(0L))
            {
                continue;
            }
            if (seqMap.containsKey(parentStockId))
            {
                this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                updateSeqSet.add(i);
                if (property != null)
                {
                    // Resets this row's biz-changed mark for the parentseq property after the
                    // model setValue.
                    stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            }
            else
            {
                needLoop = true;
            }
        }
        if (needLoop)
        {
            for (int i = 0; i < size; i++)
            {
                DynamicObject stockEntry = stockDymcol.get(i);
                Long parentStockId = stockEntry.getLong("pstockentryid");
                if (parentStockId == null || parentStockId.equals(0L))
                {
                    continue;
                }
                // add returns false for rows already set in the first pass, so only rows whose
                // parent came later are written here.
                if (updateSeqSet.add(i))
                {
                    this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                    if (property != null)
                    {
                        stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                    }
                }
            }
        }
    }

    /**
     * 对物料下的字段名进行统一处理
     *
     * @param viewLockInfo 视图操作信息
     * @param flag         true：可编辑；false：锁定
     */
    private void setControlState(Map<String, Boolean> viewLockInfo, boolean flag)
    {
        setEnable(viewLockInfo, flag, "bomversion", "childauxpropertyid", "supplymode", "supplierid", "supplyorgid",
                "warehouseid", "location", "outorgunitid", "outwarehouseid", "outlocation", "issuemode", "isbackflush",
                "backflushtime", "iskeypart", "considerminbatch", "overissuecontrl", "issinhighlimit", "extraratioqty",
                "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "setuplocation", "childremarks",
                "rejectedqty", "feedingqty", "scrapqty", "wipqty", "useqty", "cansendqty", "isstockallot",
                "isbulkmaterial");
    }

    /**
     * 汇总视图操作状态
     *
     * @param viewLockInfo 视图操作信息
     * @param enable       true：可编辑；false：锁定
     * @param field        字段
     */
    private void setEnable(Map<String, Boolean> viewLockInfo, boolean enable, String... field)
    {
        // A null varargs array records nothing, and a repeated key overwrites the earlier flag.
        if (field != null)
        {
            Arrays.asList(field).forEach(key -> {
                viewLockInfo.put(key, enable);
            });
        }
    }

    /**
     * 处理设置字段锁定、可编辑
     *
     * @param viewLockInfo 视图操作信息
     * @param changeRow    行号
     */
    private void fireSetEnable(Map<String, Boolean> viewLockInfo, int changeRow)
    {
        // An empty map means no rule ran for this event, so the view is left as it is.
        if (viewLockInfo == null || viewLockInfo.size() <= 0)
        {
            return;
        }
        List<String> trueList = new ArrayList<>(viewLockInfo.size());
        List<String> falseList = new ArrayList<>(viewLockInfo.size());
        viewLockInfo.forEach((key, enable) -> {
            if (enable)
            {
                trueList.add(key);
            }
            else
            {
                falseList.add(key);
            }
        });
        // Enabled fields are applied before locked ones. Each key sits in exactly one list, so the
        // order of the two calls does not change the result.
        this.getView().setEnable(true, changeRow, trueList.toArray(new String[1]));
        this.getView().setEnable(false, changeRow, falseList.toArray(new String[1]));
    }

    /**
     * 处理物料锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockMaterialField(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        // 替换方案
        DynamicObject replacePlan = col.getDynamicObject("replaceplan");
        // 是否新增子件
        boolean isBomExtend = col.getBoolean("isbomextend");
        // false：锁定；true：可编辑
        boolean enable = replacePlan == null && !isBomExtend ? true : false;
        // materialid, qtytype, bomreversion and entryconfiguredcode are editable only on rows that
        // have no replace plan and are not BOM-extension rows. Either condition alone locks all
        // four.
        setEnable(viewLockInfo, enable, "materialid");
        setEnable(viewLockInfo, enable, "qtytype");
        setEnable(viewLockInfo, enable, "bomreversion");
        // 物料配置编码
        setEnable(viewLockInfo, enable, "entryconfiguredcode");
    }

    /**
     * 处理替换比例锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockUseratioField(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        DynamicObject replacePlan = col.getDynamicObject("replaceplan");
        String pid = col.getString("pid");
        // useratio is editable only on rows in a replace plan whose pid is not "0". A null pid
        // also counts as not "0".
        boolean enable = replacePlan != null && !"0".equals(pid);
        setEnable(viewLockInfo, enable, "useratio");
    }

    /**
     * 处理仓库库位锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockLocationField(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        // 仓库
        Object newObj = col.getDynamicObject("warehouseid");
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        // When DyObjUtils reports an empty id, location is locked.
        if (!DyObjUtils.isEmptyId(dyObjId))
        {
            long warehouseId = dyObjId;
            // The warehouse comes from the cache. location is editable only if the warehouse has
            // isopenlocation set and the row is not jump-level.
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !col.getBoolean("isjumplevel"))
            {
                setEnable(viewLockInfo, Boolean.TRUE, "location");
            }
            else
            {
                setEnable(viewLockInfo, Boolean.FALSE, "location");
            }
        }
        else
        {
            setEnable(viewLockInfo, Boolean.FALSE, "location");
        }
    }

    /**
     * 处理出库仓库库位锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockOutLocationField(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        // 出库仓库
        Object newObj = col.getDynamicObject("outwarehouseid");
        // Only a null outbound warehouse locks outlocation here; the id is taken directly from the
        // object's primary key.
        if (newObj != null)
        {
            long warehouseId = (Long)((DynamicObject)newObj).getPkValue();
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !col.getBoolean("isjumplevel"))
            {
                setEnable(viewLockInfo, Boolean.TRUE, "outlocation");
            }
            else
            {
                setEnable(viewLockInfo, Boolean.FALSE, "outlocation");
            }
        }
        else
        {
            setEnable(viewLockInfo, Boolean.FALSE, "outlocation");
        }
    }

    /**
     * 处理倒冲时机锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockFlushtimeField(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        DynamicObject trandym = col.getDynamicObject("transactiontypeid");
        // This compares the entity type name of the referenced transaction type, not a field on
        // it.
        if (trandym != null && StringUtils.equals("mpdm_transactout", trandym.getDataEntityType().getName()))
        {
            setEnable(viewLockInfo, Boolean.FALSE, "backflushtime");
        }
        // 倒冲时机
        else if ("B".equals(col.get("isbackflush")))
        {
            // isbackflush "B" is the only value that enables backflushtime.
            setEnable(viewLockInfo, Boolean.TRUE, "backflushtime");
        }
        else
        {
            setEnable(viewLockInfo, Boolean.FALSE, "backflushtime");
        }
    }

    /**
     * 设置辅助属性 是否启用辅助属性
     * 分配方式 是否新增子件
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void setAuxpropLock(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        // 物料
        DynamicObject materialMft = col.getDynamicObject("materialid");
        // Jump-level rows return here, so isstockallotChange and lockLimitQty never run for them.
        // Their fields keep the states set earlier in runSingleRule.
        if (col.getBoolean("isjumplevel"))
        {
            return;
        }
        Boolean isbomextend = col.getBoolean("isbomextend");
        if (materialMft != null && !isbomextend)
        {
            // 获取基础资料中是否启用辅助属性
            DynamicObject material = materialMft.getDynamicObject("masterid");
            // 从缓存获取物料
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            // This goes straight to the view rather than into viewLockInfo. fireSetEnable later
            // overrides it if isstockallot is in the map, as setControlState puts it there on LOAD
            // and ADD.
            this.getView().setEnable(true, changeRow, new String[] {"isstockallot"});
            // If the cached master material is missing, childauxpropertyid keeps its state from
            // the earlier steps.
            if (material != null)
            {
                boolean isuseauxpty = material.getBoolean("isuseauxpty");
                //- 辅助属性ID
                if (isuseauxpty)
                {
                    setEnable(viewLockInfo, Boolean.TRUE, "childauxpropertyid");
                }
                else
                {
                    setEnable(viewLockInfo, Boolean.FALSE, "childauxpropertyid");
                }
            }
        }
        else
        {
            //- 辅助属性ID
            setEnable(viewLockInfo, Boolean.FALSE, "childauxpropertyid");

            //- 分配方式
            if (!StringUtils.equals("om_mftstock", this.getTargetEntityName()))
            {
                // getTargetEntityName returns "pom_mftstock", so this branch always locks
                // isstockallot.
                setEnable(viewLockInfo, Boolean.FALSE, "isstockallot");
            }
        }
        // Both calls run after the material checks, so their settings for the outbound fields,
        // overissuecontrl, issuemode and isbackflush win over earlier steps in this pass.
        isstockallotChange(viewLockInfo, col, changeRow);
        // 是否允许负库存决定超领控制、发料模式、倒冲模式是否可编辑
        lockLimitQty(viewLockInfo, col, changeRow);
    }

    /**
     * Bulk-material rows lock issuemode whatever the other checks say. Other rows enable it when
     * negative stock is not allowed or the row is jump-level. A non-jump-level row that allows
     * negative stock gets no entry here.
     */
    private void setIssueModeLock(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {

        if (col.getBoolean("isbulkmaterial"))
        {
            setEnable(viewLockInfo, Boolean.FALSE, "issuemode");
        }
        // a non-jump-level row allowing negative stock keeps issuemode C locked (lockLimitQty)
        else if (!col.getBoolean("iscannegative") || col.getBoolean("isjumplevel"))
        {
            setEnable(viewLockInfo, Boolean.TRUE, "issuemode");
        }
    }

    /**
     * 超领控制 发料模式 倒冲模式是否锁定
     *
     * @param viewLockInfo 视图操作信息
     * @param col          行
     * @param changeRow    行号
     */
    private void lockLimitQty(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        // This writes the row data as well as the lock state. A row that allows negative stock is
        // forced to issuemode C and isbackflush A, and these two fields plus overissuecontrl are
        // locked.
        if (col.getBoolean("iscannegative"))
        {
            col.set("issuemode", "C");
            col.set("isbackflush", "A");
            setEnable(viewLockInfo, Boolean.FALSE, "overissuecontrl");
            setEnable(viewLockInfo, Boolean.FALSE, "issuemode");
            setEnable(viewLockInfo, Boolean.FALSE, "isbackflush");
        }
        else
        {
            setEnable(viewLockInfo, Boolean.TRUE, "overissuecontrl");
            setEnable(viewLockInfo, Boolean.TRUE, "issuemode");
            setEnable(viewLockInfo, Boolean.TRUE, "isbackflush");
        }
    }

    /**
     * A row not allocated to production has the outbound org, warehouse and location all locked.
     * When it is allocated, org and warehouse become editable and outlocation keeps the state from
     * lockOutLocationField.
     */
    private void isstockallotChange(Map<String, Boolean> viewLockInfo, DynamicObject col, int changeRow)
    {
        //- 分配方式
        Boolean isstockallot = col.getBoolean("isstockallot");//是否分配生产
        Boolean isbomextend = col.getBoolean("isbomextend");//是否新增子件

        if (isstockallot)
        {
            setEnable(viewLockInfo, Boolean.TRUE, "outorgunitid");
            setEnable(viewLockInfo, Boolean.TRUE, "outwarehouseid");
        }
        else
        {
            setEnable(viewLockInfo, Boolean.FALSE, "outorgunitid");
            setEnable(viewLockInfo, Boolean.FALSE, "outwarehouseid");
            setEnable(viewLockInfo, Boolean.FALSE, "outlocation");
        }
    }
}
