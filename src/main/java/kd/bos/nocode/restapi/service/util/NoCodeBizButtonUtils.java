/*
 * Decides whether a business button shows on one record. A button with no enable filter always
 * shows. Otherwise its filter text becomes query filters, a match on the record's id is added, and
 * the button shows only if that query finds the record.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.Arrays;

import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The business buttons of no-code forms.
 */
public class NoCodeBizButtonUtils {

    /** Whether the button is shown on the record: it has no enable filter, or the record meets it. */
    public static boolean isVisibleByEnableFilterSetting(NoCodeBizButtonAp button, String formId, String pkId) {
        String filter = button.getEnableFilter();
        if (filter == null || filter.isBlank()) {
            return true;
        }
        QFilter[] enable = FilterUtil.getQFilters(formId, filter);
        // The filter array is copied one slot longer so the id condition can be appended. With no
        // enable filters the id condition stands alone.
        QFilter[] filters = Arrays.copyOf(enable, enable.length + 1);
        // pkId must be a decimal long, or parseLong throws a NumberFormatException.
        filters[enable.length] = new QFilter("id", "=", Long.parseLong(pkId));
        return QueryServiceHelper.exists(formId, filters);
    }
}
