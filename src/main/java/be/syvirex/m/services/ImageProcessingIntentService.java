/*
 * Turns a list of picture paths into processed images on the IntentService worker thread and
 * reports the outcome through a sticky event-bus event. Progress and results are also kept in
 * static fields, so readers can check them without holding the event.
 */
package be.syvirex.m.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.analytics.MpAnalyticsTracker;
import nl.brisabex.android.utils.images.ImageManager;

public class ImageProcessingIntentService extends IntentService {

    public static final String INPUT_PATHS = "inputPaths";
    public static final String FAILURE_COUNT = "failureCount";
    public static final String ACTION_RESP = "IMAGE_PROCESSING";
    public static final String MAX_IMAGES = "maxImages";

    /**
     * These static fields are rewritten on every intent and read elsewhere without
     * synchronization; each new intent resets the previous results.
     */
    public static boolean inProgress = false;
    public static ArrayList<String> lastProcessedPicturePaths = null;
    public static int lastFailureCount = 0;

    public ImageProcessingIntentService() {
        super(ImageProcessingIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        inProgress = true;
        int maxImages = intent.getIntExtra(MAX_IMAGES, 0);
        ArrayList<String> picturePaths = intent.getStringArrayListExtra(INPUT_PATHS);
        lastProcessedPicturePaths = new ArrayList<>();
        lastFailureCount = 0;
        if (picturePaths != null && maxImages > 0) {
            for (String picturePath : picturePaths) {
                // The limit counts successes only, so failures do not use it up: with maxImages 2
                // and paths a, b, c where a fails, both b and c are processed.
                if (lastProcessedPicturePaths.size() >= maxImages)
                    break;

                try {
                    Uri pictureUri = picturePath == null ? null : Uri.parse(picturePath);
                    ImageManager im = MpApplication.getInstance().getImageManager();

                    String processedPicturePath = im.processImage(pictureUri).url;
                    if (processedPicturePath == null)
                        ++lastFailureCount;
                    else
                        lastProcessedPicturePaths.add(processedPicturePath);
                } catch (IOException e) {
                    ++lastFailureCount;
                } catch (OutOfMemoryError e) {
                    MpAnalyticsTracker.trackEvent("Error", "CaughtError", "OOM in ImageProcessingIntentService onHandleIntent");
                    ++lastFailureCount;
                }
            }
        }

        inProgress = false;
        // When maxImages is 0 or missing, the loop never runs and the failure count stays 0.
        boolean allImagesFailed = picturePaths != null && lastFailureCount == picturePaths.size();
        // Success is true for a null or empty list, and otherwise unless every path failed: 3
        // paths with 2 failures gives success, and 3 with 3 gives failure.
        boolean success = picturePaths == null || picturePaths.size() == 0 ||
                !allImagesFailed;

        ImagesProcessedEvent event = new ImagesProcessedEvent(success, lastFailureCount);
        // The event is posted sticky, so a subscriber that registers after processing has finished
        // still receives it.
        MpApplication.getEventBus().postSticky(event);
    }

    public static class ImagesProcessedEvent {

        public final boolean success;
        public final int failureCount;

        public ImagesProcessedEvent(boolean success, int failureCount) {
            this.success = success;
            this.failureCount = failureCount;
        }
    }
}
