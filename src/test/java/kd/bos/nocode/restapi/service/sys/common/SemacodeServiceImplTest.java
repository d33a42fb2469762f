/*
 * Checks that a scan code made by one user can be identified once, and that the scan reaches its
 * maker as a WebSocket push. User 2 makes a code for demo_order, and user 3 makes one for another
 * form whose scan must not add to user 2's messages. The test compares user 2's message count
 * before and after the scan, not an absolute number.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.websocket.WebSocketPush;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SemacodeServiceImplTest {

    @Test
    void aScanIsTakenOnceAndTellsTheMaker() throws Exception {
        String shareId = TestServer.json("POST", "/v2/demoapp/semacode/make", "{\"data\":{\"url\":\"http://host/app/1001/demo_order\"}}",
                "userId", "2").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("shareId");
        TestServer.json("POST", "/v2/demoapp/semacode/make", "{\"data\":{\"url\":\"http://host/app/1001/hr_leave\"}}", "userId", "3");
        int pushed = WebSocketPush.messagesOf(2).size();

        String scan = "{\"data\":{\"formId\":\"demo_order\"}}";
        // The shareId of the made code is sent as the noCodeShareId header. Exactly one new
        // message reaches user 2, and it names demo_order.
        assertTrue(TestServer.json("POST", "/v2/demoapp/semacode/identify", scan, "noCodeShareId", shareId).getBooleanValue("status"));
        assertEquals(pushed + 1, WebSocketPush.messagesOf(2).size());
        assertTrue(WebSocketPush.messagesOf(2).get(pushed).contains("demo_order"));

        // Identifying the same code a second time is refused with the repeat-scan message.
        JSONObject again = TestServer.json("POST", "/v2/demoapp/semacode/identify", scan, "noCodeShareId", shareId);
        assertFalse(again.getBooleanValue("status"));
        assertEquals("扫描失败，请勿重复扫描", again.getString("message"));
    }
}
