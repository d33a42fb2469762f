/*
 * Tests the list-config save and delete endpoints for demo_order by reading bos_nocode_list_config
 * directly: a runtime save stores a row under the calling user, a design save stores one under
 * user id 0, and a runtime delete removes only the caller's row.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListConfigSaveImplTest {

    /**
     * The config is itself a JSON string inside the item, hence the doubly escaped quotes, and it
     * is stored and read back as that string.
     */
    private static final String ITEM = "{\"data\":[{\"appid\":\"1001\",\"formid\":\"demo_order\",\"config\":\"{\\\"pageSize\\\":50}\"}]}";

    private static boolean stored(long userId) {
        return QueryServiceHelper.exists("bos_nocode_list_config", new QFilter[]{new QFilter("formid", "=", "demo_order"),
                new QFilter("userid", "=", userId)});
    }

    @Test
    void saveAndDeleteKeepOneRowPerUser() throws Exception {
        assertTrue(TestServer.json("POST", "/v2/demoapp/list_config/save?env=runtime", ITEM, "userId", "2").getBooleanValue("status"));
        assertTrue(stored(2));
        assertEquals("{\"pageSize\":50}", QueryServiceHelper.queryOne("bos_nocode_list_config", "config", new QFilter[]{
                new QFilter("formid", "=", "demo_order"), new QFilter("userid", "=", 2L)}).getString("config"));
        // With env=design, the row goes under user 0 even though user 2 makes the call.
        assertTrue(TestServer.json("POST", "/v2/demoapp/list_config/save?env=design", ITEM, "userId", "2").getBooleanValue("status"));
        assertTrue(stored(0));

        // A runtime delete by user 2 leaves the design row of user 0 in place.
        assertTrue(TestServer.json("POST", "/v2/demoapp/list_config/delete?env=runtime", ITEM, "userId", "2").getBooleanValue("status"));
        assertFalse(stored(2));
        assertTrue(stored(0));
    }

    @Test
    void refusesMissingFormAndUsersWithoutViewRight() throws Exception {
        // An empty formid is refused with this message.
        JSONObject empty = TestServer.json("POST", "/v2/demoapp/list_config/save?env=runtime",
                "{\"data\":[{\"appid\":\"1001\",\"formid\":\"\"}]}");
        assertEquals("formid can not be null", empty.getString("message"));
        // User 3 has no view right, so the save fails and no row is stored for that user.
        assertFalse(TestServer.json("POST", "/v2/demoapp/list_config/save?env=runtime", ITEM, "userId", "3").getBooleanValue("status"));
        assertFalse(stored(3));
    }
}
