package kd.bos.nocode.ws;

import com.alibaba.fastjson.JSONObject;

import kd.bos.websocket.WebSocketPush;

/**
 * Pushes the nocode messages to a user's browser over the websocket.
 */
public class WsMessageSender {

    public static final String SEMA_CODE_IDENTIFY = "semaCodeIdentify";

    public static final String OCR_IMG_CONVERT = "ocrImgConvert";

    public static final String OCR_LOADDING = "ocrLoadding";

    /**
     * Tells the user who made a QR code that it has been scanned for the form.
     */
    public static void sendSemaCodeIdentify(long userId, boolean success, String formId) {
        JSONObject message = new JSONObject();
        message.put("type", SEMA_CODE_IDENTIFY);
        message.put("success", success);
        message.put("formId", formId);
        WebSocketPush.push(userId, message.toJSONString());
    }

    /**
     * Hands a picture picked on the phone to the user's desktop, for the form.
     */
    public static void sendOcrImgConvertMsg(long userId, String url, String formId) {
        JSONObject message = new JSONObject();
        message.put("type", OCR_IMG_CONVERT);
        message.put("url", url);
        message.put("formId", formId);
        WebSocketPush.push(userId, message.toJSONString());
    }

    /**
     * Tells the user that a form is being made from a picture.
     */
    public static void sendOcrLoaddingMsg(long userId) {
        JSONObject message = new JSONObject();
        message.put("type", OCR_LOADDING);
        WebSocketPush.push(userId, message.toJSONString());
    }
}
