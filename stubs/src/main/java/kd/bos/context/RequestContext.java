// Stand-in for the host platform: the request context (tenant, account, user, language) of the current thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return create("", "", 0L);
        }
    };

    private String tenantId;
    private String accountId;
    private long userId;
    private long orgId;
    private final Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext create(String tenantId, String accountId, long userId) {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        ctx.userId = userId;
        return ctx;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    /** The base of the URLs the host hands out: the setting kd.bos.domain.url, else http://127.0.0.1:8080. */
    public String getDomainUrl() {
        return System.getProperty("kd.bos.domain.url", "http://127.0.0.1:8080");
    }
}
