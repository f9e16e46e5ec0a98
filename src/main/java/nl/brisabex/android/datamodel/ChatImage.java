package nl.brisabex.android.datamodel;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Chat image metadata. The preview, list-thumbnail and normal renditions are normally sent and
 * received together.
 */
public class ChatImage implements Serializable
{
	public static ChatImage forLocalImage(ImageInfo localImage)
	{
		ChatImage image = new ChatImage();
		image.local = localImage;
		return image;
	}

	public ChatImage(String previewUrl) {
		this(new ImageInfo(previewUrl, 0, 0));
	}

	public ChatImage() {
		// All three renditions start as null.
		this((ImageInfo) null);
	}

	private ChatImage(ImageInfo previewImage)
	{
		// All three fields refer to one shared ImageInfo, so changing one rendition's fields
		// changes the others.
		normal = previewImage;
		preview = previewImage;
		listthumb = previewImage;
	}

	public ImageInfo preview;
	public ImageInfo listthumb;
	public ImageInfo normal;
	@JsonIgnore
	public ImageInfo local; // local image (file:// url) that was not yet uploaded;
						    // local images are not posted to the server, but displayed using their urls
}
