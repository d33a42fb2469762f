package kd.bos.nocode.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The template apps, whose forms every user may use but no one may change.
 */
public class NoCodeTemplateUtil {

    public static Collection<String> queryTemplateAppIds() {
        return Arrays.stream(BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                        new QFilter[]{new QFilter("istemplate", "=", true)}))
                .map(app -> app.getString("id")).collect(Collectors.toSet());
    }
}
