package kd.mmc.pom.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Child orders of a production order line: the bill, business and transaction types they get,
 * the old ones to delete, and their quantities, dates and receiving orgs.
 */
public final class OrderGenChildOrderUtils {
    private OrderGenChildOrderUtils() {
    }

    /**
     * The default business type of the bill type: its parameter row (in the parameter entity)
     * marked isdefault; null for none.
     */
    public static DynamicObject getDefalutBizType(String entity, Long billTypeId, String paramEntity) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(paramEntity, new QFilter[]{
            new QFilter("billtype", "=", billTypeId), new QFilter("isdefault", "=", true)});
        return param == null ? null : BusinessDataServiceHelper.loadSingleFromCache(param.getLong("biztype"), "bd_biztype");
    }

    /**
     * The transaction types the org may use for the business type and order type (P production,
     * O outsourcing, A other).
     */
    public static List<DynamicObject> getTranscationTypes(Object bizTypeId, String orderType, long orgId) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("mpdm_transactproduct",
                "id,isdefault,isconsiderloss,bomexpandconfig,bomtypes", transactionTypeFilter(bizTypeId, orderType, orgId))));
    }

    /** The first of those transaction types marked isdefault; null for none. */
    public static DynamicObject getDefaultTranscationType(Object bizTypeId, String orderType, long orgId) {
        for (DynamicObject t : getTranscationTypes(bizTypeId, orderType, orgId)) {
            if (t.getBoolean("isdefault")) {
                return t;
            }
        }
        return null;
    }

    private static QFilter[] transactionTypeFilter(Object bizTypeId, String orderType, long orgId) {
        return new QFilter[]{new QFilter("biztype", "=", bizTypeId), new QFilter("ordertype", "=", orderType),
            BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId)};
    }

    /**
     * Deletes, with the entity's delete operation, the child orders made for the order line
     * (parentorderid = the line), at every level.
     */
    public static void deleteChildOrder(String entity, Long orderId, Object billno, Object orderEntryId, String entrySeq) {
        DynamicObject[] children = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter("parentorderid", "=", orderEntryId)});
        if (children.length > 0) {
            OperationServiceHelper.executeOperate("delete", entity, children, OperateOption.create());
        }
    }

    /** Estimated scrap: the line's quantity times (100 - yield %) of the plan info; zero without one. */
    public static BigDecimal calEstscrapqty(DynamicObject orderEntry, DynamicObject materialPlan) {
        if (materialPlan == null || materialPlan.getBigDecimal("yield").signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal loss = BigDecimal.valueOf(100).subtract(materialPlan.getBigDecimal("yield"));
        return orderEntry.getBigDecimal("qty").multiply(loss).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }

    /** Planned start: the planned end less the plan info's fixed lead time (days); the end itself without one. */
    public static Date getPlanBeginDate(DynamicObject materialPlan, DynamicObject orderEntry) {
        Date end = orderEntry.getDate("planendtime");
        if (end == null || materialPlan == null) {
            return end;
        }
        return new Date(end.getTime() - materialPlan.getBigDecimal("fixedleadtime").longValue() * 24L * 3600L * 1000L);
    }

    /** The inventory orgs (view 05) the production org (view 15) hands its products to. */
    public static List<Long> getInwareOrgFilter(Long orgId) {
        return OrgUnitServiceHelper.getAllToOrg("15", "05", orgId);
    }
}
