/*
 * Tells no-code forms by the model type on their form meta row, looked up by form id; NOCODE_MODEL
 * is that value, also used by BlackFormUtil.
 */
package kd.bos.nocode.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the version of a form's app supports.
 */
public class NcAppVersionUtil {

    public static final String NOCODE_MODEL = "NoCodeModel";

    /** Whether the form is a no-code form, whose publish adds the no-code runtime rows. */
    public static boolean isEnableNcRuntimeMetaByForm(String formId) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("id", "=", formId),
                new QFilter("modeltype", "=", NOCODE_MODEL)});
    }
}
