package be.syvirex.m.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.ulinks.ReferrerUtils;
import be.syvirex.m.widget.LogWidget;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps one Google Analytics Tracker. Every hit goes through send, so the shared custom dimensions
 * are applied to events and screen views alike.
 */
@SuppressWarnings("unused")
public class ShGaTracker {

    public static final String TAG = "TWH-ga";

    // Categories. Define them as constant here to keep them all in one place.
    public static final String CATEGORY_BIDDING = "Bidding";
    public static final String CATEGORY_CONTACT = "contact";
    public static final String CATEGORY_RYI = "RYI";
    public static final String CATEGORY_SYI = "SYI";
    public static final String CATEGORY_ADS = "ads";
    public static final String CATEGORY_UI_INTERACTION = "ui_interaction";
    public static final String CATEGORY_EXCEPTION = "exception";
    public static final String CATEGORY_OTHER = "other";
    public static final String CATEGORY_AB_TEST = "AbTest";

    // Actions and labels.
    public static final String ACTION_POST_AD = "PostAd";
    public static final String ACTION_FEATURE_AD = "FeatureAd";
    public static final String ACTION_EDIT_AD = "EditAd";
    public static final String ACTION_FAVORITE_AD = "WatchlistAddSuccess";
    public static final String ACTION_UNFAVORITE_AD = "WatchlistRemoveSuccess";
    public static final String ACTION_SAVE_SEARCH = "SaveSearch";
    public static final String ACTION_EDIT_SAVE_SEARCH = "SavedSearchEdit";
    public static final String ACTION_DELETE_SAVE_SEARCH = "SavedSearchDelete";
    public static final String ACTION_QUICK_LINK_SELECTED = "QuickLink";
    public static final String ACTION_TAB_SELECTED = "Tab";

    public static final String ACTION_PERMISSION_ACCEPTED = "permission_accepted";
    public static final String ACTION_PERMISSION_REJECTED = "permission_rejected";
    public static final String ACTION_OPEN_SETTINGS_FROM_PERMISSION_RATIONALE =
            "open_settings_from_permission_rationale";

    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_BID_ATTEMPT = "R2SBidAttempt";
    public static final String ACTION_BID_SUCCESS = "R2SBidSuccess";
    public static final String ACTION_CALL_CLICKED = "R2SPhoneBegin";
    public static final String ACTION_SMS_CLICKED = "R2SSMSBegin";
    public static final String ACTION_EMAIL_SELLER_ATTEMPT = "R2SEmailAttempt";
    public static final String ACTION_EMAIL_SELLER_SUCCESS = "R2SEmailSuccess";
    public static final String ACTION_EMAIL_SELLER_FAIL = "R2SEmailFail";
    public static final String ACTION_EMAIL_BIDDER_ATTEMPT = "R2BEmailAttempt";
    public static final String ACTION_EMAIL_BIDDER_SUCCESS = "R2BEmailSuccess";
    public static final String ACTION_EMAIL_BIDDER_FAIL = "R2BEmailFail";
    public static final String ACTION_BID_REJECTED = "RejectBidSuccess";
    public static final String ACTION_AD_DELETED = "DeleteAdSuccess";
    public static final String ACTION_BID_DELETED = "DeleteBidSuccess";

    public static final String ACTION_USER_RATING_BEGIN = "UserRatingBegin";
    public static final String ACTION_USER_RATING_SUCCESS = "UserRatingSuccess";
    public static final String ACTION_USER_RATING_FAIL = "UserRatingFail";
    public static final String ACTION_USER_RATING_CANCEL = "UserRatingCancel";

    public static final String ACTION_INSERTION_PAYMENT_BEGIN = "InsertionPaymentBegin";
    public static final String ACTION_INSERTION_PAYMENT_SUCCESS = "InsertionPaymentSuccess";
    public static final String ACTION_INSERTION_PAYMENT_ERROR = "InsertionPaymentError";
    public static final String ACTION_INSERTION_PAYMENT_CANCEL = "InsertionPaymentCancel";

    public static final String ACTION_DEEP_LINK_HANDLED = "DeepLinkHandled";

    public static final String ACTION_CONTACT_BUTTON_CLICKED = "contact_button_clicked";

    // Feature Ad labels
    public static final String LABEL_FEATURE_AD_ADYEN = "Adyen";
    public static final String LABEL_FEATURE_AD_CM = "CM";

    /**
     * Null means the setting has not been read yet. getVerbose loads it on first use.
     */
    @Nullable
    private Boolean verbose = null;
    /**
     * Matches a custom dimension key such as "&cd12" and captures 12. The bare screen name key
     * "&cd" has no digits, so it never matches.
     */
    private Pattern customDimensionKey = Pattern.compile("&cd(\\d+)");

    protected final Tracker tracker;
    private final GaCustomDimensions customDimensions;

