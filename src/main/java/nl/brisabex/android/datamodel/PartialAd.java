/*
 * Summary of an ad as plain public fields, with nested address, subscription and expiry types.
 * Identity rests on urn alone: equals and hashCode ignore every other field, so two snapshots of
 * one ad with different prices are equal.
 */
package nl.brisabex.android.datamodel;

import java.util.Date;

public class PartialAd 
{
	public String urn;
	
	public String title;
	public AdPicture picture;
	
	/**
	 * Reservation is a price type here rather than a separate flag.
	 */
	public PriceType priceType;
	
	/**
	 * Boxed so it can be null, unlike the primitive myBid and highestBid which default to 0.
	 */
	public Long priceAmount;
	
	public long myBid;

	/**
	 * Starts true, as does isPublished, until set otherwise.
	 */
	public boolean deletable = true;

	public long highestBid;
	
	public boolean isHighestBid;
	
	public boolean isReserved() {
		// Calling equals on the constant makes a null priceType give false.
		return PriceType.RESERVED.equals(priceType);
	}
	
	public Address adAddress;
	
	public boolean isPublished = true;

	public Date placeDate;
	public Date closeDateTime;
	
	public int viewAdCount;
	
	public ExpirationStatus expirationStatus;
	
	public boolean dagtopperActive;
	
	public RunningSubscriptionInfo runningSubscriptionInfo;
	
	public String pageLocation;
	
	public boolean editable;
	
	public static class RunningSubscriptionInfo {
		public Date nextRenewalDateTime;
		public Integer durationInDays;
	}

	public static class Address {
		public String postcode;
		public String city;
		public Double latitude;
		public Double longitude;
	}

	public enum ExpirationStatus
	{
		NOT_IN_EXPIRATION,
		IN_EXPIRATION,
		PENDING_EXTENSION,
		IN_FINAL_EXPIRATION,
		UNKNOWN
	}

	@Override
	public String toString() {
		// Includes the derived isReserved() value.
		return "PartialAd [urn=" + urn + ", title=" + title + ", picture="
				+ picture + ", priceType=" + priceType + ", priceAmount="
				+ priceAmount + ", myBid=" + myBid + ", highestBid="
				+ highestBid + ", isHighestBid=" + isHighestBid
				+ ", isReserved=" + isReserved() + ", adAddress=" + adAddress
				+ ", isPublished=" + isPublished + ", placeDate=" + placeDate
				+ ", closeDateTime=" + closeDateTime + ", viewAdCount="
				+ viewAdCount + ", expirationStatus=" + expirationStatus
				+ ", dagtopperActive=" + dagtopperActive
				+ ", runningSubscriptionInfo=" + runningSubscriptionInfo + "]";
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// A null urn hashes as 0, and two null urns are equal.
		result = prime * result + ((urn == null) ? 0 : urn.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PartialAd other = (PartialAd) obj;
		if (urn == null)
		{
			if (other.urn != null)
			{
				return false;
			}
		}
		else if (!urn.equals(other.urn))
		{
			return false;
		}
		return true;
	}
}
