/*
 * Appends menus to an app's metadata from request maps and reports, for each menu, either the new
 * menu id or an error. The app is stored once at the end, or left for the caller to store.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.entity.AppMenuInfo;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * The menus of apps.
 */
public class SysMenuServiceImpl {

    /**
     * Adds menus to an app: each menu map gives the form it opens (formId), its name, whether the
     * form is a custom page (custom) and its image.
     */
    public static class MenuServiceSaveImpl {

        /**
         * Adds the menus to the app's metadata; with deferAppSave the caller saves the app, else
         * it is saved here. Answers one item per menu, its id the new menu's.
         */
        public List<RestApiSaveItemData> executeSave(List<Map<String, Object>> menus, boolean deferAppSave, AppMetadata app) {
            // Items follow the order of menus, one each, so a caller can match results to inputs
            // by position.
            List<RestApiSaveItemData> items = new ArrayList<>(menus.size());
            for (Map<String, Object> menuInfo : menus) {
                RestApiSaveItemData item = new RestApiSaveItemData();
                String formId = (String) menuInfo.get("formId");
                // A missing or empty formId gives an error item without an id, and no menu is
                // added; the other menus are still processed.
                if (formId == null || formId.isEmpty()) {
                    RestApiSaveRowErrorData error = new RestApiSaveRowErrorData();
                    error.setRowMsg(Collections.singleton(ResManager.loadKDString("菜单的表单不能为空。", "SysMenuServiceImpl_0", "bos-nocode-service")));
                    item.getErrors().add(error);
                } else {
                    AppMenuInfo menu = new AppMenuInfo();
                    menu.setId(String.valueOf(ID.genLongId()));
                    menu.setFormId(formId);
                    Object name = menuInfo.get("name");
                    // A name that isn't a LocaleString is taken as text, so a missing name becomes
                    // the text "null".
                    menu.setName(name instanceof LocaleString ? (LocaleString) name : new LocaleString(String.valueOf(name)));
                    // Only a Boolean true makes the menu custom; the text "true" or a missing flag
                    // gives a form menu.
                    menu.setMenuType(Boolean.TRUE.equals(menuInfo.get("custom")) ? "custom" : "form");
                    menu.setImage((String) menuInfo.get("image"));
                    app.getAppMenus().add(menu);
                    item.setId(menu.getId());
                    item.setBillStatus(true);
                }
                items.add(item);
            }
            if (!deferAppSave) {
                // Saved even when every menu failed, since the loop has added nothing in that
                // case.
                AppMetaServiceHelper.save(app);
            }
            return items;
        }
    }
}
