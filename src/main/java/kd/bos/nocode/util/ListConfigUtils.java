package kd.bos.nocode.util;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;

/**
 * List settings of forms.
 */
public class ListConfigUtils {

    /** The user id under which the designer's default settings are stored. */
    public static final long DESIGN_USER_ID = 0L;

    /**
     * The user id a list setting is stored under: the designer's shared id for "design", the
     * current user otherwise.
     */
    public static long getDBUserIdByEnv(String env) {
        return NoCodeEnvironmentEnum.DESIGN.getCode().equals(env) ? DESIGN_USER_ID : RequestContext.get().getCurrUserId();
    }

    public static long getDBUserIdByEnv(NoCodeEnvironmentEnum env) {
        return getDBUserIdByEnv(env.getCode());
    }
}
