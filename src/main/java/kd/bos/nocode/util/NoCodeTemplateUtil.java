/*
 * Finds the template apps by their istemplate flag and uses that set to refuse changes to them; it
 * also keeps a use counter on a template's config row. Each call queries the app table again, and
 * no result is kept here.
 */
package kd.bos.nocode.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The template apps, whose forms every user may use but no one may change.
 */
public class NoCodeTemplateUtil {

    public static Collection<String> queryTemplateAppIds() {
        // Loads only the id of each flagged app; the set holds each id once.
        return Arrays.stream(BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                        new QFilter[]{new QFilter("istemplate", "=", true)}))
                .map(app -> app.getString("id")).collect(Collectors.toSet());
    }

    /** Refuses a change to a template app (the request's app). */
    public static void templateCheck(RestApiParam<?> param) {
        // The request carries the app number, which is turned into the app id first, since the set
        // holds ids.
        if (queryTemplateAppIds().contains(BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber()))) {
            throw new RestApiException(ResManager.loadKDString("模板应用不能修改。", "NoCodeTemplateUtil_0", "bos-nocode-service"));
        }
    }

    /** Counts one more use of a template. */
    public static void addUseTimes(String templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bos_nocode_templateconfig");
        // An unknown template id changes nothing; otherwise the count is read, raised by one and
        // the row saved, e.g. 4 becomes 5.
        if (template != null) {
            template.set("usetimes", template.getInt("usetimes") + 1);
            SaveServiceHelper.save(new DynamicObject[]{template});
        }
    }
}
