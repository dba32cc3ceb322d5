// Stand-in for the manufacturing data module's BOTP helper: rebuilds the source links of a target
// bill's rows, pairing target and source rows whose named fields hold the same value.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public final class BotpUtils {
    private BotpUtils() {
    }

    public static void fixRowLink(String targetEntity, String targetEntryKey, String sourceEntity, String sourceEntryKey,
            String targetField, String sourceField, Long targetBillId, Long sourceBillId) {
        DynamicObject target = Host.store().load(targetEntity, targetBillId);
        DynamicObject source = Host.store().load(sourceEntity, sourceBillId);
        if (target == null || source == null) {
            return;
        }
        for (DynamicObject trow : target.getDynamicObjectCollection(targetEntryKey)) {
            for (DynamicObject l : Host.store().all("botp_link")) {
                if (targetEntity.equals(l.getString("tentity")) && Values.same(l.get("tentryid"), trow.getPkValue())) {
                    Host.store().delete("botp_link", l.getPkValue());
                }
            }
            for (DynamicObject srow : source.getDynamicObjectCollection(sourceEntryKey)) {
                if (Values.same(srow.get(sourceField), trow.get(targetField))) {
                    DynamicObject link = new DynamicObject(Host.type("botp_link"));
                    link.set("sentity", sourceEntity);
                    link.set("sbillid", sourceBillId);
                    link.set("sentry", sourceEntryKey);
                    link.set("sentryid", srow.getPkValue());
                    link.set("tentity", targetEntity);
                    link.set("tbillid", targetBillId);
                    link.set("tentryid", trow.getPkValue());
                    Host.store().save(link);
                    Host.log("linked " + targetEntity + " " + targetBillId + "/" + trow.getPkValue() + " <- " + sourceEntity
                            + " " + sourceBillId + "/" + srow.getPkValue());
                }
            }
        }
    }
}
