/*
 * User-channel payload of type NEW_IMAGE. Its message field holds the string that fromJson reads
 * as the image URL, and channel holds the conversation channel id. fromJson requires the sender,
 * channel and message keys. putFields adds a title, taken from the app's image string resource,
 * after the channel key written by the parent.
 */
package be.syvirex.m.chat.model;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class NewImagePayload extends UserChannelPayload {

    private static final String KEY_TITLE = "title";

    private final String titleText;

    public static NewImagePayload fromJson(JSONObject payload) throws JSONException {
        Sender sender = Sender.fromJson(payload.getJSONObject(KEY_SENDER));
        String convChannelId = payload.getString(KEY_CHANNEL);
        String imageUri = payload.getString(KEY_MESSAGE);
        return new NewImagePayload(sender, convChannelId, imageUri);
    }

    public NewImagePayload(@NotNull Sender sender, String conversationChannelId, @Nullable String imageUrl) {
        super(Type.NEW_IMAGE, sender, conversationChannelId, imageUrl);
        // The title is resolved once, at construction, in the locale current at that time.
        this.titleText = MpApplication.getAppContext().getString(R.string.image);
    }

    @Override
    protected void putFields(JSONObject message) throws JSONException {
        super.putFields(message);

        message.put(KEY_TITLE, titleText);
    }
}
