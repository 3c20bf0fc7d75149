package kr.co.sysavan.unitywrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.sysavan.pinkfongid.membership.data.Result;

/**
 * Error and empty results for Unity, sent to the caller's sendMessage string.
 */
public class ErrorManager {
    public static void sendErrorCallback(String sendMessage, int code) {
        sendErrorCallback(sendMessage, new Result.Error(code, null));
    }

    public static void sendErrorCallback(String sendMessage, Result.Error error) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("code", error.getCode());
        fields.put("message", error.getMessage());
        CallbackPayload.send(sendMessage, "OnError", fields);
    }

    // The empty callback carries no message: the call succeeded with nothing to hand over.
    public static void sendEmptyCallback(String sendMessage) {
        CallbackPayload.send(sendMessage, "OnEmpty", null);
    }
}
