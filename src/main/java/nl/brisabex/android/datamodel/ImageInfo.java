/*
 * Serializable image reference of a url plus pixel size, compared by all three values.
 */
package nl.brisabex.android.datamodel;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;

public class ImageInfo implements Serializable
{
	@NotNull public String url;
	public int width;
	public int height;

	public ImageInfo(@NonNull String previewImageUrl, int width, int height)
	{
		this.url = previewImageUrl;
		this.width = width;
		this.height = height;
	}

	/**
	 * Defaults to an empty url and zero size, so url is not null here.
	 */
	public ImageInfo() {
		this("", 0, 0);
	}

	/**
	 * Returns 0 when either side is 0, avoiding division by zero; e.g. 800 by 600 gives about
	 * 1.33.
	 */
	@JsonIgnore
	public float getAspectRatio()
	{
		if (width == 0 || height == 0) {
			return 0;
		} else {
			return (float) width / (float) height;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ImageInfo)) {
			return false;
		}
		ImageInfo other = (ImageInfo) o;
		return url.equals(other.url)
				&& width == other.width
				&& height == other.height;
	}

	/**
	 * Uses the same three fields as equals, so equal images hash alike.
	 */
	@Override
	public int hashCode()
	{
		return url.hashCode() + (width * 3) + (height * 5);
	}

	@Override
	public String toString()
	{
		return "ImageInfo{" +
				"url='" + url + '\'' +
				", width=" + width +
				", height=" + height +
				'}';
	}
}
