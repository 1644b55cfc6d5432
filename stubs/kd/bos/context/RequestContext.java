package kd.bos.context;

/**
 * Platform stand-in (Kingdee Cosmic): who is working, in which org (set by the host's login).
 */
public class RequestContext {

    private static RequestContext current = new RequestContext(0L, 0L);

    private final long currUserId;
    private final String globalSessionId = Long.toHexString(System.nanoTime());
    private long orgId;

    private RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** The current context (the login's here). */
    public static RequestContext getOrCreate() {
        return current;
    }

    /** The host's login: sets the current user and org. */
    public static void login(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The session of the login (each login is a new one). */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The current user's name, from the bos_user rows. */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.stub.Store.load("bos_user", currUserId);
        return user == null ? getUserId() : user.getString("name");
    }

    /** The tenant of this deployment. */
    public String getTenantCode() {
        return "tenant_mal";
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public String getTenantId() {
        return getTenantCode();
    }

    /** Switches the current org (as a page that changes the purchasing org does). */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }
}