    /**
     * With dry run on, test runs still build hits but do not dispatch them. Auto activity tracking
     * is off, so screen views only come from sendAppView.
     */
    public ShGaTracker(Context ctx) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
        boolean isTestRun = MpApplication.isTestRun();
        analytics.setDryRun(isTestRun);
        tracker = analytics.newTracker(R.xml.global_tracker);
        customDimensions = new GaCustomDimensions(tracker);

        tracker.enableAutoActivityTracking(false);

        tracker.enableExceptionReporting(true);
        Log.d("TWH", "Live version: " + !isTestRun);
    }

    /**
     * A null or empty label and a null value are left off the hit. These dimensions are set per
     * event, and send then hands the hit to the shared dimension holder. Passing a null array here
     * throws NullPointerException, unlike sendAppView.
     */
    public void sendEvent(String category, String action, String label, Long value,
                          CustomDimensionInfo... customDimensions) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        if (!TextUtils.isEmpty(label)) {
            event.setLabel(label);
        }
        if (value != null) {
            event.setValue(value);
        }
        for (CustomDimensionInfo dimension : customDimensions) {
            event.setCustomDimension(dimension.index, dimension.value);
        }
        send(event.build());
    }

    public void sendEvent(String category, String action, String label, Long value) {
        // An empty array sends the event with no per-event dimensions.
        sendEvent(category, action, label, value, new CustomDimensionInfo[0]);
    }

    /**
     * Sends an event action to Google Analytics, with 'Begin' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Begin' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendBegin(String category, String action, String label, Long value) {
        // The suffix is plain concatenation: "UserRating" becomes "UserRatingBegin", the same
        // value as ACTION_USER_RATING_BEGIN. A null action becomes "nullBegin".
        sendEvent(category, action + "Begin", label, value);
    }

    /**
     * Sends an event action to Google Analytics, with 'Cancel' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Cancel' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendCancel(String category, String action, String label, Long value) {
        sendEvent(category, action + "Cancel", label, value);
    }

    /**
     * Sends an event action to Google Analytics, with 'Attempt' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Attempt' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendAttempt(String category, String action, String label, Long value,
                            CustomDimensionInfo... customDimensions) {
        sendEvent(category, action + "Attempt", label, value, customDimensions);
    }

    /**
     * Sends an event action to Google Analytics, with 'Attempt' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Attempt' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendAttempt(String category, String action, String label, Long value) {
        // Delegates with an empty array, so both overloads produce the same "Attempt" action.
        sendAttempt(category, action, label, value, new CustomDimensionInfo[0]);
    }

    /**
     * Sends an event action to Google Analytics, with 'Success' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Success' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendSuccess(String category, String action, String label, Long value,
                            CustomDimensionInfo... customDimensions) {
        sendEvent(category, action + "Success", label, value, customDimensions);
    }

    /**
     * Sends an event action to Google Analytics, with 'Success' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Success' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendSuccess(String category, String action, String label, Long value) {
        sendSuccess(category, action, label, value, new CustomDimensionInfo[0]);
    }

    /**
     * Sends an event action to Google Analytics, with 'Fail' appended automatically to the
     * provided action.
     *
     * @param category The category to send the event to.
     * @param action   The action to append 'Fail' to, and then send as an event.
     * @param label    The label for this event.
     * @param value    The value for this event.
     */
    public void sendFail(String category, String action, String label, Long value) {
        sendEvent(category, action + "Fail", label, value);
    }

    /**
     * Sends an exception event action to Google Analytics.
     * <p/>
     * The category set to the action is always 'exception', the location is indicated by the
     * action, the long description is set to the provided label.
     *
     * @param action The action to send the event to.
     * @param label  The label for this event.
     */
    public void sendException(String action, String label) {
        // Value is always null, so exception events never carry a number.
        sendEvent(CATEGORY_EXCEPTION, action, label, null);
    }

    /**
     * Sends a long click event to Google Analytics.
     * <p/>
     * The category set to the action is always 'ui_interaction' and the action is always
     * 'long_click'; the location is set to the provided label.
     *
     * @param label The label for this event.
     */
    public void sendLongClickEvent(String label) {
        sendEvent(CATEGORY_UI_INTERACTION, "long_click", label, null);
    }

    public void set(String key, String value) {
        tracker.set(key, value);
    }

    /**
     * The shared dimensions step must stay ahead of tracker.send, because the map is dispatched
     * only once.
     */
    protected void send(Map<String, String> params) {
        customDimension().addDimensions(params);
        logGaEvent(params);
        tracker.send(params);
    }

    /**
     * Nothing is logged for hit types paramsToString does not format. The log widget only gets a
     * copy when verbose is on.
     */
    private void logGaEvent(Map<String, String> params) {
        String paramsStr = paramsToString(params);
        if (!TextUtils.isEmpty(paramsStr)) {
            Logger.i(TAG, "\n" + paramsStr);
            if (getVerbose()) {
                LogWidget.addMessage(paramsStr);
            }
        }
    }

    /**
     * Returns an empty string for any hit type other than screenview or event. Missing fields
     * print as "null".
     */
    @NonNull
    private String paramsToString(Map<String, String> params) {
        String paramsStr = "";
        String hitType = params.get("&t");
        StringBuilder contDim = new StringBuilder();
        if ("screenview".equals(hitType)) {
            // The screen name comes from the tracker's current "&cd" value, not from the hit
            // itself.
            contDim.append(tracker.get("&cd")).append("  (-_-)");
            appendUtmParams(params, contDim);
            appendCustomDimensions(params, contDim);
            paramsStr = contDim.toString();
        } else if ("event".equals(hitType)) {

            contDim.append(params.get("&ea"));
            contDim.append("\n    CAT:  ").append(params.get("&ec"));
            contDim.append("\n    LAB:  ").append(params.get("&el"));

            appendCustomDimensions(params, contDim);
            paramsStr = contDim.toString();
        }
        return paramsStr;
    }

    /**
     * Source, campaign name and medium are appended only when present, so plain screen views log
     * just the screen name.
     */
    private void appendUtmParams(Map<String, String> params, StringBuilder contDim) {
        appendIfNotEmpty(params, contDim, "&cs", "utm_src:  ");
        appendIfNotEmpty(params, contDim, "&cn", "utm_cmp:  ");
        appendIfNotEmpty(params, contDim, "&cm", "utm_med:  ");
    }

    private void appendIfNotEmpty(Map<String, String> params, StringBuilder contDim, String fieldId, String displayName) {
        String value = params.get(fieldId);
        if (!TextUtils.isEmpty(value)) {
            contDim.append("\n    ").append(displayName).append(value);
        }
    }

    /**
     * For example, key "&cd7" with value "x" logs as "007:  x". Indexes above 999 print all their
     * digits. Lines follow the map's iteration order, not index order.
     */
    private void appendCustomDimensions(Map<String, String> params, StringBuilder contDim) {
        for (String key : params.keySet()) {
            Matcher matcher = customDimensionKey.matcher(key);
            if (matcher.matches()) {
                int cdIndex = Integer.parseInt(matcher.group(1));
                contDim.append("\n    ")
                        .append(String.format("%03d", cdIndex)).append(":  ")
                        .append(params.get(key));
            }
        }
    }

    /**
     * The setting is read once per instance and then cached. Later changes to "verbose_ga" are not
     * seen unless setVerbose is called.
     */
    public boolean getVerbose() {
        if (verbose == null) {
            verbose = MpApplication.getSettings().getBoolean("verbose_ga", false);
        }
        return verbose;
    }

    /**
     * Overrides only the cached value; the stored setting is left untouched.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public static String buildFakeEventLabelByArc() {
        return "arc";
    }

    public GaCustomDimensions customDimension() {
        return customDimensions;
    }

    /**
     * Set the screen name.
     *
     * @param screenName The screen name.
     */
    public void setScreenName(String screenName) {
        tracker.setScreenName(screenName);
        customDimension().setPage(screenName);
    }

    /**
     * Send an app screen view to Google Analytics.
     *
     * @param customDimensions The custom dimensions for the event.
     */
    public void sendAppView(@Nullable CustomDimensionInfo[] customDimensions) {
        sendAppView(null, customDimensions);
    }

    /**
     * Send an app screen view to Google Analytics.
     *
     * @param universalLink    The universal link to give us attribution.
     * @param customDimensions The custom dimensions for the event.
     */
    public void sendAppView(@Nullable Uri universalLink, @Nullable CustomDimensionInfo[] customDimensions) {
        // A null link adds no campaign fields; otherwise the utm parameters in the URL are copied
        // onto the hit. A null dimension array is allowed here.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if (universalLink != null) {
            builder.setCampaignParamsFromUrl(universalLink.toString());
        }
        if (customDimensions != null) {
            for (CustomDimensionInfo dim : customDimensions) {
                builder.setCustomDimension(dim.index, dim.value);
            }
        }
        send(builder.build());
    }

    /**
     * Send an app screen view to Google Analytics.
     */
    public void sendAppView() {
        sendAppView(null, null);
    }

    /**
     * Extract the data from the activity and set the referrer GA custom dimension.
     *
     * @param activity The activity to extract the referrer from.
     */
    public void setReferrer(Activity activity) {
        // May be null when the activity was started without a data URI; the data and the referrer
        // are passed on together.
        Uri campaignData = activity.getIntent().getData();

        // Send original referrer
        Uri referrer = ReferrerUtils.getReferrer(activity);
        customDimensions.setReferrer(campaignData, referrer);
    }
}
