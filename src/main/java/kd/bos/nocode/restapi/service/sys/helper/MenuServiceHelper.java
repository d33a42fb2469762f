/*
 * Looks up the image of an app's menu for a form.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The menus of apps.
 */
public class MenuServiceHelper {

    /** The image of the app's menu that opens the form, when it has one. */
    public static Optional<String> getMenuImage(String appId, String formId) {
        DynamicObject menu = QueryServiceHelper.queryOne("bos_devportal_appmenu", "image",
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("formid", "=", formId)});
        // No row, a null image or an empty one all give an empty Optional.
        return Optional.ofNullable(menu).map(m -> m.getString("image")).filter(image -> !image.isEmpty());
    }
}
