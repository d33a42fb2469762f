/*
 * Sends the three nocode websocket messages to one user through WebSocketPush. Each is a JSON
 * object whose "type" holds one of the constants below, plus that message's own fields, so the
 * browser dispatches on "type".
 */
package kd.bos.nocode.ws;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.websocket.WebSocketPush;

/**
 * Pushes the nocode messages to a user's browser over the websocket: a JSON object with its type.
 */
public class WsMessageSender {

    public static final String SEMA_CODE_IDENTIFY = "semaCodeIdentify";

    public static final String OCR_IMG_CONVERT = "ocrImgConvert";

    public static final String OCR_LOADDING = "ocrLoadding";

    /**
     * Tells the user who made a QR code that it has been scanned for the form.
     */
    public static void sendSemaCodeIdentify(long userId, boolean success, String formId) {
        // Gives the browser the outcome of the scan and the form it concerns, for example
        // {"type":"semaCodeIdentify","success":true,"formId":"f1"}.
        WebSocketPush.push(userId, JSON.toJSONString(Maps.of("type", SEMA_CODE_IDENTIFY, "success", success, "formId", formId)));
    }

    /**
     * Hands a picture picked on the phone to the user's desktop, for the form.
     */
    public static void sendOcrImgConvertMsg(long userId, String url, String formId) {
        // Carries only the picture's URL, not its bytes, so the desktop has to fetch the picture
        // itself.
        WebSocketPush.push(userId, JSON.toJSONString(Maps.of("type", OCR_IMG_CONVERT, "url", url, "formId", formId)));
    }

    /**
     * Tells the user that a form is being made from a picture.
     */
    public static void sendOcrLoaddingMsg(long userId) {
        // Carries only the type, with no form id, so it cannot say which form is being made.
        WebSocketPush.push(userId, JSON.toJSONString(Maps.of("type", OCR_LOADDING)));
    }
}
