// Host platform stand-in: the current user, from the run and the store's bos_user objects.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Host;
import kd.bos.runner.Values;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The run's user. */
    public static long getCurrentUserId() {
        return Host.userId();
    }

    /** The run's user as its stored bos_user object (all stored fields), or a bare one with only its id. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return Host.store().reference("bos_user", Host.userId());
    }

    /** Reads bos_user.mainorg (an org id) of the user; the run's org when the store has no such user or field. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Host.store().load("bos_user", userId);
        long org = user == null ? 0L : Values.toLong(user.getRaw("mainorg"));
        return org == 0L ? Host.orgId() : org;
    }
}
