/*
 * Turns app actions into event tokens and writes them to the log. Each public track method passes
 * a fixed token to track, and the ad-related ones also pass the ad's afdeling id. track asks the
 * mapper which tokens to emit and logs each one at info level. onResume and onPause only write a
 * debug line.
 */
package be.syvirex.m.tracking;

import java.util.Collections;

import be.syvirex.m.AfdelingAdBasedCondition;
import be.syvirex.m.EventMapper;
import be.syvirex.m.Logger;
import be.syvirex.m.MapBackedAfdelingBasedEventMapper;
import be.syvirex.m.TrackingUtil;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

/**
 * Install and conversion events. The measurement service itself can't be had here, so each event
 * token, together with the per-category token its mapper adds, goes to the log.
 */
public class AdjustTracker {

	private static final String TAG = "Adjust";
	private static final String CARS_AFDELING_ID = "auto";

	/**
	 * Holds a single pairing, post_ad_free_success to post_ad_free_success_cars, and a condition
	 * built on the "auto" afdeling id; only trackPostAdFreeSuccess sends that token.
	 */
	private final EventMapper<String> eventMapper = new MapBackedAfdelingBasedEventMapper(
			Collections.singletonMap("post_ad_free_success", "post_ad_free_success_cars"),
			new AfdelingAdBasedCondition(CARS_AFDELING_ID));

	public void onResume() {
		Logger.d(TAG, "resume");
	}

	public void onPause() {
		Logger.d(TAG, "pause");
	}

	public void trackHomepageView() {
		track("homepage_view", null);
	}

	public void trackRegisterSuccess() {
		track("register_success", null);
	}

	public void trackLoginSuccess() {
		track("login_success", null);
	}

	public void trackPostAdBegin() {
		track("post_ad_begin", null);
	}

	public void trackPostAdFreeSuccess(@Nullable String afdelingId) {
		track("post_ad_free_success", afdelingId);
	}

	public void trackAddToFavouritesSuccess() {
		track("add_to_favourites_success", null);
	}

	public void trackChatBegin(Ad ad) {
		track("chat_begin", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackEmailBegin(Ad ad) {
		track("email_begin", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackSmsBegin(Ad ad) {
		track("sms_begin", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackPhoneBegin(Ad ad) {
		track("phone_begin", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackVipView(Ad ad) {
		track("vip_view", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackBidSuccess(Ad ad) {
		track("bid_success", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackShareAd(Ad ad) {
		track("share_ad", TrackingUtil.getAfdelingIdOrNull(ad));
	}

	public void trackFeatureAdBegin() {
		track("feature_ad_begin", null);
	}

	public void trackFeatureAdSuccess() {
		track("feature_ad_success", null);
	}

	/**
	 * afdelingId is null for events not tied to an ad or category. mapEvent decides how many
	 * tokens one event yields, and each one is logged on its own line.
	 */
	private void track(String eventToken, @Nullable String afdelingId) {
		for (String token : eventMapper.mapEvent(eventToken, afdelingId)) {
			Logger.i(TAG, token);
		}
	}
}
