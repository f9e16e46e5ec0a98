/*
 * JSONObject that encrypts or decrypts the payload entries of a message tree with PubnubCrypto.
 * Both directions walk the object recursively and build a new JSONObject, leaving this one
 * unchanged. On encryption, a payload key holding an object is replaced by an encrypted string; on
 * decryption, a payload key holding a string is decrypted and parsed back into an object. Every
 * other value, arrays included, is copied as it is.
 */
package be.syvirex.m.chat.model;

import com.pubnub.api.PubnubCrypto;
import com.pubnub.api.PubnubException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureJsonObject extends JSONObject {
    public SecureJsonObject() {
        super();
    }

    public SecureJsonObject(JSONObject jsonObject) throws JSONException {
        // Copies by serializing and reparsing, so the new object shares no nested JSONObjects with
        // the source.
        super(jsonObject.toString());
    }

    public JSONObject decryptPayload(String cipherKey) throws JSONException, PubnubException {
        return decryptPayload(this, cipherKey);
    }

    public JSONObject encryptPayload(String cipherKey) throws JSONException, PubnubException {
        return encryptPayload(this, cipherKey);
    }

    private JSONObject decryptPayload(JSONObject jsonObject, String cipherKey) throws JSONException, PubnubException {
        JSONObject decrypted = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);

            // Only string payloads are decrypted. A payload that already holds an object falls
            // through to the next branch and is walked like any other object.
            if ((Message.KEY_PAYLOAD.equals(key)) && (value instanceof String)) {
                decrypted.put(Message.KEY_PAYLOAD, decrypt((String) value, cipherKey));
            } else if (value instanceof JSONObject) {
                decrypted.put(key, decryptPayload((JSONObject) value, cipherKey));
            } else {
                decrypted.put(key, value);
            }
        }
        return decrypted;
    }

    private JSONObject encryptPayload(JSONObject jsonObject, String cipherKey) throws JSONException, PubnubException {
        JSONObject encrypted = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);

            if ((Message.KEY_PAYLOAD.equals(key)) && (value instanceof JSONObject)) {
                // The whole payload object, with anything nested inside it, is encrypted into one
                // string under the same key. The decrypt branch above recognizes that string.
                encrypted.put(Message.KEY_PAYLOAD, encrypt((JSONObject) value, cipherKey));
            } else if (value instanceof JSONObject) {
                encrypted.put(key, encryptPayload((JSONObject) value, cipherKey));
            } else {
                encrypted.put(key, value);
            }
        }
        return encrypted;
    }

    private JSONObject decrypt(String encrypted, String cipherKey) throws PubnubException, JSONException {
        // A new PubnubCrypto is built from the key on every call. The decrypted text must be a
        // JSON object, or the JSONObject constructor throws JSONException.
        PubnubCrypto crypto = new PubnubCrypto(cipherKey);
        String decrypted = crypto.decrypt(encrypted);
        return new JSONObject(decrypted);
    }

    private String encrypt(JSONObject jsonObject, String cipherKey) throws JSONException, PubnubException {
        PubnubCrypto crypto = new PubnubCrypto(cipherKey);
        return crypto.encrypt(jsonObject.toString());
    }
}
