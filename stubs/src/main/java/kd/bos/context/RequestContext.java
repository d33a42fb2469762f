/*
 * Stand-in of the host platform: who makes the current request, held per thread. get() is null
 * until a context is set on the thread; copy() gives a context to hand to another thread.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;

    private String tenantId;

    private String tenantCode;

    private String accountId;

    private String loginIP;

    private String lang = "zh_CN";

    private String globalSessionId;

    private String clientFullContextPath;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** Sets the context of the current thread; null removes it. */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.tenantId = tenantId;
        c.tenantCode = tenantCode;
        c.accountId = accountId;
        c.loginIP = loginIP;
        c.lang = lang;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        return c;
    }

    /** The user id as a number; 0 when no user is set. */
    public long getCurrUserId() {
        return userId == null || userId.isBlank() ? 0L : Long.parseLong(userId.trim());
    }

    public void setCurrUserId(long userId) {
        this.userId = String.valueOf(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** The language code, e.g. "zh_CN". */
    public String getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
