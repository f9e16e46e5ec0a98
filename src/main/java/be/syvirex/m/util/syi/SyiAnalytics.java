/*
 * Tracks one sell-flow session as analytics events, all sent under one category and tagged with
 * the session source. A process-wide instance, created lazily or replaced through setInstance,
 * holds the source, the session start time and the highest step index seen. begin, resume and
 * reset restart the timing, stepShown raises the maximum, and cancel or a success sends its events
 * and then clears that state. Subclasses can change the action prefix, category, clock and
 * sending.
 */
package be.syvirex.m.util.syi;

import android.os.SystemClock;
import android.text.TextUtils;

import be.syvirex.m.model.SyiAd;
import be.syvirex.m.tracking.CustomDimensionInfo;
import be.syvirex.m.tracking.ShGaTracker;

import nl.brisabex.android.MpApplication;

/**
 * Sell your item tracking
 */
public class SyiAnalytics {
    /**
     * Cancellation buckets in milliseconds on the uptime clock: 5,000, 10,000, 20,000 and 60,000.
     */
    private static final long FIVE_SECONDS = 5000;
    private static final long TEN_SECONDS = FIVE_SECONDS * 2;
    private static final long TWENTY_SECONDS = FIVE_SECONDS * 4;
    private static final long MINUTE = 60 * 1000;
    private static SyiAnalytics Instance;
    private ShGaTracker tracker = MpApplication.getGaTracker();

    private String source;
    private long startTime = 0;
    private int maxStepSeen = 0;


    public static SyiAnalytics getInstance() {
        if (Instance == null) {
            Instance = new SyiAnalytics();
        }
        return Instance;
    }

    public void begin(String source) {
        // A null or empty source becomes "unknown", so begin never tags events with an empty
        // source.
        this.source = TextUtils.isEmpty(source) ? "unknown" : source;
        startTime = getUptimeMillis();
        send(actionBaseName() + "Begin", null, null);
    }

    /**
     * Restarts the timing and the step count but keeps the current source.
     */
    public void reset() {
        startTime = getUptimeMillis();
        maxStepSeen = 0;
        send(actionBaseName() + "Reset", null, null);
    }

    public void resume(String source) {
        this.source = TextUtils.isEmpty(source) ? "unknown" : source;
        startTime = getUptimeMillis();
        send(actionBaseName() + "Resume", null, null);
    }

    public void cancel(SyiAd ad) {
        // Every event is sent before clear, because send reads the source and
        // sendQuickCancellation reads the start time that clear wipes.
        send(actionBaseName() + "Cancel", null, null);
        send("max_step_seen", String.valueOf(maxStepSeen), null);
        sendFilledParts(ad);
        sendQuickCancellation();
        clear();
    }

    public void attempt() {
        send(actionBaseName() + "FreeAttempt", null, null);
    }

    public void fail() {
        send(actionBaseName() + "Fail", null, null);
    }

    public void successFree() {
        success(actionBaseName() + "FreeSuccess");
    }

    public void successPaid() {
        success(actionBaseName() + "PaidSuccess");
    }

    private void success(String action) {
        send(action, null, null);
        clear();
    }

    private void sendQuickCancellation() {
        // Example: 7,000 ms after begin is not below 5,000 but is below 10,000, so
        // "cancelled_within_10_sec" is sent; a minute or more sends nothing.
        long sessionDuration = getUptimeMillis() - startTime;
        if (sessionDuration < FIVE_SECONDS) {
            send("cancelled_within_5_sec", null, null);
        } else if (sessionDuration < TEN_SECONDS) {
            send("cancelled_within_10_sec", null, null);
        } else if (sessionDuration < TWENTY_SECONDS) {
            send("cancelled_within_20_sec", null, null);
        } else if(sessionDuration < MINUTE) {
            send("cancelled_within_minute", null, null);
        }
    }


    public void stepShown(int index) {
        // Only ever raises the value: showing an earlier step keeps the higher index until reset
        // or clear sets it back to 0.
        maxStepSeen = Math.max(index, maxStepSeen);
    }


    private void clear() {
        startTime = 0;
        maxStepSeen = 0;
        source = null;
    }

    private void sendFilledParts(SyiAd ad) {
        if (ad.getCategory() != null) {
            send("arc", null, null);
        }
        if (ad.hasValidTitle() == SyiAd.Validation.VALID) {
            send("title", null, null);
        }
        if (ad.hasValidDescription() == SyiAd.Validation.VALID) {
            send("description", null, null);
        }
        if (ad.hasValidPrice() == SyiAd.Validation.VALID && !ad.hasNoPropertiesLoaded()) {
            // price is only valid if we have loaded properties
            send("price", null, null);
        }
        if (!ad.getImages().isEmpty()) {
            send("images", null, null);
        }
    }

    protected long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    protected void send(String action, String label, Long value) {
        // Each event carries the current source as custom dimension 111; after clear that source
        // is null.
        CustomDimensionInfo syiSource = new CustomDimensionInfo(111, source);
        tracker.sendEvent(category(), action, label, value, syiSource);
    }

    public static SyiAnalytics setInstance(SyiAnalytics instance) {
        return Instance = instance;
    }

    protected String actionBaseName() {
        return "PostAd";
    }

    protected String category() {
        return "SYI";
    }

    /**
     * Each call returns a new inner object bound to this instance, so payment events share its
     * source and category.
     */
    public PaymentAnalytics paymentAnalytics() {
        return new PaymentAnalytics();
    }

    public class PaymentAnalytics {
        public void begin() {
            send("InsertionPaymentBegin", null, null);
        }
        public void cancel() {
            send("InsertionPaymentCancel", null, null);
        }
        public void success() {
            send("InsertionPaymentSuccess", null, null);
        }
        public void fail() {
            send("InsertionPaymentError", null, null);
        }
    }
}
