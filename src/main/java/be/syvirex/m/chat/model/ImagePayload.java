/*
 * Image chat payload that carries a ChatImage alongside the base sender and text. fromJson turns
 * the image object into a ChatImage by passing its JSON string through ShObjectMapper, and
 * putFields writes it back the same way, adding a localized title. IOExceptions from the mapper
 * are rethrown as JSONException, so callers deal with only one error type. updateWithImage swaps
 * in a new image but keeps the old local image info.
 */
package be.syvirex.m.chat.model;

import be.syvirex.m.R;
import be.syvirex.m.api.json.ShObjectMapper;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ChatImage;
import nl.brisabex.android.datamodel.ImageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePayload extends Payload {
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TITLE = "title";

    @NotNull
    private ChatImage image;

    private final String titleText;

    public static ImagePayload fromJson(JSONObject payload) throws JSONException {
        // getString throws if the message key is missing, unlike the base Payload fallback, which
        // defaults the text to empty.
        String text = payload.getString(KEY_MESSAGE);
        Sender sender = Sender.fromJson(payload.getJSONObject(KEY_SENDER));
        JSONObject image = payload.getJSONObject(KEY_IMAGE);
        try {
            ChatImage chatImage = ShObjectMapper.getInstance().readValue(image.toString(), ChatImage.class);
            return new ImagePayload(sender, text, chatImage);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public ImagePayload(@NotNull Sender sender,
                        @Nullable String messageText,
                        @NotNull ChatImage image) {
        super(Type.IMAGE, sender, messageText);
        this.image = image;
        // The title is read from the app's image string resource when the payload is constructed,
        // so it follows the device locale at that moment.
        this.titleText = MpApplication.getAppContext().getString(R.string.image);
    }

    @Override
    protected void putFields(JSONObject message) throws JSONException {
        super.putFields(message);

        try {
            String imageInfoAsJsonString = ShObjectMapper.getInstance().writeValueAsString(image);
            message.put(KEY_IMAGE, new JSONObject(imageInfoAsJsonString));
            message.put(KEY_TITLE, titleText);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @NotNull
    public ChatImage getImage() {
        return image;
    }

    public void updateWithImage(final ChatImage image) {
        // Keeps the previous local ImageInfo, because the incoming image's own local field is
        // overwritten on the next line.
        ImageInfo oldLocalImage = this.image.local;
        this.image = image;
        this.image.local = oldLocalImage;
        // The message text becomes the URL of the new image's normal version.
        setMessageText(image.normal.url);
    }
}
