/*
 * Sends DELETE requests to the hr_leave REST endpoint and checks both the per-record results in
 * the answer and which rows are still in the database. The tests cover a plain delete, a
 * workflow-locked record and a record outside a user's delete rule, both of which are kept and
 * reported, and requests refused as a whole for having no filter or no delete right.
 */
package kd.bos.nocode.restapi.service.delete;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Records 51-56 of hr_leave (test-seed.json); 53 is locked by its workflow, clerk 2 may delete LV-55 only. */
class DeleteRestApiServiceImplTest {

    private static final String LEAVES = "/v2/demoapp/hr_leave";

    private static JSONObject item(JSONObject answer, String id) {
        // Finds the result entry whose "id" matches, and throws when there is none.
        JSONArray result = answer.getJSONObject("data").getJSONArray("result");
        return (JSONObject) result.stream().filter(r -> id.equals(((JSONObject) r).getString("id"))).findFirst().orElseThrow();
    }

    @Test
    void theRecordsOfTheFilterAreDeletedAndEachIsReported() throws Exception {
        // The filter "IN" takes the ids as a single quoted, comma-separated string.
        JSONObject answer = TestServer.json("DELETE", LEAVES + "?filter=(id,IN,'51,52')", null);
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        assertEquals(2, answer.getJSONObject("data").getIntValue("successCount"));
        assertTrue(item(answer, "51").getBooleanValue("billStatus"));
        assertTrue(item(answer, "52").getBooleanValue("billStatus"));
        assertFalse(QueryServiceHelper.exists("hr_leave", 51L));
        assertFalse(QueryServiceHelper.exists("hr_leave", 52L));
    }

    @Test
    void lockedRecordsAndRecordsOutsideTheDeleteRuleAreKept() throws Exception {
        JSONObject locked = TestServer.json("DELETE", LEAVES + "?filter=(id,IN,'53,54')", "{}");
        // Only 53 fails, so failCount is 1 while 54 is deleted.
        assertEquals(1, locked.getJSONObject("data").getIntValue("failCount"));
        assertEquals("流程锁定中，不可删除。", item(locked, "53").getJSONArray("errors").getString(0));
        assertTrue(QueryServiceHelper.exists("hr_leave", 53L));
        assertFalse(QueryServiceHelper.exists("hr_leave", 54L));

        // The request is sent as user 2, who may delete LV-55 but not LV-56.
        JSONObject clerk = TestServer.json("DELETE", LEAVES + "?filter=(id,IN,'55,56')", null, "userId", "2");
        assertEquals("没有删除权限，不可删除。", item(clerk, "56").getJSONArray("errors").getString(0));
        assertTrue(QueryServiceHelper.exists("hr_leave", 56L));
        assertFalse(QueryServiceHelper.exists("hr_leave", 55L));
    }

    @Test
    void aDeleteNeedsAFilterAndTheRight() throws Exception {
        // With no filter, the whole request is refused with a message.
        assertEquals("删除操作的条件不能为空。", TestServer.json("DELETE", LEAVES, null).getString("message"));
        // User 3 has no delete right on the form at all, so record 56 survives.
        assertEquals("您没有该表单的delete权限。",
                TestServer.json("DELETE", LEAVES + "?filter=(id,EQ,56)", null, "userId", "3").getString("message"));
        assertTrue(QueryServiceHelper.exists("hr_leave", 56L));
    }
}
