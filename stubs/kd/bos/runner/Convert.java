// Host platform stand-in: a push (BOTP) from source bills to new target bills. Head fields and
// entry fields of the same name are copied (not ids, numbers or status); entry rows go to the
// entry of the same name, else to the target's only entry, with a source link row in the target
// entry's "<entry>_lk" rows where it has them. The convert plug-ins the target's metadata names
// ("convert") run after, links are recorded for tracking, and targets are saved when asked.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class Convert {
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "seq", "pid", "billno", "billstatus"));

    private Convert() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        MainEntityType tgtType = Host.type(target);
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            byBill.computeIfAbsent(Values.normalizePk(r.getPrimaryKeyValue()), k -> new ArrayList<>()).add(r);
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        List<Object[]> links = new ArrayList<>();
        for (Map.Entry<Object, List<ListSelectedRow>> e : byBill.entrySet()) {
            DynamicObject src = Host.store().load(source, e.getKey());
            if (src == null) {
                reports.add(new SourceBillReport(e.getKey(), null, false, "source bill not found"));
                continue;
            }
            DynamicObject tgt = new DynamicObject(tgtType);
            copyFields(src, tgt);
            Set<Object> entryPks = new HashSet<>();
            for (ListSelectedRow r : e.getValue()) {
                if (r.getEntryPrimaryKeyValue() != null) {
                    entryPks.add(Values.normalizePk(r.getEntryPrimaryKeyValue()));
                }
            }
            for (IDataEntityProperty ip : src.getDynamicObjectType().getProperties()) {
                DynamicProperty sp = (DynamicProperty) ip;
                if (!"entry".equals(sp.getKind())) {
                    continue;
                }
                DynamicProperty tp = targetEntry(tgtType, sp.getName());
                if (tp == null) {
                    continue;
                }
                for (DynamicObject srow : src.getDynamicObjectCollection(sp.getName())) {
                    if (!entryPks.isEmpty() && !entryPks.contains(Values.normalizePk(srow.getPkValue()))) {
                        continue;
                    }
                    DynamicObject trow = tgt.getDynamicObjectCollection(tp.getName()).addNew();
                    copyFields(srow, trow);
                    String lk = tp.getName() + "_lk";
                    if (tp.getItemType().getProperty(lk) != null) {
                        DynamicObject lkRow = trow.getDynamicObjectCollection(lk).addNew();
                        lkRow.set(lk + "_stableid", EntityMetadataCache.loadTableDefine(source, sp.getName()).getTableId());
                        lkRow.set(lk + "_sbillid", src.getPkValue());
                        lkRow.set(lk + "_sid", srow.getPkValue());
                    }
                    links.add(new Object[]{src.getPkValue(), sp.getName(), srow.getPkValue(), tgt, tp.getName(), trow});
                }
            }
            if (entryPks.isEmpty()) {
                links.add(new Object[]{src.getPkValue(), null, null, tgt, null, null});
            }
            targets.add(tgt);
            reports.add(new SourceBillReport(src.getPkValue(), src.containsProperty("billno") ? src.getString("billno") : null, true, null));
        }
        runPlugins(source, target, targets);
        ConvertOperationResult result = new ConvertOperationResult();
        result.setBillReports(reports);
        result.setSuccess(!targets.isEmpty());
        result.setTargetDataObjects(targets);
        Set<Object> ids = new java.util.LinkedHashSet<>();
        List<String> pages = new ArrayList<>();
        for (DynamicObject t : targets) {
            if (args.isAutoSave()) {
                Host.store().save(t);
                ids.add(t.getPkValue());
            } else {
                pages.add("page" + Host.nextId());
            }
        }
        for (Object[] l : links) {
            DynamicObject t = (DynamicObject) l[3];
            DynamicObject link = new DynamicObject(Host.type("botp_link"));
            link.set("sentity", source);
            link.set("sbillid", l[0]);
            link.set("sentry", l[1]);
            link.set("sentryid", l[2]);
            link.set("tentity", target);
            link.set("tbillid", t.getPkValue());
            link.set("tentryid", l[5] == null ? null : ((DynamicObject) l[5]).getPkValue());
            Host.store().save(link);
        }
        result.setTargetBillIds(ids);
        result.setCachePageIds(pages);
        result.setMessage(targets.isEmpty() ? "nothing pushed" : null);
        for (DynamicObject t : targets) {
            Host.log("pushed " + source + " -> " + target + " " + com.alibaba.fastjson.JSON.toJSONString(Runner.dump(t)));
        }
        if (!targets.isEmpty() && !args.getCustomParams().isEmpty()) {
            Host.log("push params " + Host.show(args.getCustomParams()));
        }
        return result;
    }

    private static DynamicProperty targetEntry(DynamicObjectType tgtType, String srcEntry) {
        DynamicProperty same = tgtType.getProperty(srcEntry);
        if (same != null && "entry".equals(same.getKind())) {
            return same;
        }
        DynamicProperty only = null;
        for (IDataEntityProperty ip : tgtType.getProperties()) {
            if ("entry".equals(((DynamicProperty) ip).getKind())) {
                if (only != null) {
                    return null;
                }
                only = (DynamicProperty) ip;
            }
        }
        return only;
    }

    private static void copyFields(DynamicObject src, DynamicObject tgt) {
        DynamicObjectType tt = tgt.getDynamicObjectType();
        for (IDataEntityProperty ip : src.getDynamicObjectType().getProperties()) {
            DynamicProperty sp = (DynamicProperty) ip;
            DynamicProperty tp = tt.getProperty(sp.getName());
            if (NOT_COPIED.contains(sp.getName().toLowerCase()) || "entry".equals(sp.getKind()) || !src.hasValue(sp.getName())
                    || (tp == null && !tt.isDynamic()) || (tp != null && "entry".equals(tp.getKind()))) {
                continue;
            }
            Object v = src.get(sp.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = tgt.getDynamicObjectCollection(sp.getName());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    to.addNew().set("fbasedataid", r.get("fbasedataid"));
                }
            } else {
                tgt.set(sp.getName(), v);
            }
        }
    }

    private static void runPlugins(String source, String target, List<DynamicObject> targets) {
        JSONObject meta = Meta.read(target);
        JSONArray names = meta == null ? null : meta.getJSONArray("convert");
        if (names == null || targets.isEmpty()) {
            return;
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (DynamicObject t : targets) {
            set.add(target, new ExtendedDataEntity(t));
        }
        for (Object n : names) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(n.toString()).getDeclaredConstructor().newInstance();
                p.init(Host.type(source), Host.type(target));
                p.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether an entry row of the bill was pushed on. */
    public static boolean isPushed(String entity, String entry, Object entryPk) {
        for (DynamicObject l : Host.store().all("botp_link")) {
            if (entity.equals(l.getString("sentity")) && entry.equalsIgnoreCase(l.getString("sentry"))
                    && Values.same(l.get("sentryid"), entryPk)) {
                return true;
            }
        }
        return false;
    }
}
