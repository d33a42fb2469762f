/*
 * Runs the submit and audit operations on hr_leave record 57 over HTTP through TestServer,
 * checking both the JSON answer and the billstatus stored in the database. Submitting the same
 * record a second time is refused with error code 1001, a fail count and a per-record error
 * message. These steps depend on each other within one test, so they cannot be split or reordered.
 * An operation sent without a filter is answered with a message instead.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Record 57 of hr_leave (test-seed.json). */
class RowStatusConvertApiServiceImplTest {

    private static final String OPERATIONS = "/v2/demoapp/hr_leave/op/";

    @Test
    void submitChangesTheStatusAndReportsIt() throws Exception {
        // The filter in the query string picks the record the operation applies to; the body is
        // empty.
        JSONObject answer = TestServer.json("POST", OPERATIONS + "submit?filter=(id,EQ,57)", "{}");
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        JSONObject item = answer.getJSONObject("data").getJSONArray("result").getJSONObject(0);
        assertEquals("LV-57", item.getString("number"));
        assertTrue(item.getBooleanValue("billStatus"));
        // After a successful submit, the stored bill status of record 57 is "B".
        assertEquals("B", QueryServiceHelper.queryOne("hr_leave", "billstatus",
                new QFilter[]{new QFilter("id", "=", 57L)}).getString("billstatus"));

        // This second submit relies on the first one, earlier in the same test, having already
        // run.
        JSONObject again = TestServer.json("POST", OPERATIONS + "submit?filter=(id,EQ,57)", "{}");
        assertFalse(again.getBooleanValue("status"));
        assertEquals("1001", again.getString("errorCode"));
        assertEquals(1, again.getJSONObject("data").getIntValue("failCount"));
        assertEquals("流程锁定中：57", again.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("errors").getString(0));
    }

    @Test
    void anOperationNeedsAFilter() throws Exception {
        // With no filter, the answer carries the empty-condition message.
        assertEquals("条件不能为空。", TestServer.json("POST", OPERATIONS + "audit", "{}").getString("message"));
    }
}
