/*
 * JSON-mapped notification about an ad, carrying its type, urn, date, user id and a body; sorting
 * puts the newest date first.
 */
package nl.brisabex.android.datamodel;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class MpNotification implements Comparable<MpNotification> 
{
	public enum MpNotificationType 
	{
		NEW_BID,
		ASQ,
		TRUMPED_BID,
		BID_DELETED_BY_BIDDER,
		BID_DELETED_BY_SELLER,
		ABQ//NOTE: ABQ is not a notification type but it was easier to place it here in order to fill parser of the JSON Doc
	}
	
	private MpNotificationBody body;
	/**
	 * The JSON key urn fills adId.
	 */
	@JsonProperty("urn")
	private String adId;
	public void setAdId(String adId) 
	{
		this.adId = adId;
	}
	public String getAdId() 
	{
		return adId;
	}
	
	public int id;
	
	@JsonProperty("notification_type")
	private MpNotificationType notificationType;
	public void setType(MpNotificationType type) 
	{
		notificationType = type;
	}
	
	
	public MpNotificationType getType() 
	{
		return notificationType;
	}
	
	private Date date;
	public void setDate(Date date) 
	{
		this.date = date;
	}
	public Date getDate() 
	{
		return date;
	}
	
	
	@JsonProperty("user_id")
	private int userId;
	/**
	 * The JSON key user_id maps to userId, while the accessors keep the underscore name.
	 */
	public void setUser_id(int user_id) 
	{
		this.userId = user_id;
	}
	public int getUser_id() 
	{
		return userId;
	}
	
	public void setBody(MpNotificationBody body) 
	{
		this.body = body;
	}
	public MpNotificationBody getBody() 
	{
		return body;
	}

	@Override
	public int compareTo(MpNotification another) 
	{
		// Negating reverses the natural date order, so a later date comes first; both dates must
		// be non-null.
		return -date.compareTo(another.date);
	}
	
	public void setThumbURL(String thumb_url)
	{
		// These four accessors reach through body.ad, so setBody must run first, with a body whose
		// ad is set.
		body.ad.thumbnail = thumb_url;
	}
	public String getThumbUrl()
	{
		return this.body.ad.thumbnail;
	}
	public void setTitle(String title)
	{
		this.body.ad.title = title;
	}
	public String getTitle()
	{
		return this.body.ad.title;
	}

}
