/*
 * Supplies localized answer texts through methods, so each text is looked up when called rather
 * than fixed when the class loads.
 */
package kd.bos.nocode.restapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the REST answers.
 */
public class RestApiConstant {

    /** The message of an answer whose items did not all succeed. */
    public static String getOperationfalsemessage() {
        return ResManager.loadKDString("操作失败，请查看每一项的结果。", "RestApiConstant_0", "bos-nocode-service");
    }
}
