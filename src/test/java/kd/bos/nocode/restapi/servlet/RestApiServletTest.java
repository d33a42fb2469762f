package kd.bos.nocode.restapi.servlet;

import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestApiServletTest {

    @Test
    void iconsAreColouredAndScaled() throws Exception {
        HttpResponse<String> filled = TestServer.send("GET", "/v2/app1/svgs/create_svg?svg=form&color=%23FF6600", null);
        assertEquals("image/svg+xml", filled.headers().firstValue("Content-Type").orElse(""));
        assertTrue(filled.body().contains("style=\"background-color: #FF6600;transform:scale(0.6);\""), filled.body());
        assertTrue(filled.body().contains("fill=\"white\""));

        String line = TestServer.send("GET", "/v2/app1/svgs/create_svg_line?svg=list&color=red&scale=1.5", null).body();
        assertTrue(line.contains("transform:scale(1.5);"), line);
        assertTrue(line.contains("fill=\"#F2494A\""), line);
    }

    @Test
    void refusedIconsAnswerTheCodesMessage() throws Exception {
        JSONObject scale = TestServer.json("GET", "/v2/app1/svgs/create_svg_line?svg=form&scale=20", null);
        assertFalse(scale.getBooleanValue("status"));
        assertEquals("scale must be 0 < scale \u2264 10", scale.getString("message"));
        assertEquals("unknown color", TestServer.json("GET", "/v2/app1/svgs/create_svg?svg=form&color=teal", null).getString("message"));
        assertEquals("unknown svg", TestServer.json("GET", "/v2/app1/svgs/create_svg?svg=nothing", null).getString("message"));
    }

    @Test
    void requestsNoServiceTakesAreRefused() throws Exception {
        JSONObject answer = TestServer.json("GET", "/v2/app1/no_such_form?svgs/create_svg=1", null);
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("未知的请求", answer.getString("message"));
    }
}
