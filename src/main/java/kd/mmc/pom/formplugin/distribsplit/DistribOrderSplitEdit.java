/*
 * Drives a dialog that splits part of a distribution plan (pom_distribplan, found by the
 * distrbplanId custom parameter) off into a new plan. On bind it shows the plan's material, unit,
 * required quantity and supply organization. The warehouse picker is narrowed to that
 * organization's initialized warehouses, and the location picker to the chosen warehouse's
 * locations. On OK it reloads the plan and builds a copy whose head and entries carry the split
 * quantity. It takes that quantity off the original head and entry rows, saves both plans in one
 * call, and returns true to the parent before closing.
 */
package kd.mmc.pom.formplugin.distribsplit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 拆分调拨订单。
 */
public class DistribOrderSplitEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 物料
     */
    private static final String MATERIAL = "material";
    /**
     * 单位
     */
    private static final String UNIT = "unit";
    /**
     * 需求数量
     */
    private static final String REQQTY = "reqqty";
    /**
     * 拆分数量
     */
    private static final String SPLITQTY = "splitqty";
    /**
     * 供应组织
     */
    private static final String SUPPLYORG = "supplyorg";
    /**
     * 拆分后仓库
     */
    private static final String WAREHOUSE = "warehouse";
    /**
     * 拆分后库位
     */
    private static final String STOCKLOCAT = "stocklocat";
    /**
     * 确定
     */
    private static final String BTNOK = "btnok";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The plan is loaded fresh from the database here and loaded again on OK, so nothing read
        // here is kept for the save. Without distrbplanId the fields stay empty.
        DynamicObject distrbPlanObj = getDistrbPlanObj();
        if (null == distrbPlanObj) {
            return;
        }
        IDataModel model = this.getModel();
        // The values are written between beginInit and endInit, so they are set as initial data
        // rather than as user edits. updateCache then stores the model state.
        model.beginInit();
        model.setValue(MATERIAL, distrbPlanObj.getDynamicObject(MATERIAL));
        model.setValue(UNIT, distrbPlanObj.getDynamicObject(UNIT));
        model.setValue(REQQTY, distrbPlanObj.getBigDecimal(REQQTY));
        model.setValue(SUPPLYORG, distrbPlanObj.getDynamicObject(SUPPLYORG));
        model.endInit();
        model.updateCache();

        this.getView().updateView(REQQTY);
        this.getView().updateView(SUPPLYORG);
    }

    @Override
    public void registerListener(EventObject e) {
        // OK is wired as a click, and both base data fields get a before-F7 hook that adds list
        // filters.
        this.addClickListeners(BTNOK);
        this.addF7Listener(WAREHOUSE, STOCKLOCAT);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (WAREHOUSE.equals(fieldKey)) {
            warehouseBeforeF7Select(e);
        } else if (STOCKLOCAT.equals(fieldKey)) {
            this.locationBeforeF7Select(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equalsIgnoreCase(key)) {
            this.btnOkClick();
        }
    }

    /**
     * 添加F7字段监听
     */
    private void addF7Listener(String... baseDataKeys) {
        IFormView view = this.getView();
        for (String baseDataKey : baseDataKeys) {
            BasedataEdit basedataEdit = view.getControl(baseDataKey);
            // This plugin is the listener itself, so beforeF7Select dispatches by the field's
            // property name.
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 仓库F7选择-触发
     */
    private void warehouseBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(model, SUPPLYORG);
        if (null == supplyOrg) {
            return;
        }
        // Null ids from the helper are dropped, and duplicates collapse in the set.
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(supplyOrg.getLong("id"));
        Set<Long> ids = Arrays.stream(warehouseids).filter(x -> null != x).collect(Collectors.toSet());

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // A non-empty set restricts the picker to those warehouses. When none qualify, an id = 0
        // filter is added so the list is not left unrestricted.
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilters.add(new QFilter("id", "in", ids));
        } else {
            // 没有查询到满足条件的仓库
            qFilters.add(new QFilter("id", "=", 0L));
        }
    }

    /**
     * 库位F7选择-触发
     */
    private void locationBeforeF7Select(BeforeF7SelectEvent e) {
        // 只能选择该仓库底下的库位
        IDataModel model = this.getModel();
        DynamicObject warehouse = DynamicObjDataUtil.getDataModelDynamicObjectData(model, WAREHOUSE);
        // Locations depend on the warehouse, so the picker is cancelled with a tip until a
        // warehouse is entered.
        if (null == warehouse) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入拆分后仓库。", "DistribOrderSplitEdit_0", "mmc-pom-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The model's warehouse is reloaded as a full bd_warehouse so its entryentity rows and
        // their location references are available. Rows without a location are skipped, and the
        // rest give distinct location pks.
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        Set<Object> locationSet = col.stream().filter(x -> null != x.getDynamicObject("location"))
            .map(x -> x.getDynamicObject("location").getPkValue()).collect(Collectors.toSet());
        // 该仓库的库位加入过滤条件
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationSet);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * 确定
     */
    private void btnOkClick() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 拆分数量
        BigDecimal splitQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        BigDecimal reqQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, REQQTY);
        // Accepts only 0 < splitQty < reqQty, where reqQty is the model value shown at bind. For
        // example, with reqQty 10, a splitQty of 4 passes, while 0 or 10 shows the tip.
        if (splitQty.compareTo(BigDecimal.ZERO) > 0 && splitQty.compareTo(reqQty) < 0) {
            DynamicObject distrbPlanObj = getDistrbPlanObj();
            if (distrbPlanObj == null) {
                return;
            }
            DynamicObjectType dynamicObjectType = distrbPlanObj.getDynamicObjectType();
            // The new plan starts empty with the original's type, and the head and entry builders
            // below fill it in. Both objects then go to a single save call, so the reduced
            // original and the new plan are saved together.
            DynamicObject distribPlanObjNew = new DynamicObject(dynamicObjectType);
            // 更新表头信息
            buildNewObjHeadInfo(distrbPlanObj, dynamicObjectType, distribPlanObjNew);
            // 更新备料分录行
            buildNewObjEntryInfo(distrbPlanObj, distribPlanObjNew);
            SaveServiceHelper.save(new DynamicObject[] {distrbPlanObj, distribPlanObjNew});

            // Returning true tells the parent form that a split was saved.
            view.returnDataToParent(Boolean.TRUE);
            view.close();
        } else {
            view.showTipNotification(
                ResManager.loadKDString("拆分数量必须大于零，小于需求数量。", "DistribOrderSplitEdit_1", "mmc-pom-formplugin", new Object[0]));
        }

    }

    /**
     * 获取调拨单
     */
    private DynamicObject getDistrbPlanObj() {
        // The cast expects the parameter as a Long. A missing parameter yields null, and callers
        // then stop.
        Long distrbplanId = (Long)this.getView().getFormShowParameter().getCustomParam("distrbplanId");
        if (null == distrbplanId) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(distrbplanId, "pom_distribplan");
    }

    /**
     * 更新表头信息
     */
    private void buildNewObjHeadInfo(DynamicObject distrbPlanObj, DynamicObjectType dynamicObjectType, DynamicObject distribPlanObjNew) {
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // id is excluded so the new plan gets its own key. entryentity is excluded because entries
        // are rebuilt row by row in buildNewObjEntryInfo.
        Set<String> headExcludeProps = new HashSet<>(16);
        // 排除掉主键和分录，剩下的复制原来的调拨订单的信息
        headExcludeProps.add("id");
        headExcludeProps.add("entryentity");
        // 表头信息-复制原来的信息
        cloneDynamicObj(distrbPlanObj, distribPlanObjNew, properties, headExcludeProps);
        // 单据编号
        String billno =
            CodeRuleServiceHelper.getNumber("pom_distribplan", distribPlanObjNew, String.valueOf(RequestContext.get().getOrgId()));
        // The code rule is given the new object after its head is copied, along with the current
        // request's org id. The billno copied from the original is overwritten here.
        distribPlanObjNew.set("billno", billno);
        // The head quantity is moved. With the original's stored reqqty 10 and splitQty 4, the new
        // plan gets 4 and the original is set to 6 below.
        BigDecimal splitQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        // 需求数量
        distribPlanObjNew.set("reqqty", splitQty);
        // 填充创建人，创建日期，为单据创建人，创建时间，当前登录人和当前时间
        distribPlanObjNew.set("creator", RequestContext.get().getUid());
        distribPlanObjNew.set("createtime", KDDateUtils.now());
        // 拆分后仓库
        distribPlanObjNew.set("warehouse", DynamicObjDataUtil.getDataModelDynamicObjectData(model, WAREHOUSE));
        // 拆分后库位
        distribPlanObjNew.set("stocklocat", DynamicObjDataUtil.getDataModelDynamicObjectData(model, STOCKLOCAT));
        // 更新原调拨订单的需求数量
        distrbPlanObj.set("reqqty", distrbPlanObj.getBigDecimal("reqqty").subtract(splitQty));
    }

    /**
     * 复制动态类型对象里的值到新的动态类型对象
     */
    private void cloneDynamicObj(DynamicObject source, DynamicObject target, DataEntityPropertyCollection properties,
        Set<String> excludeProps) {
        // Each property of the given type is read from source and set on target by name, except
        // those in excludeProps.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (excludeProps.contains(propName)) {
                // 排除字段不需要处理
                continue;
            }
            target.set(propName, source.get(propName));
        }
    }

    /**
     * 更新分录信息
     */
    private void buildNewObjEntryInfo(DynamicObject distrbPlanObj, DynamicObject distribPlanObjNew) {
        IDataModel model = this.getModel();
        // 备料分录
        DynamicObjectCollection entryentity = distrbPlanObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryentityNew = distribPlanObjNew.getDynamicObjectCollection("entryentity");
        DynamicObjectType docEntryType = entryentity.getDynamicObjectType();
        DataEntityPropertyCollection entryProps = docEntryType.getProperties();
        // 需要拆分掉的数量
        BigDecimal splitQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, SPLITQTY);
        // Rows are taken from the last entry backwards, and seq numbers the new plan's rows from 1
        // in that order.
        int seq = 0;
        // The loop has no update clause, because i moves only when a row is fully moved and
        // removed. It stops when the quantity left to move reaches zero or the entries run out.
        for (int i = entryentity.size() - 1; i >= 0 && splitQty.compareTo(BigDecimal.ZERO) > 0;) {
            DynamicObject entryRow = entryentity.get(i);
            // 新增一行
            DynamicObject newEntryRow = entryentityNew.addNew();
            Set<String> entryExcludeProps = new HashSet<>(16);
            entryExcludeProps.add("id");
            entryExcludeProps.add("entryentity_lk");
            // 复制分录
            cloneDynamicObj(entryRow, newEntryRow, entryProps, entryExcludeProps);
            seq++;
            newEntryRow.set("seq", seq);
            // 需求数量
            BigDecimal rqty = entryRow.getBigDecimal("rqty");
            // Example with entries rqty 5, 3, 4 and splitQty 6. The last row (4) is moved whole
            // and removed, leaving 2. The next row (3) is larger, so it keeps 1, the new row gets
            // 2, and the loop breaks. The new plan ends with rows 4 and 2, and the original keeps
            // 5 and 1.
            if (rqty.compareTo(splitQty) > 0) {
                entryRow.set("rqty", entryRow.getBigDecimal("rqty").subtract(splitQty));
                newEntryRow.set("rqty", splitQty);
                break;
            }
            // A row whose rqty is at most the remaining quantity is moved whole and removed from
            // the original. An exact match leaves 0, which ends the loop.
            splitQty = splitQty.subtract(rqty);
            entryentity.remove(i);
            --i;
        }
    }
}
