package kd.bos.nocode.utils;

/**
 * Entity types of no-code forms.
 */
public class NcEntityTypeUtil {

    public static final String USER_ENTITY = "bos_user";

    public static final String ORG_ENTITY = "bos_org";

    /** Whether a reference field points at the users. */
    public static boolean isRefBillOfUser(String entityId) {
        return USER_ENTITY.equalsIgnoreCase(entityId);
    }

    /** Whether a reference field points at the organisations. */
    public static boolean isRefBillOfOrg(String entityId) {
        return ORG_ENTITY.equalsIgnoreCase(entityId);
    }
}
