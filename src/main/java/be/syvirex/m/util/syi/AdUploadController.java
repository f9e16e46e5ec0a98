/*
 * Drives an ad upload as a chain of steps that a subclass builds, starting the first step and
 * moving on as step events arrive on the bus. Each step posts a completed or failed event carrying
 * the upload tag, and the controller ignores any event whose tag differs from the current one. A
 * completed step's extras bundle is handed to the next step, and the last completion records
 * success or a required payment. Failure in CreateAdStep, EditAdStep or
 * AddPostcodeToUserProfileStep marks the ad as not uploaded, while failure in any other step
 * leaves it uploaded. Each state change posts an InvalidatedEvent so pages can refresh.
 */
package be.syvirex.m.util.syi;

import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.AdDetailsRequest;
import be.syvirex.m.util.InsertionFeeInfo;
import be.syvirex.m.util.ryi.RyiAdUploadController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the steps of an ad upload one after another.
 *
 * All messages are sent using the EventBus.
 *
 * Listen on following events:
 * - {@link AdUploadController.InvalidatedEvent} in order to know when your page should update.
 *
 */
public abstract class AdUploadController {

    /**
     * Posted by notifyInvalidated and carries the controller itself, so listeners can read its
     * state, steps and messages.
     */
    public static class InvalidatedEvent {
        public final AdUploadController adUploadController;

        public InvalidatedEvent(AdUploadController adUploadController) {
            this.adUploadController = adUploadController;
        }
    }

    /**
     * upload sets IN_PROGRESS, uploadFinishedOk sets DONE or DONE_PAYMENT_REQUIRED, and
     * uploadFailed and onPaymentFailed set ERROR; each Step also keeps its own value of this enum.
     */
    public enum State {
        NOT_STARTED, IN_PROGRESS, ERROR, DONE, DONE_PAYMENT_REQUIRED
    }

    /**
     * Bundle keys that CreateAdStep writes and uploadFinishedOk reads to choose between DONE and
     * DONE_PAYMENT_REQUIRED.
     */
    public static final String EXTRA_PAYMENT_INFO = "payment_info";
    public static final String EXTRA_PAYMENT_REQUIRED = "payment_required";

    // Make sure that only the result of the current upload is handled, discard all other
    // steps that finish but that are not part of a currently running upload.
    protected Object tag;

    /**
     * Starts as an empty list and is replaced only through setSteps, so bus registration follows
     * the list.
     */
    @NotNull
    private List<Step> steps = Collections.emptyList();
    private InsertionFeeInfo insertionFeeInfo;

    protected String userFriendlyErrorMessage;
    /**
     * A string resource id from getUserFriendlySuccessMessage, set on success or after payment.
     */
    protected int userFriendlyFinalMessage;

    // To report the time spent for ad placement
    protected long adPlacingStartedMillis;

    protected State state = State.NOT_STARTED;
    protected boolean adUploaded = false;

    /**
     * Compared with the failing step's exact runtime class through contains, so a subclass of a
     * listed step does not match.
     */
    private final List<Class<? extends Step>> criticalSteps =
            Arrays.asList(CreateAdStep.class, RyiAdUploadController.EditAdStep.class,
                                        AddPostcodeToUserProfileStep.class);

    // The steps are created by an abstract method.
    // With this method you can check if an upload can be started.
    public boolean uploadCanBeStarted(SyiAd ad) {
        // Builds a fresh step list only to test that it is non-empty, because upload starts at
        // index 0.
        return !createSteps(ad).isEmpty();
    }

    public void upload(SyiAd ad) {
        // Seeded from the ad's hash code; recycle sets the field to null, so later events no
        // longer match.
        tag = new Random(ad.hashCode()).nextInt(); // Just something to see if its the same upload that is running
        // setSteps unregisters the previous steps from the bus before registering the new ones, so
        // old steps stop receiving request events.
        setSteps(createSteps(ad));
        state = State.IN_PROGRESS;
        // Index 0 and an empty Bundle start the chain; an empty step list makes get(0) throw
        // IndexOutOfBoundsException, which uploadCanBeStarted checks for.
        steps.get(0).execute(0, tag, new Bundle());
        // Taken after the first step has started; reportUploadTime subtracts it from the finish
        // time.
        adPlacingStartedMillis = System.currentTimeMillis();
        notifyInvalidated();
    }

    @NotNull
    protected abstract List<Step> createSteps(SyiAd ad);

    @NotNull
    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    public void setSteps(@NotNull List<Step> steps) {
        unregisterStepsFromEventBus();
        this.steps = steps;
        registerStepsToEventBus();
    }

