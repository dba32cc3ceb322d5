// Host platform stand-in: the context of the current request (user and org of the run).
package kd.bos.context;

import kd.bos.runner.Host;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(Host.userId());
    }

    /** The current user id, as a user primary key. */
    public Long getUid() {
        return Host.userId();
    }

    public long getOrgId() {
        return Host.orgId();
    }
}
