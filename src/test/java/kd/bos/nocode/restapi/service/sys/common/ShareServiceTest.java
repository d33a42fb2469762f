/*
 * Creates shares of demo_order through share/save, then checks their listing, their stored config,
 * revocation, the default lifetime and the rights a share grants. The share id is the url part
 * after /share/, and it is sent as the noCodeShareId header to read the share's config or
 * permissions. listed finds a share by title on page 0 of the app's list, so each test uses its
 * own title.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import kd.bos.nocode.restapi.servlet.TestServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShareServiceTest {

    /**
     * validTime is sent as Base64 of the decimal milliseconds; for one hour, that is the Base64 of
     * the text 3600000.
     */
    private static String base64(long value) {
        return Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves as user 2 and returns the share url. extra is appended raw into the JSON, so it must
     * begin with a comma.
     */
    private static String save(String title, String extra) throws Exception {
        JSONObject saved = TestServer.json("POST", "/v2/demoapp/share/save", "{\"url\":\"/form/demo_order\",\"title\":\"" + title
                + "\",\"appId\":\"1001\",\"formId\":\"demo_order\"" + extra + "}", "userId", "2");
        return saved.getJSONObject("data").getJSONObject("row").getString("url");
    }

    private static JSONObject listed(String title) throws Exception {
        JSONArray rows = TestServer.json("GET", "/v2/demoapp/share/list/1001?page_no=0", null).getJSONObject("data").getJSONArray("rows");
        // orElseThrow fails the test when no listed share has that title.
        return rows.stream().map(JSONObject.class::cast).filter(r -> title.equals(r.getString("title"))).findFirst().orElseThrow();
    }

    @Test
    void savedSharesAreListedReadAndRevoked() throws Exception {
        JSONObject saved = TestServer.json("POST", "/v2/demoapp/share/save", "{\"url\":\"/form/demo_order\",\"title\":\"until\",\"appId\":\"1001\","
                + "\"formId\":\"demo_order\",\"type\":\"view\",\"viewEdit\":\"view\",\"validTime\":\"" + base64(3_600_000) + "\"}", "userId", "2");
        String url = saved.getJSONObject("data").getJSONObject("row").getString("url");
        LocalDateTime until = LocalDateTime.parse(saved.getJSONObject("data").getJSONObject("row").getString("validTime"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The returned validTime, in yyyy-MM-dd HH:mm:ss, must lie between 59 and 61 minutes
        // ahead, which leaves room for the request time and the seconds dropped by the format.
        assertTrue(until.isAfter(LocalDateTime.now().plusMinutes(59)) && until.isBefore(LocalDateTime.now().plusMinutes(61)));
        JSONObject row = listed("until");
        assertTrue(row.getBooleanValue("valid"));
        // The creator is shown by user name, here clerk for user 2.
        assertEquals("clerk", row.getString("creator"));

        String shareId = url.substring(url.indexOf("/share/") + "/share/".length());
        JSONObject config = TestServer.json("GET", "/v2/demoapp/share/config", null, "noCodeShareId", shareId)
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("view", config.getString("viewEdit"));

        // Revoking by the listed id keeps the share in the list but marks it invalid.
        assertTrue(TestServer.json("POST", "/v2/demoapp/share/revoke/" + row.getString("id"), null).getBooleanValue("status"));
        assertFalse(listed("until").getBooleanValue("valid"));
    }

    @Test
    void aShareWithoutValidTimeLastsOneDay() throws Exception {
        // Without validTime, type or userId header, the share still saves and expires more than 23
        // hours ahead.
        JSONObject saved = TestServer.json("POST", "/v2/demoapp/share/save", "{\"url\":\"/form/demo_order\",\"title\":\"day\",\"appId\":\"1001\"}");
        String validTime = saved.getJSONObject("data").getJSONObject("row").getString("validTime");
        LocalDateTime until = LocalDateTime.parse(validTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertTrue(until.isAfter(LocalDateTime.now().plusHours(23)));
        assertTrue(listed("day").getBooleanValue("valid"));
    }

    @Test
    void anAddShareGrantsInputToAUserWithoutIt() throws Exception {
        // An add share with inputMode 1 grants user 3 input and add_fixed but not delete, as long
        // as the share id comes with the request.
        String url = save("add", ",\"type\":\"add\",\"inputMode\":\"1\"");
        String shareId = url.substring(url.indexOf("/share/") + "/share/".length());
        JSONObject perms = TestServer.json("GET", "/v2/demoapp/perm/func?appid=1001&formid=demo_order", null,
                "userId", "3", "noCodeShareId", shareId).getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertTrue(perms.getBooleanValue("input"));
        assertTrue(perms.getBooleanValue("add_fixed"));
        assertFalse(perms.getBooleanValue("delete"));
    }
}
