/*
 * Checks the rights the perm endpoints report for different users of app 1001. row sends the
 * userId header and returns the first entry of data.rows. func reports view, edit and delete for a
 * form and, with pkid, for one record; manage reports the manage and use rights on the app; forms
 * lists the app's forms.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionQueryImplTest {

    private static JSONObject row(String path, String userId) throws Exception {
        return TestServer.json("GET", path, null, "userId", userId).getJSONObject("data").getJSONArray("rows").getJSONObject(0);
    }

    @Test
    void formRightsFollowTheStoredRowsAndTheRecord() throws Exception {
        // User 2 may view demo_order but not edit it.
        JSONObject clerk = row("/v2/demoapp/perm/func?appid=1001&formid=demo_order", "2");
        assertTrue(clerk.getBooleanValue("view"));
        assertFalse(clerk.getBooleanValue("edit"));

        // With pkid 42, user 1 may edit and delete. For pkid 43 even view is false, because that
        // record doesn't exist.
        JSONObject manager = row("/v2/demoapp/perm/func?appid=1001&formid=demo_order&pkid=42", "1");
        assertTrue(manager.getBooleanValue("edit") && manager.getBooleanValue("delete"));
        JSONObject missingRecord = row("/v2/demoapp/perm/func?appid=1001&formid=demo_order&pkid=43", "1");
        assertFalse(missingRecord.getBooleanValue("view"));

        // Leaving out formid is refused with a message.
        assertEquals("应用id或表单id不能为空。", TestServer.json("GET", "/v2/demoapp/perm/func?appid=1001", null).getString("message"));
    }

    @Test
    void managePermAndFormsOfAnApp() throws Exception {
        JSONObject admin = row("/v2/demoapp/perm/manage?appid=1001", "1");
        assertTrue(admin.getBooleanValue("manage"));
        JSONObject clerk = row("/v2/demoapp/perm/manage?appid=1001", "2");
        assertFalse(clerk.getBooleanValue("manage"));
        assertTrue(clerk.getBooleanValue("use"));
        // User 3 has no use right in the app.
        assertFalse(row("/v2/demoapp/perm/manage?appid=1001", "3").getBooleanValue("use"));

        JSONObject forms = TestServer.json("GET", "/v2/demoapp/perm/forms?appid=1001", null).getJSONObject("data");
        // totalCount must equal the number of rows, so all forms come in one answer.
        assertEquals(forms.getJSONArray("rows").size(), forms.getIntValue("totalCount"));
        assertTrue(forms.getJSONArray("rows").stream().map(JSONObject.class::cast)
                .anyMatch(f -> "demo_order".equals(f.getString("formId")) && "Orders".equals(f.getString("name"))));
    }
}
