package kd.bos.nocode.restapi.service.wf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Records 58-62 of hr_leave (test-seed.json), submitted by the administrator. */
class WfProcessCenterServiceTest {

    private static final String WF = "/v2/demoapp/wf_process_center/";

    /** Submits the record and answers its open task. */
    private static JSONObject submit(long id) throws Exception {
        assertTrue(TestServer.json("POST", "/v2/demoapp/hr_leave/op/submit?filter=(id,EQ," + id + ")", "{}").getBooleanValue("status"));
        return find(TestServer.json("GET", WF + "task?type=toHandle&page_size=100", null), "businessKey", String.valueOf(id));
    }

    private static JSONObject find(JSONObject answer, String key, String value) {
        JSONArray rows = answer.getJSONObject("data").getJSONArray("rows");
        return (JSONObject) rows.stream().filter(r -> value.equals(((JSONObject) r).getString(key))).findFirst().orElseThrow();
    }

    private static JSONObject post(String path, String item) throws Exception {
        return TestServer.json("POST", WF + path, "{\"data\":[" + item + "]}");
    }

    private static String lockStatus(long id) {
        return QueryServiceHelper.queryOne("hr_leave", "nocodewflockstatus", new QFilter[]{new QFilter("id", "=", id)})
                .getString("nocodewflockstatus");
    }

    @Test
    void aSubmittedRecordsTaskIsListedWithItsDataAndColumns() throws Exception {
        submit(58);
        JSONObject task = find(TestServer.json("GET", WF + "task?type=toHandle&withBusinessData=true", null), "businessKey", "58");
        assertEquals("hr_leave", task.getString("targetFormId"));
        assertEquals("LV-58", task.getString("nocodebillnofield"));
        assertEquals(8, task.getJSONObject("listData").getIntValue("days"));

        JSONArray columns = TestServer.json("GET", WF + "task_list_config?type=handled", null).getJSONObject("data").getJSONArray("rows");
        assertEquals("result", columns.getJSONObject(1).getString("number"));
    }

    @Test
    void consentCompletesTheTaskAndUnlocksTheRecord() throws Exception {
        String taskId = submit(59).getString("id");
        assertEquals("1", lockStatus(59));
        assertEquals("任务未完成", TestServer.json("GET", WF + "complete?taskId=" + taskId, null).getString("message"));

        assertTrue(post("task", "{\"taskId\":\"" + taskId + "\",\"action\":\"Consent\",\"message\":\"ok\"}").getBooleanValue("status"));
        assertTrue(TestServer.json("GET", WF + "complete?taskId=" + taskId, null).getBooleanValue("status"));
        assertEquals("0", lockStatus(59));
        assertEquals("Consent", find(TestServer.json("GET", WF + "task?type=handled&page_size=100", null), "id", taskId).getString("result"));

        assertTrue(TestServer.json("DELETE", "/v2/demoapp/hr_leave?filter=(id,EQ,59)", null).getBooleanValue("status"));
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("businesskey", "=", "59")}));
    }

    @Test
    void anActionWithoutACommentIsCarriedOut() throws Exception {
        String taskId = submit(62).getString("id");
        assertTrue(post("task", "{\"taskId\":\"" + taskId + "\",\"action\":\"Terminate\"}").getBooleanValue("status"));
        assertEquals("0", lockStatus(62));
    }

    @Test
    void messagesAreCountedAndMarkedRead() throws Exception {
        String count = WF + "message_count?readType=unread";
        int before = TestServer.json("GET", count, null).getJSONObject("data").getIntValue("totalCount");
        submit(60);
        assertEquals(before + 1, TestServer.json("GET", count, null).getJSONObject("data").getIntValue("totalCount"));

        String messageId = find(TestServer.json("GET", WF + "message?page_size=100", null), "businessKey", "60").getString("id");
        assertTrue(post("message", "{\"msgIds\":[\"" + messageId + "\"]}").getBooleanValue("status"));
        assertEquals(before, TestServer.json("GET", count, null).getJSONObject("data").getIntValue("totalCount"));
    }

    @Test
    void withdrawCancelsTheOpenTasks() throws Exception {
        String procInstId = submit(61).getString("procInstId");
        assertTrue(post("withdraw", "{\"procInstId\":\"" + procInstId + "\"}").getBooleanValue("status"));
        assertEquals("canceled", find(TestServer.json("GET", WF + "task?type=applied&page_size=100", null), "businessKey", "61").getString("state"));
        assertEquals("0", lockStatus(61));
    }
}
