package kd.bos.nocode.ws;

import com.alibaba.fastjson.JSONObject;

import kd.bos.websocket.WebSocketPush;

/**
 * Pushes the nocode messages to a user's browser over the websocket.
 */
public class WsMessageSender {

    public static final String SEMA_CODE_IDENTIFY = "semaCodeIdentify";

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
}
