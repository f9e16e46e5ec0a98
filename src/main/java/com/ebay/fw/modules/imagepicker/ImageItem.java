/*
 * Holds one image-picker slot: an int source code, an id, a URI string and an optional in-memory
 * Bitmap with a preview flag. Special sources mark placeholder items such as an empty slot or a
 * trash can. Parceling carries source, id, URI and flag but never the Bitmap, so an item rebuilt
 * from a Parcel has a null bitmap. Equality and hashing use only source, id and URI.
 */
package com.ebay.fw.modules.imagepicker;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem implements Parcelable {
	public static final boolean IS_PREVIEW_VERSION_OF_BITMAP = true;

	public static final int SOURCE_NOT_INITIALIZED = 0;
	public static final int SOURCE_PHOTO_LIBRARY = 1;
	public static final int SOURCE_CAMERA = 2;
	public static final int SOURCE_EDITED_IMAGE = 3;
	public static final int SOURCE_EMPTY_SLOT = -1;
	public static final int SOURCE_TRASH_CAN = -2;


	/**
	 * Stays SOURCE_NOT_INITIALIZED unless a constructor or setSource changes it.
	 */
	private int source = SOURCE_NOT_INITIALIZED;
	private int id = -1;	// Not defined/needed in case SOURCE_CAMERA
	private String uri;
	private Bitmap bitmap;
	private boolean previewVersionOfBitmap;


	ImageItem() {
	}

	/**
	 * Only a non-negative id marks the item as coming from the photo library; with id -1 the
	 * source stays SOURCE_NOT_INITIALIZED.
	 */
	ImageItem(int id, String uri, Bitmap sotedBitmap, boolean previewVersionOfBitmap) {
		this.id = id;
		if(id >= 0) {
			this.source = SOURCE_PHOTO_LIBRARY;
		}
		this.uri = uri;
		this.bitmap = sotedBitmap;
		this.previewVersionOfBitmap = previewVersionOfBitmap;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other mixes up the fields.
	 */
	ImageItem(Parcel parcel) {
		int source = parcel.readInt();

		this.source = source;
		this.id = parcel.readInt();
		this.uri = parcel.readString();
		// The boolean travels as an int, 1 for true and 0 for false.
		this.previewVersionOfBitmap = parcel.readInt() == 1;
	}

	public ImageItem(String uri, Bitmap bitmap, boolean isPreviewVersionOfBitmap, int source) {
		this.uri = uri;
		this.bitmap = bitmap;
		this.source = source;
		this.previewVersionOfBitmap = isPreviewVersionOfBitmap;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getUriAsString() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean isPreviewVersionOfBitmap() {
		return previewVersionOfBitmap;
	}

	public void setPreviewVersionOfBitmap(boolean previewVersionOfBitmap) {
		this.previewVersionOfBitmap = previewVersionOfBitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(source);
		parcel.writeInt(id);
		parcel.writeString(uri);
		parcel.writeInt(previewVersionOfBitmap ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR =
			new Parcelable.Creator() {
			public ImageItem createFromParcel(Parcel in) {
				return new ImageItem(in);
			}

			public ImageItem[] newArray(int size) {
				return new ImageItem[size];
			}
	};

	/**
	 * The three sources of real images return true; empty slot, trash can and not-initialized
	 * items return false.
	 */
	public boolean isUsableImage() {
		switch(source) {
			case SOURCE_EDITED_IMAGE:
			case SOURCE_CAMERA:
			case SOURCE_PHOTO_LIBRARY:
				return true;
		}

		return false;
	}

	/**
	 * Two items are equal when source, id and URI all match, with two null URIs counting as a
	 * match. Bitmap and preview flag are ignored.
	 */
	public boolean equals(Object another) {
		boolean result;

		if(this == another) {
			result = true;
		} else {
			if((another == null) || (this.getClass() != another.getClass())) {
				 result = false;
			} else {
				ImageItem that = (ImageItem)another;
				if(this.source != that.source) {
					result = false;
				} else if(this.id != that.id) {
					result = false;
				} else if((this.uri == null) ? (that.uri != null) : !this.uri.equals(that.uri)) {
					result = false;
				} else if((this.uri == null) && (that.uri == null)) {
					result = true;
				} else {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Built from the same three fields as equals, so equal items always hash alike.
	 */
	public int hashCode() {
		int result = this.id;
		result = (31 * result) + (this.uri != null ? this.uri.hashCode() : 0);
		result = (31 * result) + this.source;
		return(result);
	}

	/**
	 * Recycles the Bitmap when this item is collected, so any other holder of the same Bitmap then
	 * sees it recycled.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if ((bitmap != null) && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}


	/**
	 * Every empty slot has id -1 and a null URI, so any two empty slots are equal.
	 */
	static ImageItem createEmptySlot() {
		ImageItem slot = new ImageItem();
		slot.setSource(SOURCE_EMPTY_SLOT);

		return slot;
	}

	static ImageItem createTrashcan() {
		ImageItem can = new ImageItem();
		can.setSource(SOURCE_TRASH_CAN);
		return can;
	}

	public boolean isEmptySlot() {
		return(source == SOURCE_EMPTY_SLOT);
	}

	public boolean isTrashcan() {
		return(source == SOURCE_TRASH_CAN);
	}
}
