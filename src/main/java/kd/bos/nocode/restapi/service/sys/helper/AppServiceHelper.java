/*
 * Exports a no-code app to a zip holding one JSON entry, and imports such a zip as a new app.
 * Export gathers each form of the app with its designer content and first menu, and with withData
 * the records of forms whose entity type has an alias, then streams the zip to the current
 * response. Import reads that entry from an attachment and gives every form a new id by text
 * replacement over the whole JSON. It then saves the app, its manager, each form with its packet
 * link and menu, then the app metadata, and last the records. Import expects the layout that
 * export writes.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.entity.AppMenuInfo;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Apps as zip files: the root entry config.json holds appName, description, image, forms (each
 * {id, content: the designer content, menu: {name, image, menutype}}) and, with data, datas
 * {form id: [records as maps]}.
 */
public class AppServiceHelper {

    private static final String CONFIG = "config.json";

    /** Writes the app's zip to the response. */
    public static void exportAppToZip(String appId, boolean withData) throws IOException {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        // An unknown app id stops the export before anything is written to the response.
        if (app == null) {
            throw new RestApiException(String.format(ResManager.loadKDString("应用%s不存在", "AppServiceHelper_1", "bos-nocode-service"), appId));
        }
        JSONObject config = new JSONObject();
        config.put("appName", app.getLocaleString("name").getLocaleValue());
        // Description and image are always written empty.
        config.put("description", "");
        config.put("image", "");
        List<Map<String, Object>> forms = new ArrayList<>();
        Map<String, Object> datas = new HashMap<>();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "id", new QFilter[]{new QFilter("bizappid", "=", appId)})) {
            String formId = form.getString("id");
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", formId);
            // Designer content is loaded in the zh_CN locale.
            entry.put("content", MetadataDao.loadDesignerMetadata(formId, "zh_CN"));
            // Only the first menu that opens the form is kept; a form without one has no menu key.
            appMeta.getAppMenus().stream().filter(m -> formId.equals(m.getFormId())).findFirst()
                    .ifPresent(m -> entry.put("menu", Map.of("name", m.getName().getLocaleValue(), "menutype", m.getMenuType(),
                            "image", m.getImage() == null ? "" : m.getImage())));
            forms.add(entry);
            // Metadata is read only with withData; forms whose type has no alias get no records
            // entry.
            MainEntityType type = withData ? MetadataDao.readDataEntityType(formId) : null;
            if (type != null && type.getAlias() != null) {
                datas.put(formId, records(formId));
            }
        }
        config.put("forms", forms);
        if (withData) {
            config.put("datas", datas);
        }
        HttpServletResponse response = RestApiContext.getResponse();
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=app_" + appId + ".zip");
        // Headers are set before the stream is opened; closing the zip also closes the response
        // stream.
        try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
            zip.putNextEntry(new ZipEntry(CONFIG));
            // Dates are written as yyyy-MM-dd HH:mm:ss and null values are kept, so imported
            // records get their nulls set too.
            zip.write(JSON.toJSONString(config, "yyyy-MM-dd HH:mm:ss", JSONWriter.Feature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    private static List<Map<String, Object>> records(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every record of the form is loaded, with no filter.
        for (DynamicObject record : BusinessDataServiceHelper.load(formId, "", null)) {
            Map<String, Object> row = new HashMap<>();
            for (IDataEntityProperty p : type.getProperties()) {
                // Only stored columns are copied, and the primary key is skipped; each property
                // must be a DynamicProperty or the cast throws.
                if (((DynamicProperty) p).getColumnType() != null && !((DynamicProperty) p).isPrimaryKey()) {
                    row.put(p.getName(), record.getValue((DynamicProperty) p));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Creates a new app from the zip of the param's first item (file: its attachment path): its
     * forms under new ids (references between them follow) in its function packet, their menus and
     * records. The importer manages the new app. Answers its id.
     */
    @SuppressWarnings("unchecked")
    public static String importAppFromZip(RestApiSaveParam param) {
        // Only the file of the first data item is read; an empty data list throws.
        JSONObject config = readConfig((String) param.getDataList().get(0).get("file"));
        String appId = FormMetaUtil.genIdUrlFriendly();
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", appId);
        app.set("number", "app" + appId);
        app.set("name", new LocaleString(config.getString("appName")));
        DynamicObject manager = BusinessDataServiceHelper.newDynamicObject("perm_nocode_appuser");
        manager.set("appid", appId);
        manager.set("userid", RequestContext.get().getCurrUserId());
        manager.set("manage", true);
        // The app and its manager row are stored together before the app metadata is loaded below;
        // the manager row gives the current user manage rights on the new app.
        SaveServiceHelper.save(new DynamicObject[]{app, manager});

        // Each old form id is replaced wherever its text appears in the whole config, so
        // references in other forms' content, the menus and the datas keys move to the new id;
        // e.g. with forms a1 and b2, every a1 and b2 in the text gets its new id.
        String text = config.toJSONString();
        Map<String, String> newIds = new HashMap<>();
        for (Object form : config.getJSONArray("forms")) {
            String oldId = ((Map<String, Object>) form).get("id").toString();
            newIds.put(oldId, FormMetaUtil.genIdUrlFriendly());
            text = text.replace(oldId, newIds.get(oldId));
        }
        config = JSON.parseObject(text);
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        for (Object item : config.getJSONArray("forms")) {
            JSONObject form = (JSONObject) item;
            Map<String, Object> content = form.getJSONObject("content");
            for (String meta : new String[]{"formmeta", "entitymeta"}) {
                // Only the metadata parts present in the content are pointed at the new app.
                if (content.get(meta) != null) {
                    ((Map<String, Object>) content.get(meta)).put("BizappId", appId);
                }
            }
            Map<String, Object> result = new NoCodeDesignerData().save(content);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                // A failed designer save throws with its errors; the app, the manager and any
                // forms saved earlier stay stored.
                throw new RestApiException(String.valueOf(result.get("errors")));
            }
            DynamicObject packetForm = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
            packetForm.set("bizapp", appId);
            // Every form is linked to the app's first function packet; an app without one makes
            // get(0) throw.
            packetForm.set("bizunit", ((AppFunctionPacketElement) appMeta.getAppFunctionPackets().get(0)).getId());
            packetForm.set("form", form.getString("id"));
            SaveServiceHelper.save(new DynamicObject[]{packetForm});
            JSONObject menu = form.getJSONObject("menu");
            if (menu != null) {
                AppMenuInfo element = new AppMenuInfo();
                // Menus get fresh ids; their formId is the form's new id.
                element.setId(FormMetaUtil.genIdUrlFriendly());
                element.setFormId(form.getString("id"));
                element.setName(new LocaleString(menu.getString("name")));
                element.setMenuType(menu.getString("menutype"));
                element.setImage(menu.getString("image"));
                appMeta.getAppMenus().add(element);
            }
        }
        // Menus are stored in one save after all forms.
        AppMetaServiceHelper.save(appMeta);
        JSONObject datas = config.getJSONObject("datas");
        if (datas != null) {
            for (String formId : datas.keySet()) {
                List<DynamicObject> records = new ArrayList<>();
                for (Object row : datas.getJSONArray(formId)) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(formId);
                    ((Map<String, Object>) row).forEach(record::set);
                    records.add(record);
                }
                // Records are saved in one call per form.
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            }
        }
        return appId;
    }

    private static JSONObject readConfig(String path) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
             ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are scanned in order until config.json; readAllBytes reads only up to the
            // end of that entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (CONFIG.equals(entry.getName())) {
                    return JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // I/O failures, including those on close, are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        // Reached only when no entry has the name; the message reports the path and the name.
        throw new RestApiException(String.format(ResManager.loadKDString("%1$s中没有%2$s", "AppServiceHelper_2", "bos-nocode-service"), path, CONFIG));
    }
}
