/*
 * Looks up app menus, the app of a form and the menu limit over all apps, and makes ids for new
 * forms.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.host.HostSettings;
import kd.bos.id.ID;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Forms and menus of the apps.
 */
public class FormMetaUtil {

    /** The menus of an app, in the order they were made; none for an unknown app. */
    public static List<AppMenuInfo> getValidMenusByAppId(String appId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // An unknown app gives a new empty list that callers may add to.
        return app == null ? new ArrayList<>() : app.getAppMenus();
    }

    /**
     * The id of the app a form belongs to; null for an unknown form.
     */
    public static String getAppIdByFormId(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[]{new QFilter("id", "=", formId)});
        // Only bizappid is read, from the row whose id is the form id.
        return form == null ? null : form.getString("bizappid");
    }

    /** The error text when the apps hold as many menus as the setting app.maxMenuCount allows; "" otherwise. */
    public static String checkMenuCount() {
        // The limit is read on each call, 1000 when not set; a value that is not a number makes
        // parseInt throw NumberFormatException.
        int max = Integer.parseInt(HostSettings.get("app.maxMenuCount", "1000"));
        // No filter is given, so the menus of all apps are counted; with the default, 1000
        // existing menus already give the error.
        if (ORM.create().count(FormMetaUtil.class.getName(), "bos_devportal_appmenu", null) >= max) {
            return ResManager.loadKDString("菜单数量已达上限%s。", "FormMetaUtil_0", "bos-nocode-service", max);
        }
        return "";
    }

    /** A new form id: unique, digits only. */
    public static String genIdUrlFriendly() {
        // The generated long as plain decimal digits, which need no escaping in a URL.
        return String.valueOf(ID.genLongId());
    }
}