    public void onEvent(Step.StepCompletedEvent event) {
        // Step.execute rejects a null tag, so event.tag is non-null; after recycle the field is
        // null, equals returns false and the event is dropped.
        if (event.tag.equals(tag)) {
            // Step ids are list indexes: with three steps, id 2 finishes the upload, while ids 0
            // and 1 start steps 1 and 2.
            if (event.id == getSteps().size() - 1) {
                uploadFinishedOk(event);
            } else {
                // The completed step's bundle is passed on, so values such as the new ad id reach
                // later steps.
                getSteps().get(event.id + 1).execute(event.id + 1, tag, event.extras);
                notifyInvalidated();
            }
        }
    }

    public void onEvent(Step.StepFailedEvent event) {
        if (event.tag.equals(tag)) {
            uploadFailed(event);
        }
    }

    public void onEvent(UploadImagesStep.ImageUploadedEvent event) {
        if (event.tag.equals(tag)) {
            notifyInvalidated();
        }
    }

    public InsertionFeeInfo getInsertionFeeInfo() {
        return insertionFeeInfo;
    }

    protected abstract int getUserFriendlySuccessMessage();

    protected abstract String getGaTimingEventAction();
    protected abstract SyiAnalytics getSyiAnalytics();

    protected void uploadFinishedOk(Step.StepCompletedEvent event) {
        adUploaded = true;
        userFriendlyFinalMessage = getUserFriendlySuccessMessage();

        state = State.DONE;
        // The flag is read from the last step's extras, which still hold what CreateAdStep added
        // earlier, because every step merges the bundle it receives.
        if (event.extras.getBoolean(EXTRA_PAYMENT_REQUIRED)) {
            insertionFeeInfo = (InsertionFeeInfo) event.extras.getSerializable(EXTRA_PAYMENT_INFO);
            state = State.DONE_PAYMENT_REQUIRED;
        } else {
            // Only an upload without payment is reported to analytics as a success here.
            getSyiAnalytics().successFree();
        }

        reportUploadTime();
        notifyAdDetailsUpdated(true);
        notifyInvalidated();
    }

    protected void uploadFailed(Step.StepFailedEvent event) {
        getSyiAnalytics().fail();

        // An error in a critical step will cause the whole upload to fail.
        // In any other case the ad itself was uploaded successfully, only a
        // non-critical step failed.
        adUploaded = !criticalSteps.contains(event.step.getClass());
        userFriendlyErrorMessage = event.userFriendlyErrorMessage;
        state = State.ERROR;

        // When the ad exists but a later step failed, its details are posted with complete set to
        // false.
        if (adUploaded) {
            notifyAdDetailsUpdated(false);
        }

        notifyInvalidated();
    }

    /**
     * Moves a pending payment to DONE with the success message; no timing or analytics are sent on
     * this path.
     */
    public void onPaymentCompleted() {
        adUploaded = true;
        userFriendlyFinalMessage = getUserFriendlySuccessMessage();
        state = State.DONE;
        notifyInvalidated();
    }

    /**
     * Clears adUploaded and sets ERROR with the payment-failed text.
     */
    public void onPaymentFailed() {
        adUploaded = false;
        userFriendlyErrorMessage = getString(R.string.error_message_payment_failed);
        state = State.ERROR;
        notifyInvalidated();
    }

    public State getState() {
        return state;
    }

    private void notifyAdDetailsUpdated(boolean adCompleted) {
        // Uses the ad held in MpDataModel, not the one passed to upload, converted and flagged
        // complete or not before posting.
        Ad ad = MpDataModel.getSyiAd().asCapiAd();
        ad.setComplete(adCompleted);
        AdDetailsRequest.AdDetailsUpdatedEvent adDetailsUpdatedEvent = new AdDetailsRequest.AdDetailsUpdatedEvent(ad);
        MpApplication.getEventBus().post(adDetailsUpdatedEvent);
    }

    private void reportUploadTime() {
        long adPlacementTime = System.currentTimeMillis() - adPlacingStartedMillis;
        String timing;
        // Buckets include their lower bound: 1200 ms gives 1000-1500_ms, and exactly 500 ms gives
        // 500-1000_ms.
        if (adPlacementTime < 500) {
            timing = "<500_ms";
        } else if (adPlacementTime < 1000) {
            timing = "500-1000_ms";
        } else if (adPlacementTime < 1500) {
            timing = "1000-1500_ms";
        } else if (adPlacementTime < 2000) {
            timing = "1500-2000_ms";
        } else if (adPlacementTime < 3000) {
            timing = "2000-3000_ms";
        } else if (adPlacementTime < 5000) {
            timing = "3000-5000_ms";
        } else if (adPlacementTime < 10000) {
            timing = "5000-10000_ms";
        } else {
            timing = ">10000_ms";
        }
        long numberOfImages = MpDataModel.getSyiAd().getImages().size();
        // The action is the subclass value followed by _ and the bucket, for example
        // getGaTimingEventAction() + "_1000-1500_ms", and the event value is the image count of
        // the data-model ad.
        MpApplication.getGaTracker().sendEvent("other", getGaTimingEventAction() + "_" + timing, null, Long.valueOf(numberOfImages));
    }

