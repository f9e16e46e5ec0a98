/*
 * Uploads a list of image files to one ad, sending one multipart POST per file in sequence on the
 * service's worker thread. onHandleIntent checks the extras, resets the shared counter and
 * imageCount, then loops over the files. Each response, or each IOException, posts an
 * ImageUploadedEvent carrying a success flag, the batch total and the processed count, so
 * subscribers can follow progress. The notify methods read the same counter and imageCount fields
 * that the loop updates.
 */
package be.syvirex.m.network;

import android.content.Intent;
import android.os.IBinder;

import be.syvirex.m.Logger;
import be.syvirex.m.network.requests.BaseRequest;

import java.io.IOException;
import java.util.ArrayList;

import nl.brisabex.android.MpApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SyiAddImageService extends BaseAddImageService {

    /**
     * Expects an ArrayList of strings. Entries may be URI strings or paths, since newRequest
     * parses each one.
     */
    public static final String EXTRA_FILE_NAMES = "images";
    public static final String EXTRA_AD_ID = "ad_id";

    public SyiAddImageService() {
        super("syi-add-image-service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> fileFullNames = intent.getStringArrayListExtra(EXTRA_FILE_NAMES);
        final String adId = intent.getStringExtra(EXTRA_AD_ID);
        // Missing extras are reported to crash reporting and the intent is dropped without posting
        // any event.
        if (fileFullNames == null) {
            MpApplication.getCrashlytics().logException(new IllegalArgumentException("Cannot upload images: image paths not found."));
            return;
        }
        if (adId == null) {
            MpApplication.getCrashlytics().logException(new IllegalArgumentException("Cannot upload images: ad id not found."));
            return;
        }

        // Reset for each intent, and IntentService handles intents one at a time, so these values
        // describe the current batch only.
        imageCount = fileFullNames.size();
        counter = 0;

        for (String fileName : fileFullNames) {
            String url = BaseRequest.url("/my/advs/" + adId + "/images");
            HttpPost request = newRequest(url, fileName);

            // Incremented before the request, so the nth file's event reports processed = n. For
            // three files, events carry processed 1, 2 and 3 with total 3, whether each upload
            // succeeded or failed.
            counter++;
            executeRequest(request, new AddImageResponseHandler(fileName));
        }
    }

    private void executeRequest(HttpPost request, AddImageResponseHandler handler) {
        try {
            // execute blocks until the handler has run, which keeps counter correct for the file
            // being processed.
            getHttpClient().execute(request, handler);
        } catch (IOException e) {
            Logger.e("TWH-net", "", e);
            // The handler has already been built for this file, so its imageUri identifies which
            // file failed.
            notifyImageUploadFailed(handler.imageUri);
        }
    }

    //number of images processed so far and total number of images to upload
    private volatile int counter;
    private volatile int imageCount;

    private class AddImageResponseHandler implements ResponseHandler<AddImageResponse> {

        private final String imageUri;

        private AddImageResponseHandler(String imageUri) {
            this.imageUri = imageUri;
        }

        @Override
        public AddImageResponse handleResponse(HttpResponse httpResponse) throws IOException {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.d("TWH-net", httpResponse.getStatusLine().toString());

            AddImageResponse result;
            // Short-circuits, so the body is parsed only on 201. A null result from parsing, such
            // as an unreadable body or a missing "id", is also reported as a failure.
            if (statusCode != HttpStatus.SC_CREATED || (result = parseAddImageResponse(httpResponse)) == null) {
                notifyImageUploadFailed(imageUri);
                return new AddImageResponse();
            } else {
                notifyImageUploaded(imageUri, result.location, result.id);
            }
            return result;
        }

        /**
         * Returns null instead of throwing on read or JSON errors. The server body needs only an
         * "id" field.
         */
        private AddImageResponse parseAddImageResponse(HttpResponse httpResponse) {
            try {
                String jsonFromServer = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(jsonFromServer);

                AddImageResponse result = new AddImageResponse();
                result.id = json.getString("id");
                // The location is built from a fixed image base plus the id, not taken from the
                // response.
                result.location = "http://img.marketplace.example/f/normal/" + result.id;
                return result;
            } catch (IOException e) {
                Logger.e("TWH-net", "Cannot parse response", e);
            } catch (JSONException e) {
                Logger.e("TWH-net", "Cannot parse response", e);
            }
            return null;
        }
    }

    /**
     * On failure, newImageUri and imageId are sent as null.
     */
    private void notifyImageUploadFailed(String oldImageUri) {
        Logger.d("TWH-net", "Image upload failed, uri =  "+oldImageUri+", counter = "+counter);
        ImageUploadedEvent event = new ImageUploadedEvent(false, imageCount, counter, oldImageUri, null, null);
        MpApplication.getEventBus().post(event);
    }

    private void notifyImageUploaded(String oldImageUri, String newImageUri, String imageId) {
        Logger.d("TWH-net", "Image uploaded, uri = "+ oldImageUri +", new image id = "+imageId+", counter = "+counter);
        ImageUploadedEvent event = new ImageUploadedEvent(true, imageCount, counter, oldImageUri, newImageUri, imageId);
        MpApplication.getEventBus().post(event);
    }

    public static class ImageUploadedEvent {
        public final boolean success;
        public final int total;
        public final int processed;
        public final String oldImageUri;
        public final String newImageUri;
        public final String imageId;

        public ImageUploadedEvent(boolean success, int total, int processed, String oldImageUri, String newImageUri, String imageId) {
            this.success = success;
            this.total = total;
            this.processed = processed;
            this.oldImageUri = oldImageUri;
            this.newImageUri = newImageUri;
            this.imageId = imageId;
        }
    }

    /**
     * Built from parseAddImageResponse, or left empty on failure.
     */
    private static class AddImageResponse {
        public String id;
        public String location;

        @Override
        public String toString() {
            return "AddImageResponse{" +
                    "id='" + id + '\'' +
                    ", location='" + location + '\'' +
                    '}';
        }
    }
}
