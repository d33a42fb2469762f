/*
 * A form counts as a platform form when no form meta row has that number and the no-code model
 * type, so an unknown number counts as one too.
 */
package kd.bos.nocode.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Forms of the platform, as opposed to the no-code forms users make.
 */
public class BlackFormUtil {

    /** Whether the form is a platform form: not a no-code form. */
    public static boolean isCosmicForm(String formId) {
        return !QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("number", "=", formId),
                new QFilter("modeltype", "=", NcAppVersionUtil.NOCODE_MODEL)});
    }
}
