/*
 * Once a conversion has built the target delivery plans, this plugin clears every header field
 * mapped from a discrete dimension, except the ones the delivery type's merge dimension lists.
 * afterConvert rebuilds the dimension-to-field map and then passes each target entity of the main
 * type to clearHead. clearHead reads the entity's distrtype, loads its merge dimension from the
 * cache through getMergeDimension, collects the fields to keep and sets the remaining mapped
 * fields to null. The map is instance state, so it must be filled before clearHead runs.
 */
package kd.mmc.pom.formplugin.distribplan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 配送指令相关字段转换插件
 */
public class DistribPlanConvertPlugIn extends AbstractConvertPlugIn {

    /**
     * 离散维度与配送指令的字段关系
     */
    private Map<String, String> dimensionRelFieldMap = new HashMap<>(16);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // 初始化离散维度关系
        initDefaultRelFieldMap();
        // initDefaultRelFieldMap must run first, because getDimensionRelFieldMap returns the field
        // it just filled; the assignment only swaps maps when an override of that public getter
        // returns a different one.
        dimensionRelFieldMap = getDimensionRelFieldMap();
        // 清空非合并维度的表头字段
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            clearHead(dataEntity);
        }
    }

    /**
     * 获取离散维度与配送指令的字段关系（分录）
     *
     * @return Map
     */
    public Map<String, String> getDimensionRelFieldMap() {
        return dimensionRelFieldMap;
    }

    /**
     * 初始化默认离散维度与配送指令的字段关系
     */
    private void initDefaultRelFieldMap() {
        // A fresh map on every call, so repeated conversions never carry entries over from an
        // earlier run.
        dimensionRelFieldMap = new HashMap<>(16);
        // Keys are compared with the attridentif values of the merge dimension's entry rows, and
        // values are header field keys on the delivery plan; there are 22 entries with distinct
        // values.
        dimensionRelFieldMap.put("entryentity.material", "material");
        dimensionRelFieldMap.put("entryentity.baseunit", "unit");
        dimensionRelFieldMap.put("entryentity.billnumber", "mftno");
        dimensionRelFieldMap.put("entryentity.prodmtno", "prodmaterial");
        dimensionRelFieldMap.put("entryentity.produnit", "produnit");
        dimensionRelFieldMap.put("entryentity.workprocd", "workproc");
        dimensionRelFieldMap.put("entryentity.workcenter", "workcenter");
        dimensionRelFieldMap.put("entryentity.workstation", "workstation");

        dimensionRelFieldMap.put("entryentity.productionorgunit", "reqorg");
        dimensionRelFieldMap.put("entryentity.supplyorgunit", "supplyorg");
        dimensionRelFieldMap.put("entryentity.instock", "warehouse");
        dimensionRelFieldMap.put("entryentity.inposition", "stocklocat");
        dimensionRelFieldMap.put("entryentity.projectnumber", "project");
        dimensionRelFieldMap.put("entryentity.isbackflush", "backflush");
        dimensionRelFieldMap.put("entryentity.outstock", "calloutwarehouse");
        dimensionRelFieldMap.put("entryentity.outposition", "calloutstocklocat");
        dimensionRelFieldMap.put("entryentity.outstockorg", "calloutorg");
        dimensionRelFieldMap.put("entryentity.onorderbillno", "onorderbillno");
        dimensionRelFieldMap.put("entryentity.transactiontypeid", "transactiontypeid");

        dimensionRelFieldMap.put("entryentity.zhny_storeman", "zhny_headstoreman");
        dimensionRelFieldMap.put("entryentity.zhny_is_setsupplier", "zhny_headissetsupplier");
        dimensionRelFieldMap.put("entryentity.zhny_entrysupplier", "zhny_headsupplier");
    }

    /**
     * 清空配送指令中非离散维度字段值
     *
     * @param dataEntity 配送指令
     */
    private void clearHead(DynamicObject dataEntity) {
        List<String> existField = new ArrayList<>(16);
        DynamicObject distrtype = dataEntity.getDynamicObject("distrtype");
        if (distrtype != null) {
            // When distrtype is null or has no merge dimension, existField stays empty and every
            // mapped field present on the entity is cleared.
            DynamicObject dimensionObj = getMergeDimension(distrtype.getLong("id"));
            if (dimensionObj != null) {
                DynamicObjectCollection entryentity = dimensionObj.getDynamicObjectCollection("entryentity");
                List<String> group = entryentity.stream().map(o -> o.getString("attridentif"))
                        .collect(Collectors.toList());
                for (String dimension : group) {
                    // An attridentif with no entry in the map returns null and is skipped, so an
                    // unknown dimension keeps nothing.
                    String field = dimensionRelFieldMap.get(dimension);
                    if (StringUtils.isNotEmpty(field)) {
                        existField.add(field);
                    }
                }
            }
        }
        Collection<String> allFields = dimensionRelFieldMap.values();
        // Example: a merge dimension that lists entryentity.material and entryentity.instock keeps
        // material and warehouse, and the other 20 mapped fields are nulled wherever the type
        // defines them.
        List<String> clearField = allFields.stream()
                .filter(o -> !existField.contains(o))
                .collect(Collectors.toList());
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        for (String field : clearField) {
            // This check skips mapped fields, such as the zhny_ ones, that the target type does
            // not declare, so set is never called on a missing property.
            if (dynamicObjectType.getProperty(field) != null) {
                dataEntity.set(field, null);
            }
        }
    }

    /**
     * 获取配送类型合并维度
     *
     * @param id 配送类型ID
     * @return DynamicObject
     */
    private DynamicObject getMergeDimension(long id) {
        // Only the mergedimension.id column is loaded, which is enough to decide whether a second
        // lookup is needed.
        DynamicObject distrtype = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_distrtype",
                "mergedimension.id");
        Long mergedimensionId = distrtype.getLong("mergedimension.id");
        DynamicObject mergedimension = null;
        // An id of zero or less means no merge dimension is set, so null is returned and the
        // caller clears all mapped fields.
        if (mergedimensionId > 0) {
            mergedimension = BusinessDataServiceHelper.loadSingleFromCache(mergedimensionId, "mpdm_mergedimension");
        }
        return mergedimension;
    }
}
