// Host platform stand-in: permissions, granted unless the run revoked them. A permission holds
// in an org unless the run revoked the entity, its permission item, or the org ("bos_org/<id>").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the permission item of the entity holds in the org, else 0; the org need not be stored. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        // The user is not read, so every user gets the same answer, unlike the platform, which
        // checks that user's grants.
        return permitted(orgId, entity, permItem) ? 1 : 0;
    }

    /** As the five-argument form; the org view type is not read. */
    public static int checkPermission(long userId, long orgId, String viewType, String appId, String entity,
            String permItem) {
        return checkPermission(userId, orgId, appId, entity, permItem);
    }

    /** Reads the ids of the store's bos_org objects: those in which the permission holds. */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Host.store().all("bos_org")) {
            long id = Values.toLong(org.getPkValue());
            if (permitted(id, entity, permItem)) {
                orgs.add(id);
            }
        }
        return orgs;
    }

    /** Reads the ids of the store's bos_org objects; all-org permission when none of them is left out. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity,
            String permItem) {
        List<Long> orgs = getAllPermissionOrgs(userId, appId, entity, permItem);
        boolean all = Host.permitted(entity, permItem) && orgs.size() == Host.store().all("bos_org").size();
        return new HasPermOrgResult(all, orgs);
    }

    /** Permissions are not cached here, so there is nothing to clear. */
    public static void clearAllCache() {
    }

    private static boolean permitted(long orgId, String entity, String permItem) {
        return Host.permitted(entity, permItem) && Host.permitted("bos_org", String.valueOf(orgId));
    }
}
