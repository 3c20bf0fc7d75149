package kr.co.sysavan.unitywrapper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.pinkfongid.PinkfongID;

/**
 * One result for Unity. The caller's identifier or sendMessage string names the game object that
 * receives it, the method names the kind of result, and the message carries the result's own
 * fields as JSON.
 */
public class CallbackPayload {
    /** The purchase sync message answers no caller, so it goes to this game object. */
    static final String PURCHASE_SYNC_RECEIVER = "PIDWrapper";

    private final String identifier;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public CallbackPayload() {
        this.identifier = PURCHASE_SYNC_RECEIVER;
    }

    public CallbackPayload(String identifier, PinkfongID.LoginResult result) {
        this.identifier = identifier;
        fields.put("success", result.isSuccess());
        fields.put("error", result.getError());
        fields.put("accessToken", result.getAccessToken());
    }

    public CallbackPayload(String identifier, List<String> ownedVSKUs) {
        this.identifier = identifier;
        fields.put("ownedVSKUs", ownedVSKUs);
    }

    public CallbackPayload(String identifier, BooleanResultCallback callback) {
        this.identifier = identifier;
        fields.put("result", callback.result);
    }

    public CallbackPayload(String identifier, StatusResultCallback callback) {
        this.identifier = identifier;
        fields.put("status", callback.status);
    }

    public void SendMessage() {
        send(identifier, "OnLoginResult", fields);
    }

    public void SendOwnedItemMessage() {
        send(identifier, "OnOwnedItems", fields);
    }

    public void SendKidslockMessage() {
        send(identifier, "OnKidsLockResult", fields);
    }

    public void SendStatusResultMessage() {
        send(identifier, "OnStatusResult", fields);
    }

    public void SendPurchaseSyncMessage() {
        send(identifier, "OnPurchaseSync", fields);
    }

    static void send(String gameObject, String method, Map<String, Object> fields) {
        UnityPlayer.UnitySendMessage(gameObject, method, fields == null ? "" : new JSONObject(fields).toString());
    }
}
