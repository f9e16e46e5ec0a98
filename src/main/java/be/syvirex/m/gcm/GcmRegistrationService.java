package be.syvirex.m.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.services.chat.ChatService;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

/**
 * A non sticky intent service for refreshing GCM token and notifying it to ChatService.
 */
public class GcmRegistrationService extends IntentService {

    private static final String TAG = "TWH";
    private static final String EXTRA_DELETE_TOKEN = "delete_token";

    public static final String EXTRA_GCM_TOKEN_REFRESHED = "gcm_token_refreshed";
    public static final String EXTRA_OLD_GCM_TOKEN = "old_gcm_token";
    public static final String EXTRA_NEW_GCM_TOKEN = "new_gcm_token";

    public static void refreshToken(Context context) {
        Intent intent = new Intent(context, GcmRegistrationService.class);
        context.startService(intent);
    }

    /**
     * Deleting first means the getToken call in onHandleIntent cannot hand back the existing
     * token, so a new one is issued.
     */
    public static void forceRefreshToken(Context context) {
        Intent intent = new Intent(context, GcmRegistrationService.class);
        intent.putExtra(EXTRA_DELETE_TOKEN, true);
        context.startService(intent);
    }

    public GcmRegistrationService() {
        super(TAG);
        // if the service is killed it should be restarted with the state in which the service was killed
        setIntentRedelivery(true);
    }

    @SuppressWarnings("UnnecessaryBoxing")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // There should always be an intent, but looks like that is not the case
            MpApplication.getGaTracker().sendEvent("exception", "gcm_registration_service_intent_null", null, 1L);
            return;
        }

        // Defaults to false, so starts from refreshToken or TwhInstanceIDListenerService only
        // fetch the token and never delete it.
        boolean deleteToken = intent.getBooleanExtra(EXTRA_DELETE_TOKEN, false);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            if (deleteToken) {
                instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                Logger.d(TAG, "Token deleted");
            }
            // Blocking network call, which is why it runs on this IntentService worker thread. The
            // options bundle is passed as null.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Token received, let's save it to preferences and notify ChatService
            Logger.d(TAG, "Token received: " + token);
            notifyTokenReceived(token);
        } catch (IOException e) {
            MpApplication.getCrashlytics().logException(e);
            Logger.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private void notifyTokenReceived(String newToken) {
        // This key holds the last token handed to ChatService. It is "" until the first successful
        // run.
        String oldToken = MpApplication.getSettings().getString(EXTRA_OLD_GCM_TOKEN, "");

        // Save the token to preferences.
        MpApplication.getSettings().putString(EXTRA_OLD_GCM_TOKEN, newToken);

        // Notify the ChatService about token refresh
        Intent chatService = new Intent(getApplicationContext(), ChatService.class);
        chatService.putExtra(EXTRA_GCM_TOKEN_REFRESHED, true);
        chatService.putExtra(EXTRA_OLD_GCM_TOKEN, oldToken);
        chatService.putExtra(EXTRA_NEW_GCM_TOKEN, newToken);
        startService(chatService);
    }
}
