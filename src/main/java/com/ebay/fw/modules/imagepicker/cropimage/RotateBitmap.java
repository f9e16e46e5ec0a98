package com.ebay.fw.modules.imagepicker.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap together with the rotation (a multiple of 90 degrees) it is to be shown with. The
 * CroppableImageView applies the rotation through its base matrix, so the pixels are not touched.
 */
public class RotateBitmap {

	private Bitmap bitmap;
	private int rotation;

	public RotateBitmap(Bitmap bitmap) {
		this(bitmap, 0);
	}

	public RotateBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		this.rotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Rotates the bitmap about its centre and moves it back so that its top left corner is at the
	 * origin again.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (bitmap != null && rotation != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	/**
	 * True when the rotation swaps width and height.
	 */
	public boolean isOrientationChanged() {
		return (rotation / 90) % 2 != 0;
	}

	/**
	 * The width as shown, after the rotation.
	 */
	public int getWidth() {
		if (bitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
	}

	/**
	 * The height as shown, after the rotation.
	 */
	public int getHeight() {
		if (bitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
	}
}
