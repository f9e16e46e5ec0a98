/*
 * Uploads one image to a chat conversation. upload packs its arguments into a Serializable Entry,
 * places it in the intent and starts the service. onHandleIntent then builds a POST to a URL
 * derived from the channel id and runs it on the worker thread. The outcome is posted on the
 * application event bus. A 201 response is parsed and reported as ChatImageUploadedEvent. Any
 * other status, or an IOException from the request, is reported as ChatImageUploadFailedEvent.
 * Both events carry the Entry's channel and message ids, so a subscriber can match the result to
 * the message.
 */
package be.syvirex.m.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.api.json.ShObjectMapper;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.services.chat.ChatService;

import java.io.IOException;
import java.io.Serializable;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ChatImage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;

/**
 * Use this service to upload an image to chat conversation.
 *
 * Start it with {@link #upload(Context, String, String, String, String, String)}.
 *
 * On finish posts either {@link be.syvirex.m.network.ChatAddImageService.ChatImageUploadedEvent}
 * or {@link be.syvirex.m.network.ChatAddImageService.ChatImageUploadFailedEvent} event.
 */
public class ChatAddImageService extends BaseAddImageService {

    /**
     * Returns at once, and the upload runs later on the service thread. imageUri is stored as
     * Entry.imageFilePath and later resolved by newRequest.
     */
    public static void upload(Context context, String imageUri, String channelId, String messageId,
                              String adId, String adTitle) {
        Intent intent = new Intent(context, ChatAddImageService.class);
        intent.putExtra(EXTRA_ENTRY, new Entry(imageUri, channelId, messageId, adId, adTitle));
        context.startService(intent);
    }

    private static final String EXTRA_ENTRY = "entry";

    /**
     * All arguments travel as one Serializable extra and are copied unchanged into whichever event
     * is posted.
     */
    private static class Entry implements Serializable {
        final String imageFilePath;
        final String channelId;
        final String messageId;
        final String adId;
        final String adTitle;

        private Entry(String imageFilePath, String channelId, String messageId, String adId,
                      String adTitle) {
            this.imageFilePath = imageFilePath;
            this.channelId = channelId;
            this.messageId = messageId;
            this.adId = adId;
            this.adTitle = adTitle;
        }
    }

    public ChatAddImageService() {
        super("chat-upload-image-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Entry entry = (Entry) intent.getSerializableExtra(EXTRA_ENTRY);
        // A missing extra throws here, so no event of either kind is posted for that intent.
        if (entry == null) throw new IllegalArgumentException("Entry is null");

        // getRequestUrl throws for an empty channel id before any request is made, and that
        // exception is not caught, so no failure event follows.
        HttpPost request = newRequest(getRequestUrl(entry.channelId), entry.imageFilePath);
        try {
            // The handler posts the success or status-failure event itself, inside execute.
            getHttpClient().execute(request, new ChatAddImageHttpHandler(entry));
        } catch (IOException e) {
            // Also catches IOExceptions thrown by the handler while reading the body, so a body
            // that cannot be read still yields a failure event.
            notifyImageUploadFailed(entry, e);
        }
    }

    private void notifyImageUploadFailed(Entry entry, Throwable t) {
        // t is null on the non-201 path, so that case is only logged and not sent to crash
        // reporting.
        if (t != null) MpApplication.getCrashlytics().logException(t);

        Logger.e("TWH", "Cannot upload image "+entry.imageFilePath, t);
        ChatImageUploadFailedEvent event = new ChatImageUploadFailedEvent(entry.channelId,
                entry.messageId);
        MpApplication.getEventBus().post(event);
    }

    protected String getRequestUrl(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException("Cannot sent image: channel id not found");
        }
        // The channel id is split by ChatService into seller, ad and buyer parts. For example,
        // seller 12, ad "a7" and buyer 34 give "/my/conversations/12/a7/34/images".
        int sellerId = ChatService.sellerId(channelId);
        String adId = ChatService.adId(channelId);
        int buyerId = ChatService.buyerId(channelId);
        return BaseRequest.url("/my/conversations/" + sellerId + "/" + adId + "/" + buyerId + "/images");
    }

    private class ChatAddImageHttpHandler implements ResponseHandler<ChatImageUploadResponse> {

        private final Entry entry;

        private ChatAddImageHttpHandler(Entry entry) {
            this.entry = entry;
        }

        @Override
        public ChatImageUploadResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            ChatImageUploadResponse uploadResponse;

            // Only 201 Created counts as success. Any other code, even 200, posts a failure and
            // returns an empty response.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                notifyImageUploadFailed(entry, null);
                uploadResponse = new ChatImageUploadResponse();
            } else {
                // The parsed image is the one handed to subscribers in ChatImageUploadedEvent.
                uploadResponse = ShObjectMapper.getInstance().readValue(response.getEntity().getContent(), ChatImageUploadResponse.class);
                ChatImageUploadedEvent event = new ChatImageUploadedEvent(entry.channelId,
                        entry.messageId, uploadResponse.image, entry.adId, entry.adTitle);
                MpApplication.getEventBus().post(event);
            }
            return uploadResponse;
        }
    }

    /**
     * Event posted after image was uploaded
     */
    public static class ChatImageUploadedEvent {
        public final String channelId;
        public final String messageId;
        public final ChatImage image;
        public final String adId;
        public final String adTitle;

        public ChatImageUploadedEvent(String channelId, String messageId, ChatImage image,
                                      String adId, String adTitle) {
            this.channelId = channelId;
            this.messageId = messageId;
            this.image = image;
            this.adId = adId;
            this.adTitle = adTitle;
        }
    }

    /**
     * Event posted when image upload failed
     */
    public static class ChatImageUploadFailedEvent {
        public final String channelId;
        public final String messageId;

        public ChatImageUploadFailedEvent(String channelId, String messageId) {
            this.channelId = channelId;
            this.messageId = messageId;
        }
    }

    /**
     * Filled from the JSON body of a 201 response. Only image is used by this service.
     */
    public static class ChatImageUploadResponse {
        public String id;
        public ChatImage image;
    }
}
