package kd.mmc.pom.common.mro.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Shared rules of the maintenance cards (non-routine cards and supplementary work sheets): the
 * org's MRO parameters (pom_mroparameter), the seal holders (pom_mroseal), the default transaction
 * type and the newest card.
 */
public final class MRONRCUtils {
    private MRONRCUtils() {
    }

    /** Whether the org's parameters require card users to hold a seal. */
    public static boolean getSysIsAuth(DynamicObject org) {
        // A null org reads as no seal requirement, and no parameter query is made.
        return org != null && parameter(org.getPkValue(), "sealauth");
    }

    /** The users of the enabled seals, who may sign supplementary work sheets and non-routine cards. */
    public static List<Long> getSwsAndNrcSealUserIds() {
        List<Long> ids = new ArrayList<>(16);
        // Only enabled seals count, and each seal adds its user, so a user holding several enabled
        // seals appears several times. No enabled seal gives an empty list.
        for (DynamicObject seal : QueryServiceHelper.query("pom_mroseal", "user", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})) {
            ids.add(seal.getLong("user"));
        }
        return ids;
    }

    /** Whether the current org lets a non-routine card change its source order. */
    public static Boolean readNRCIsModifySrcOrderParam() {
        return parameter(RequestContext.get().getOrgId(), "nrcmodifysrcorder");
    }

    private static boolean parameter(Object orgId, String key) {
        // Only the asked switch is selected. An org without a parameter row reads every switch as
        // false.
        DynamicObject param = QueryServiceHelper.queryOne("pom_mroparameter", key, new QFilter[]{new QFilter("org", "=", orgId)});
        return param != null && param.getBoolean(key);
    }

    /** The card created last. */
    public static DynamicObject getNewData(DynamicObject[] cards) {
        DynamicObject newest = null;
        for (DynamicObject card : cards) {
            Date time = card.getDate("createtime");
            // Only a strictly later time replaces the current card, so on equal times the card
            // earlier in the array wins. An empty array gives null.
            if (newest == null || (time != null && time.after(newest.getDate("createtime")))) {
                newest = card;
            }
        }
        return newest;
    }

    /**
     * The id of the org's default production transaction type of the given kind: the one enabled,
     * audited default mpdm_transactproduct the org may use, or null when there is none or several.
     */
    public static Object getDefaultTransId(Long orgId, Long transactionTypeId) {
        QFilter filter = new QFilter("isfault", "=", "1");
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
        filter.and(new QFilter("transactiontype", "=", transactionTypeId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] types = BusinessDataServiceHelper.load("mpdm_transactproduct", "id", new QFilter[]{filter});
        // Zero or several matches both give null, so the caller gets an id only when exactly one
        // type qualifies.
        return types.length == 1 ? types[0].getPkValue() : null;
    }
}
