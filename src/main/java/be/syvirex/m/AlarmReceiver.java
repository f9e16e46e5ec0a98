package be.syvirex.m;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.SyiDraft;
import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.util.DateTimeUtils;

import nl.brisabex.android.MpApplication;

/**
 * Shows the "finish your ad" reminder when its alarm fires, and reports when the user dismisses
 * that reminder. Both arrive as explicit broadcasts, told apart by their action.
 */
public class AlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_SHOW_SYI_DRAFT_NOTIFICATION = "be.syvirex.m.action.SHOW_SYI_DRAFT_NOTIFICATION";
	public static final String ACTION_SYI_DRAFT_NOTIFICATION_DISMISSED = "be.syvirex.m.action.SYI_DRAFT_NOTIFICATION_DISMISSED";

	/**
	 * Broadcast request codes; activity PendingIntents (SystemNotifier) are a separate space.
	 */
	private static final int SYI_DRAFT_ALARM_REQUEST_CODE = 1;
	private static final int SYI_DRAFT_DISMISSED_REQUEST_CODE = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.i("TWH", "Alarm received: " + action);

		if (ACTION_SHOW_SYI_DRAFT_NOTIFICATION.equals(action)) {
			// The draft may have been finished or thrown away since the alarm was set; then
			// nothing is shown.
			SyiAd draft = new SyiDraft().restore();
			if (draft != null) {
				MpApplication.getSystemNotifier().notifySyiDraft(draft);
			}
		} else if (ACTION_SYI_DRAFT_NOTIFICATION_DISMISSED.equals(action)) {
			MpApplication.getGaTracker().sendEvent(ShGaTracker.CATEGORY_SYI, "syi_draft_notification_dismissed", null, null);
		}
	}

	/**
	 * Sets one reminder, at least a day from now within the allowed notification hours. A reminder
	 * already set is replaced.
	 */
	public static void scheduleSyiDraftNotification(Context context) {
		long now = MpApplication.currentTimeMillis();
		long triggerAt = now + DateTimeUtils.getMillisUntilNextNotification(now);

		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAt, showSyiDraftNotificationPendingIntent(context));
		Logger.i("TWH", "SYI draft notification scheduled in " + (triggerAt - now) + " ms");
	}

	/**
	 * Drops a reminder that is set and removes one that is shown.
	 */
	public static void cancelSyiDraftNotification(Context context) {
		PendingIntent pendingIntent = showSyiDraftNotificationPendingIntent(context);
		getAlarmManager(context).cancel(pendingIntent);
		pendingIntent.cancel();

		MpApplication.getSystemNotifier().cancelSyiDraftNotification();
	}

	/**
	 * The delete intent of the reminder; it comes back here when the user dismisses it.
	 */
	public static PendingIntent reportSyiDraftNotificationDismissedPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ACTION_SYI_DRAFT_NOTIFICATION_DISMISSED);
		return PendingIntent.getBroadcast(context, SYI_DRAFT_DISMISSED_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent showSyiDraftNotificationPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ACTION_SHOW_SYI_DRAFT_NOTIFICATION);
		return PendingIntent.getBroadcast(context, SYI_DRAFT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
