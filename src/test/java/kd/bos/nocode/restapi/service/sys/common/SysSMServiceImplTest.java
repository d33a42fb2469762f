/*
 * Sends SMS verification codes and checks them through the sms endpoints. The real code is read
 * back from the last message in the MessageCenterServiceHelper outbox, so lastCode has to follow
 * the test's own send. A wrong code is 000000, or 111111 when the real code is 000000, so it can
 * never match. Each test uses its own phone number, because a number may be sent only one code per
 * 60 seconds.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SysSMServiceImplTest {

    private static JSONObject send(String phone) throws Exception {
        return TestServer.json("POST", "/v2/demoapp/sms/send", "{\"data\":[{\"phone\":\"" + phone + "\"}]}");
    }

    private static JSONObject verify(String phone, String code) throws Exception {
        return TestServer.json("POST", "/v2/demoapp/sms/verify", "{\"data\":[{\"phone\":\"" + phone + "\",\"verifyCode\":\"" + code + "\"}]}");
    }

    /**
     * Takes the first run of six digits in the last outbox message, and fails the test when there
     * is none.
     */
    private static String lastCode() {
        List<MessageInfo> outbox = MessageCenterServiceHelper.getOutbox();
        Matcher matcher = Pattern.compile("\\d{6}").matcher(outbox.get(outbox.size() - 1).getMessageContent().toString());
        assertTrue(matcher.find());
        return matcher.group();
    }

    @Test
    void theSentCodeVerifiesAndAWrongOneDoesNot() throws Exception {
        assertTrue(send("13812345678").getBooleanValue("status"));
        String code = lastCode();
        // A wrong code is refused first, then the real code passes.
        assertEquals("验证码错误。", verify("13812345678", code.equals("000000") ? "111111" : "000000").getString("message"));
        JSONObject passed = verify("13812345678", code);
        assertTrue(passed.getJSONObject("data").getJSONObject("row").getBooleanValue("pass"));
        // A code passes only once: the same code again is reported as wrong.
        assertEquals("验证码错误。", verify("13812345678", code).getString("message"));

        // A second send to the same number within 60 seconds is refused, and a ten-digit number is
        // refused for its format.
        assertEquals("60s内只能发送一次验证码。", send("13812345678").getString("message"));
        assertEquals("手机号格式不正确。", send("1381234567").getString("message"));
    }

    @Test
    void aCodeTakesTenChecksAtMost() throws Exception {
        assertTrue(send("13912345678").getBooleanValue("status"));
        String wrong = lastCode().equals("000000") ? "111111" : "000000";
        // Ten wrong checks each get the wrong-code message. The eleventh check is refused as over
        // the limit even with the real code, and the refusal holds on the next try.
        for (int i = 0; i < 10; i++) {
            assertEquals("验证码错误。", verify("13912345678", wrong).getString("message"));
        }
        assertEquals("超过验证次数。", verify("13912345678", lastCode()).getString("message"));
        assertFalse(verify("13912345678", lastCode()).getBooleanValue("status"));
    }
}
