/*
 * Stand-in of the host platform's share service: stores a share as a bos_svc_share row (state "0"
 * = valid) and answers its link <the request's address>/share/<id>_<random>.
 */
package kd.bos.share.service;

import java.security.SecureRandom;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.share.NoCodeShare;

public class NoCodeShareSerivce {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String share(NoCodeShare share) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_svc_share");
        row.set("url", share.getUrl());
        row.set("sharetime", new Date(share.getShareTime()));
        row.set("expiretime", new Date(share.getExpireTime()));
        row.set("state", "0");
        row.set("context", share.getContext());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return RequestContext.get().getClientFullContextPath() + "/share/" + row.getPkValue() + "_"
                + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }
}
