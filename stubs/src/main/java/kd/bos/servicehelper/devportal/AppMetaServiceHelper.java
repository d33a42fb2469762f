/*
 * Stand-in of the host platform: reads an app's metadata (its bos_devportal_bizapp row and its
 * menus) and saves its menus as bos_devportal_appmenu rows.
 */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppMetaServiceHelper {

    /** The app's metadata; null for an unknown app. */
    public static AppMetadata loadAppMetadataById(String appId, boolean loadRuntime) {
        if (!QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{new QFilter("id", "=", appId)})) {
            return null;
        }
        AppMetadata app = new AppMetadata(appId);
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_devportal_appmenu", "id,formid,name,menutype,image",
                new QFilter[]{new QFilter("appid", "=", appId)}, "id")) {
            AppMenuInfo menu = new AppMenuInfo();
            menu.setId(row.getString("id"));
            menu.setFormId(row.getString("formid"));
            menu.setName(row.getLocaleString("name"));
            menu.setMenuType(row.getString("menutype"));
            menu.setImage(row.getString("image"));
            app.getAppMenus().add(menu);
        }
        return app;
    }

    /** Saves the app's menus; answers an empty map. */
    public static Map<String, Object> save(AppMetadata app) {
        for (AppMenuInfo menu : app.getAppMenus()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(menu.getId(), "bos_devportal_appmenu");
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmenu");
                row.set("id", menu.getId());
            }
            row.set("appid", app.getId());
            row.set("formid", menu.getFormId());
            row.set("name", menu.getName());
            row.set("menutype", menu.getMenuType());
            row.set("image", menu.getImage());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return new HashMap<>();
    }
}
