/*
 * Exports app 1001 together with its data as a zip, uploads the zip as an attachment, asks for an
 * import preview, and then imports it. The preview must report the app name and the withData flag
 * and must leave no file handle open on the upload. The real import creates a new app whose Leave
 * form holds the copied record LV-53, with user 1 recorded as a manager. The second test checks
 * that user 2 can neither export nor import.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppExportImportTest {

    private static final String APP = "/v2/demoapp";

    @Test
    void anExportedAppIsImportedAsANewAppOfTheImporter() throws Exception {
        // withData=true puts the records into the zip, which is what lets the import check below
        // find LV-53.
        byte[] zip = TestServer.download(APP + "/app_export?appId=1001&withData=true").body();
        // tempStorage false keeps the upload as a lasting attachment; the returned url is what the
        // import request names as its file.
        String file = TestServer.multipart(APP + "/attachment/upload", "app.zip", zip, "tempStorage", "false")
                .getJSONObject("data").getString("url");
        // pre set to true asks for a preview only, whose data.extra describes the zip without
        // creating anything.
        JSONObject preview = TestServer.json("POST", APP + "/app_import", "{\"data\":[{\"file\":\"" + file + "\",\"pre\":\"true\"}]}")
                .getJSONObject("data").getJSONObject("extra");
        assertEquals("Demo app", preview.getString("name"));
        assertTrue(preview.getBooleanValue("withData"));
        // TestServer.openFiles lists the files still open; none of them may end with the uploaded
        // path once the preview has answered.
        assertTrue(TestServer.openFiles().stream().noneMatch(f -> f.endsWith(file)), "the preview closes the zip");

        // Without pre the import is carried out, and data.extra returns the id of the new app.
        String appId = TestServer.json("POST", APP + "/app_import", "{\"data\":[{\"file\":\"" + file + "\"}]}")
                .getJSONObject("data").getJSONObject("extra").getString("appId");
        // The new form is found by app id and name; its id is then used as the entity name when
        // querying its records.
        DynamicObject copy = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{new QFilter("bizappid", "=", appId),
                new QFilter("name", "=", "Leave")});
        assertTrue(QueryServiceHelper.exists(copy.getString("id"), new QFilter[]{new QFilter("nocodebillnofield", "=", "LV-53")}));
        // The importing user (1) becomes a manager of the new app.
        assertTrue(QueryServiceHelper.exists("perm_nocode_appuser", new QFilter[]{new QFilter("appid", "=", appId),
                new QFilter("userid", "=", 1L), new QFilter("manage", "=", true)}));
    }

    @Test
    void onlyManagersExportAndOnlyAppCreatorsImport() throws Exception {
        // The userId header switches the caller to user 2, who has no management right on app
        // 1001.
        assertEquals("您没有该应用的管理权限。", TestServer.json("GET", APP + "/app_export?appId=1001", null, "userId", "2").getString("message"));
        assertEquals("您没有权限创建应用。", TestServer.json("POST", APP + "/app_import", "{\"data\":[{\"file\":\"/x.zip\"}]}",
                "userId", "2").getString("message"));
    }
}
