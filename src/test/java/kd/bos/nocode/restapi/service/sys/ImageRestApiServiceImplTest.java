/*
 * Uploads a small generated PNG through the image endpoints and downloads it back, checking the
 * URL shape, the content type and the bytes, including an encrypted store under /kdimg. Remake
 * must produce two other images with the same width but altered pixels. Picking an uploaded
 * picture with a QR-code share id pushes one WebSocket message to the user who made that code. A
 * text file is refused with the image service's error message.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.websocket.WebSocketPush;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageRestApiServiceImplTest {

    private static byte[] picture() throws Exception {
        // A 4x3 image with a red top-left pixel; the other pixels keep the default value, and
        // remake is checked against that red pixel.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.RED.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String upload(byte[] png) throws Exception {
        // Every upload is sent as photo.png, and the answer must echo that file name.
        JSONObject answer = TestServer.multipart("/v2/demoapp/image/upload", "photo.png", png, "appNumber", "demoapp");
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        assertEquals("photo.png", answer.getJSONObject("data").getString("filename"));
        return answer.getJSONObject("data").getString("url");
    }

    @Test
    void anUploadedPictureIsServedBack() throws Exception {
        byte[] png = picture();
        String url = upload(png);
        // The url is relative, with a six-digit segment, a nocode segment and an eight-character
        // .png file name.
        assertTrue(url.matches("/t1/a1/\\d{6}/nocode/\\w+/\\w{8}\\.png"), url);
        HttpResponse<byte[]> served = TestServer.download(url);
        assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(png, served.body());

        // encryptStorage true stores the image under a /kdimg url that still serves back the same
        // bytes.
        String kept = TestServer.multipart("/v2/demoapp/image/upload", "photo.png", png, "encryptStorage", "true")
                .getJSONObject("data").getString("url");
        assertTrue(kept.contains("/kdimg"), kept);
        assertArrayEquals(png, TestServer.download(kept).body());
    }

    @Test
    void remakeMakesTwoOtherPictures() throws Exception {
        byte[] png = picture();
        JSONObject answer = TestServer.json("POST", "/v2/demoapp/image/remake", "{\"data\":{\"url\":\"" + upload(png) + "\"}}");
        JSONArray urls = answer.getJSONObject("data").getJSONArray("urls");
        assertEquals(2, urls.size(), answer.toJSONString());
        // The two remade pictures get urls different from each other.
        assertNotEquals(urls.get(0), urls.get(1));
        for (Object url : urls) {
            // Each copy still decodes as an image 4 pixels wide, but its top-left pixel is no
            // longer red, so the content was changed.
            BufferedImage copy = ImageIO.read(new ByteArrayInputStream(TestServer.download((String) url).body()));
            assertEquals(4, copy.getWidth());
            assertNotEquals(Color.RED.getRGB(), copy.getRGB(0, 0));
        }
    }

    @Test
    void aPickedPictureGoesToTheQrCodeMaker() throws Exception {
        // User 3 makes a QR code for a demo_order url, and its shareId is read from the first row.
        String shareId = TestServer.json("POST", "/v2/demoapp/semacode/make", "{\"data\":{\"url\":\"http://host/app/1001/demo_order\"}}",
                "userId", "3").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("shareId");
        // User 1 makes a second code for another form, so the push must go to the maker of the
        // shared code only.
        TestServer.json("POST", "/v2/demoapp/semacode/make", "{\"data\":{\"url\":\"http://host/app/1001/hr_leave\"}}", "userId", "1");
        // User 3's messages are counted before the pick, so only the new message is checked
        // afterwards.
        int pushed = WebSocketPush.messagesOf(3).size();
        String url = upload(picture());
        // User 2 picks the picture and sends the shareId of user 3's code in the noCodeShareId
        // header.
        JSONObject answer = TestServer.json("POST", "/v2/demoapp/image/pick_as_avatar",
                "{\"data\":{\"url\":\"" + url + "\",\"formId\":\"demo_order\"}}", "userId", "2", "noCodeShareId", shareId);
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        // Exactly one message is added for user 3, and it is found at index pushed, carrying the
        // picked url and formId.
        assertEquals(pushed + 1, WebSocketPush.messagesOf(3).size());
        JSONObject message = JSONObject.parseObject(WebSocketPush.messagesOf(3).get(pushed));
        assertEquals(url, message.getString("url"));
        assertEquals("demo_order", message.getString("formId"));
    }

    @Test
    void aTextFileIsNoPicture() throws Exception {
        // Plain text named a.txt is not a picture, so the upload fails with the image service's
        // generic message.
        JSONObject answer = TestServer.multipart("/v2/demoapp/image/upload", "a.txt", "hello".getBytes());
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("图片服务请求异常，请查看日志", answer.getString("message"));
    }
}
