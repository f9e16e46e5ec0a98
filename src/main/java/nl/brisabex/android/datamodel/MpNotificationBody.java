package nl.brisabex.android.datamodel;

/**
 * The "body" object of an MpNotification: the ad the notification is about.
 */
public class MpNotificationBody 
{
	public NotificationAd ad;

	public static class NotificationAd 
	{
		public String title;
		public String thumbnail;
	}
}
