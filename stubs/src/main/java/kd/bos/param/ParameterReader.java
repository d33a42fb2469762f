/*
 * Stand-in of the host platform: the parameter forms; this host publishes none.
 */
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;

public class ParameterReader {

    public static ParamPublishObject getParameterObjByFormId(String formId) {
        return null;
    }
}
