/*
 * Serializable location with optional city, province, country, zip code and coordinates.
 */
package nl.brisabex.android.datamodel;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class LocationInfo implements Serializable
{
	public SimpleValuePair city;
	public SimpleValuePair province;
	public SimpleValuePair country;
	public String zipCode;
	public Geolocation geolocation;

	/**
	 * Joins the values of whichever of city, province and country are set with ", "; e.g. city
	 * Gent and country België give "Gent, België", and none set gives an empty string.
	 */
	@NonNull
	public String getFullLocationText() {
		StringBuilder builder = new StringBuilder();
		if (city != null) {
			builder.append(city.value);
		}
		if (province != null) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(province.value);
		}
		if (country != null) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(country.value);
		}
		return builder.toString();
	}

	public static class Geolocation implements Serializable {
		public Double lat,lon;

		public Geolocation()
		{
			this(0d,0d);
		}

		public Geolocation(Double lat, Double lon) {
			this.lat= lat;
			this.lon= lon;
		}
	}
}
