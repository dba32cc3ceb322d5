// Host platform stand-in: org relations, from the store's bos_org objects: one org tree by
// bos_org.parent (the parent org's id), an org's views in bos_org.views (view type codes such as
// "04", "05", "10", "15", as a list or comma-separated text), companies by bos_org.fiscompany.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Reads bos_org.parent and views: orgId and the orgs below it whose views hold toViewType; fromViewType is not read. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId) {
        Map<Long, DynamicObject> orgs = orgs();
        List<Long> ids = new ArrayList<>();
        if (orgs.containsKey(orgId) && inView(orgs.get(orgId), toViewType)) {
            ids.add(orgId);
        }
        ids.addAll(below(orgs, orgId, toViewType));
        return ids;
    }

    /** Reads bos_org.parent and views: the orgs below orgId whose views hold toViewType, and orgId when includeSelf. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        ids.addAll(below(orgs(), orgId, toViewType));
        return ids;
    }

    /** Reads bos_org.parent and views: the orgs above orgId, nearest first, whose views hold fromViewType; viewType is not read. */
    public static List<Long> getFromOrgs(String viewType, long orgId, String fromViewType) {
        Map<Long, DynamicObject> orgs = orgs();
        List<Long> ids = new ArrayList<>();
        for (long id : above(orgs, orgId)) {
            if (inView(orgs.get(id), fromViewType)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Reads bos_org.parent and fiscompany: {"id": the nearest of orgId and the orgs above it that is a company}, else empty; the flags are not read. */
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean flag1, Boolean flag2) {
        Map<Long, DynamicObject> orgs = orgs();
        List<Long> chain = new ArrayList<>();
        chain.add(orgId);
        chain.addAll(above(orgs, orgId));
        Map<String, Object> company = new HashMap<>();
        for (long id : chain) {
            DynamicObject org = orgs.get(id);
            if (org != null && Values.toBoolean(org.getRaw("fiscompany"))) {
                company.put("id", id);
                break;
            }
        }
        return company;
    }

    /** Reads bos_org.parent and views: for direction "toorg", as getAllToOrg with includeSelf; the relation number is not read. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        if (!"toorg".equals(param.getDirectViewType())) {
            throw new IllegalArgumentException("unsupported org relation direction: " + param.getDirectViewType());
        }
        return getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    private static Map<Long, DynamicObject> orgs() {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject org : Host.store().all("bos_org")) {
            orgs.put(Values.toLong(org.getPkValue()), org);
        }
        return orgs;
    }

    /** The ids above the org, nearest first, by bos_org.parent. */
    public static List<Long> above(long orgId) {
        return above(orgs(), orgId);
    }

    private static List<Long> above(Map<Long, DynamicObject> orgs, long orgId) {
        List<Long> ids = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        seen.add(orgId);
        DynamicObject org = orgs.get(orgId);
        while (org != null) {
            long parent = Values.toLong(org.getRaw("parent"));
            if (parent == 0L || !seen.add(parent)) {
                break;
            }
            ids.add(parent);
            org = orgs.get(parent);
        }
        return ids;
    }

    /** The ids below the org in the store's order whose views hold the view type. */
    private static List<Long> below(Map<Long, DynamicObject> orgs, long orgId, String viewType) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : orgs.entrySet()) {
            if (e.getKey() != orgId && above(orgs, e.getKey()).contains(orgId) && inView(e.getValue(), viewType)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    private static boolean inView(DynamicObject org, String viewType) {
        Object views = org.getRaw("views");
        if (views instanceof List) {
            for (Object v : (List<?>) views) {
                if (viewType.equals(Values.text(v))) {
                    return true;
                }
            }
            return false;
        }
        return views != null && Arrays.asList(views.toString().replace(" ", "").split(",")).contains(viewType);
    }
}