    public String getUserFriendlyErrorMessage() {
        return userFriendlyErrorMessage;
    }

    public int getUserFriendlyFinalMessage() {
        return userFriendlyFinalMessage;
    }

    public boolean isAdUploaded() {
        return adUploaded;
    }

    /**
     * Collects the uri of each image whose id is null; returns an empty list when the image list
     * is null or empty.
     */
    public ArrayList<String> getUrisOfNewImages(SyiAd ad) {
        ArrayList<String> uris = new ArrayList<String>();
        List<SyiAd.SyiImage> images = ad.getImages();
        if (images != null && !images.isEmpty()) {
            for (SyiAd.SyiImage i : images) {
                if (i.id == null) {
                    uris.add(i.uri);
                }
            }
        }
        return uris;
    }

    /**
     * Each step is registered on its own so that its onEvent handlers receive request results.
     */
    protected void registerStepsToEventBus() {
        for (Step s : getSteps()) {
            MpApplication.getEventBus().register(s);
        }
    }

    protected void unregisterStepsFromEventBus() {
        for (Step s : getSteps()) {
            MpApplication.getEventBus().unregister(s);
        }
    }

    /**
     * Clearing the tag makes events from a step still running mismatch, and the empty list
     * unregisters every current step from the bus.
     */
    public void recycle() {
        tag = null;
        adUploaded = false;
        setSteps(Collections.<Step>emptyList());
    }

    protected String getString(int stringId) {
        return MpApplication.getAppContext().getString(stringId);
    }

    protected String getString(int stringId, Object... formatArgs) {
        return MpApplication.getAppContext().getString(stringId, formatArgs);
    }

    protected void notifyInvalidated() {
        MpApplication
                .getEventBus()
                .post(new InvalidatedEvent(this));
    }

    /**
     * One unit of the upload: execute stores the index, tag and incoming extras, and a subclass
     * calls notifyCompleted or notifyFailed when its work ends.
     */
    public static abstract class Step {
        private State state = State.NOT_STARTED;
        /**
         * Holds the step's index in the controller's list once execute runs; MIN_VALUE marks a
         * step that has not started.
         */
        protected int id = Integer.MIN_VALUE;
        protected Object tag;
        protected Bundle extras = new Bundle();

        public abstract String getLabel();

        public void execute(int id, Object tag, Bundle extras) {
            if(tag==null) {
                throw new IllegalArgumentException("Tag cannot be null");
            }
            this.id = id;
            this.tag = tag;
            // putAll merges rather than replaces, so keys from earlier steps stay in this step's
            // bundle.
            this.extras.putAll(extras);
            state = State.IN_PROGRESS;
        }

        private void setCompleted(Bundle extras) {
            this.extras.putAll(extras);
            state = State.DONE;
        }

        protected void notifyCompleted(int id, @NotNull Bundle extras) {
            setCompleted(extras);
            // Posts this step's merged bundle, not only the argument, so the next step receives
            // everything gathered so far.
            MpApplication.getEventBus().post(new StepCompletedEvent(id, tag, this.extras));
        }

        protected void notifyFailed(String userFriendlyErrorMessage) {
            state = State.ERROR;
            // The failed event carries the step itself so that the controller can test its class
            // against criticalSteps.
            MpApplication.getEventBus().post(new StepFailedEvent(this, tag, userFriendlyErrorMessage));
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public static class StepCompletedEvent {
            public final int id;
            public final Object tag;
            public final Bundle extras;

            public StepCompletedEvent(int id, Object tag, Bundle extras) {
                this.id = id;
                this.tag = tag;
                this.extras = extras;
            }
        }

        public static class StepFailedEvent {
            public final Step step;
            public final Object tag;
            public final String userFriendlyErrorMessage;

            public StepFailedEvent(Step step, Object tag, String userFriendlyErrorMessage) {
                this.step = step;
                this.tag = tag;
                this.userFriendlyErrorMessage = userFriendlyErrorMessage;
            }
        }
    }
}
