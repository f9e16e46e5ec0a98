/*
 * A message sent on a user's own channel, identified by the conversation message id rather than
 * the base message id. fromJson builds the right subclass from the payload type. On send,
 * putOwnFields writes optional push notification blocks for two push formats, then the message id,
 * type and built payload. The ad id and title feed only the push data.
 */
package be.syvirex.m.model.chat;

import be.syvirex.m.chat.model.Message;
import be.syvirex.m.chat.model.Payload;
import be.syvirex.m.chat.model.ReadConfirmationMessage;
import be.syvirex.m.chat.model.UserChannelPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChannelMessage extends Message {
    public static final String KEY_CONVERSATION_MESSAGE_ID = "message_id";
    public static final String KEY_TYPE = "type";
    
    private final String conversationMessageId;
    private final String adTitle;
    private int senderId;
    protected boolean hasPushData = true;
    private final String adId;

    public static UserChannelMessage fromJson(JSONObject messageJson) throws JSONException {
        // getString and getJSONObject throw JSONException when a key is missing, so malformed
        // input never gives a half-built message.
        String conversationMessageId = messageJson.getString(KEY_CONVERSATION_MESSAGE_ID);
        JSONObject payloadJson = messageJson.getJSONObject("payload");
        Payload payload = Payload.fromJson(payloadJson);

        UserChannelMessage result;
        
        // Read confirmations get their own subclass, new text and image messages share this class,
        // and any other type is rejected.
        switch (payload.getType()) {
            case READ_CONFIRMATION:
                result = new ReadConfirmationMessage((UserChannelPayload)payload, conversationMessageId);
                break;
            case NEW_IMAGE:
            case NEW_MESSAGE:
                result = new UserChannelMessage((UserChannelPayload)payload, conversationMessageId);
                break;
            default:
                throw new JSONException("Wrong payload type in user channel message: " + payload.getType());
        }
        return result;
    }

    protected UserChannelMessage(UserChannelPayload payload, String conversationMessageId) {
        // Defaults used for parsed messages: ad id "-1" and an empty ad title.
        this(payload, conversationMessageId, "-1", "");
    }
    
    public UserChannelMessage(UserChannelPayload payload, String conversationMessageId, String adId, String adTitle) {
        // The base id is left empty; getConversationMessageId carries the real id.
        super("", payload);
        this.conversationMessageId = conversationMessageId;
        this.adTitle = adTitle;
        this.adId = adId;
        // The payload must have a sender, since its uid is read here.
        this.senderId = payload.getSender().uid;
    }

    @Deprecated
    @Override
    public String getId() {
        // Always throws, so callers must use getConversationMessageId.
        throw new UnsupportedOperationException("Use getConversationMessageId() instead");
    }

    public String getConversationMessageId() {
        return conversationMessageId;
    }
    
    public String getConversationChannelIdOrNull() {
        // Null when the payload is not a user channel payload.
        return payload instanceof UserChannelPayload ? ((UserChannelPayload)payload).getConversationChannelId() : null;
    }

    @Override
    protected void putOwnFields(JSONObject json) throws JSONException {
        // Subclasses can clear hasPushData to send only id, type and payload.
        if(hasPushData) {
	        json.put("pn_apns", apns());
	        json.put("pn_gcm", gcm());
        }
        putMessageIdTypeAndPayload(json);
    }

    private JSONObject gcm() throws JSONException {
        final JSONObject data = new JSONObject();
        data.put("conversationId", ((UserChannelPayload)payload).getConversationChannelId());
        // The GCM type is the string "1", while the APNs block below uses the integer 3.
        data.put(KEY_TYPE, "1");
        data.put("userId", String.valueOf(senderId));
        data.put(KEY_CONVERSATION_MESSAGE_ID, conversationMessageId);

        final JSONObject gcm = new JSONObject();
        gcm.put("data", data);

        return gcm;
    }

    /**
     * The APNs object holds the standard aps block plus a second object with ad id, conversation
     * id, type and sender id as strings.
     */
    private JSONObject apns() throws JSONException {
        final JSONObject apns = new JSONObject();
        apns.put("aps", aps());

        final JSONObject ebay = new JSONObject();
        ebay.put("adId", String.valueOf(adId));
        ebay.put("conversationId", ((UserChannelPayload)payload).getConversationChannelId());
        ebay.put(KEY_TYPE, 3);
        ebay.put("userId", String.valueOf(senderId));

        apns.put("ebay", ebay);
        return apns;
    }

    private JSONObject aps() throws JSONException {
        final String senderName = payload.getSender().name;
        final JSONObject aps = new JSONObject();
        final JSONObject alert = new JSONObject();
        final JSONArray locArgs = new JSONArray();

        // The sender name and ad title fill the localized format named by loc-key, in this order.
        locArgs.put(senderName);
        locArgs.put(adTitle);

        alert.put("loc-args", locArgs);
        alert.put("loc-key", "strChatNotificationTitleFormat1");

        aps.put("alert", alert);

        aps.put("sound", "default");
        return aps;
    }

    private void putMessageIdTypeAndPayload(JSONObject json) throws JSONException {
        json.put(KEY_CONVERSATION_MESSAGE_ID, conversationMessageId);
        // The type is written as its wire value and the payload as its built JSON.
        json.put(KEY_TYPE, payload.getType().value);
        json.put("payload", payload.build());
    }
}
