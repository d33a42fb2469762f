/*
 * Stand-in of the host platform: the sessions opened through share links. A session id
 * "<share id>_<suffix>" naming a stored share (bos_svc_share) is a share link's session; the
 * sign-in stand-in takes it from the header noCodeShareId.
 */
package kd.bos.login.service.session.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodelessShareSessionServiceImpl {

    public boolean isNocodeShareSession(String globalSessionId) {
        if (globalSessionId == null || !globalSessionId.split("_")[0].matches("\\d+")) {
            return false;
        }
        return QueryServiceHelper.exists("bos_svc_share",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(globalSessionId.split("_")[0]))});
    }
}
