/*
 * Stand-in of the host platform's sign-in: no password or session; the request's user is the one
 * its userId header names, else the setting user.default; tenant and account are those of the
 * settings tenant.id and account.id. A request with the header noCodeShareId, as a share link's
 * page sends it, is that share link's session: the header is the global session id.
 */
package kd.bos.host;

import kd.bos.context.RequestContext;

public class SignIn {

    public static void signIn(String userIdHeader, String loginIP) {
        signIn(userIdHeader, loginIP, null);
    }

    public static void signIn(String userIdHeader, String loginIP, String shareIdHeader) {
        String userId = userIdHeader == null || userIdHeader.isEmpty() ? HostSettings.get("user.default", "1") : userIdHeader;
        RequestContext context = new RequestContext();
        context.setCurrUserId(Long.parseLong(userId.trim()));
        context.setLoginIP(loginIP);
        context.setGlobalSessionId(shareIdHeader);
        context.setTenantId(HostSettings.get("tenant.id", "t1"));
        context.setTenantCode(HostSettings.get("tenant.id", "t1"));
        context.setAccountId(HostSettings.get("account.id", "a1"));
        RequestContext.set(context);
    }
}
