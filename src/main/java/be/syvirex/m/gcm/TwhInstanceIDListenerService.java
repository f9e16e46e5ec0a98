package be.syvirex.m.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TwhInstanceIDListenerService extends InstanceIDListenerService {

	public static final String EXTRA_GCM_TOKEN_REFRESHED = "gcm_token_refreshed";

	/**
	 * Starts the {@link GcmRegistrationService} IntentService for getting a new GCM token.
	 */
	@Override
	public void onTokenRefresh() {
		// No delete flag is set, so GcmRegistrationService only fetches the token.
		Intent intent = new Intent(this, GcmRegistrationService.class);
		startService(intent);
	}
}
