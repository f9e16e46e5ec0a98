package com.ebay.fw.modules.imagepicker.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.ebay.fw.modules.imagepicker.EditImageActivity;

import java.util.ArrayList;

/**
 * The image view of the EditImageActivity. It shows the bitmap fitted and centred in the view
 * (scaled up at most MAX_UPSCALE times) and draws the HighlightViews of a crop on top of it. A
 * touch on a highlight moves it (inside) or resizes it (on its edge).
 */
public class CroppableImageView extends ImageView {

	/** A small bitmap is scaled up at most this much to fill the view. */
	private static final float MAX_UPSCALE = 2f;

	/** Fits the displayed bitmap (with its rotation) into the view. */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();

	private RotateBitmap bitmapDisplayed = new RotateBitmap(null);

	/** A bitmap set before the view had a size is shown once the view is laid out. */
	private Runnable onLayoutRunnable;

	private final ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();

	private HighlightView motionHighlightView;
	private int motionEdge;
	private float lastX;
	private float lastY;

	public CroppableImageView(Context context) {
		super(context);
		init();
	}

	public CroppableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CroppableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap and fits it to the view again.
	 *
	 * @param resetSupp accepted for the callers; this view has no zoom of its own, so the image
	 *          is always shown fitted
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageRotateBitmapResetBase(new RotateBitmap(bitmap), resetSupp);
	}

	/**
	 * Shows the bitmap with its rotation and fits it to the view again. Before the first layout
	 * this waits until the view has its size.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		if (getWidth() <= 0) {
			onLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}

		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, baseMatrix);
			setImageBitmap(bitmap.getBitmap());
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}
		bitmapDisplayed = bitmap;

		updateDisplayMatrix();
	}

	/**
	 * @return the matrix from bitmap to view coordinates of the shown image
	 */
	@Override
	public Matrix getImageMatrix() {
		return new Matrix(displayMatrix);
	}

	public void clearHighlightViews() {
		highlightViews.clear();
		motionHighlightView = null;
		invalidate();
	}

	public void add(HighlightView hv) {
		highlightViews.add(hv);
		invalidate();
	}

	public int getNumHighlightViews() {
		return highlightViews.size();
	}

	public HighlightView getHighlightView(int index) {
		return highlightViews.get(index);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}
		if (bitmapDisplayed.getBitmap() != null) {
			// The size may have changed, so the image is fitted again.
			getProperBaseMatrix(bitmapDisplayed, baseMatrix);
			updateDisplayMatrix();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : highlightViews) {
			hv.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		EditImageActivity host = getContext() instanceof EditImageActivity ? (EditImageActivity) getContext() : null;
		boolean waitingToPick = host != null && host.isWaitingToPick();
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (waitingToPick) {
					recomputeFocus(x, y);
				} else {
					for (HighlightView hv : highlightViews) {
						int edge = hv.getHit(x, y);
						if (edge != HighlightView.GROW_NONE) {
							motionEdge = edge;
							motionHighlightView = hv;
							lastX = x;
							lastY = y;
							hv.setMode(edge == HighlightView.MOVE ? HighlightView.ModifyMode.Move : HighlightView.ModifyMode.Grow);
							// Keep the drawer from taking over a drag that starts near the edge.
							ViewParent parent = getParent();
							if (parent != null) {
								parent.requestDisallowInterceptTouchEvent(true);
							}
							break;
						}
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (waitingToPick) {
					recomputeFocus(x, y);
				} else if (motionHighlightView != null) {
					motionHighlightView.handleMotion(motionEdge, x - lastX, y - lastY);
					lastX = x;
					lastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (waitingToPick) {
					// The highlight the user lifted the finger on becomes the crop area.
					for (HighlightView hv : highlightViews) {
						if (hv.hasFocus()) {
							host.setCropHighlightView(hv);
							host.setWaitingToPick(false);
							break;
						}
					}
				}
				endMotion();
				break;

			case MotionEvent.ACTION_CANCEL:
				endMotion();
				break;

			default:
				break;
		}
		return true;
	}

	private void endMotion() {
		if (motionHighlightView != null) {
			motionHighlightView.setMode(HighlightView.ModifyMode.None);
		}
		motionHighlightView = null;
	}

	/**
	 * Gives the focus to the highlight under the finger, if any.
	 */
	private void recomputeFocus(float x, float y) {
		for (HighlightView hv : highlightViews) {
			hv.setFocus(false);
		}
		for (HighlightView hv : highlightViews) {
			if (hv.getHit(x, y) != HighlightView.GROW_NONE) {
				hv.setFocus(true);
				break;
			}
		}
		invalidate();
	}

	/**
	 * Makes the displayed matrix current and passes it on to the image and the highlights.
	 */
	private void updateDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		setImageMatrix(displayMatrix);
		for (HighlightView hv : highlightViews) {
			hv.setMatrix(displayMatrix);
		}
		invalidate();
	}

	/**
	 * Rotates the bitmap as asked, scales it to fit the view and centres it.
	 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (w <= 0 || h <= 0) {
			return;
		}

		float widthScale = Math.min(viewWidth / w, MAX_UPSCALE);
		float heightScale = Math.min(viewHeight / h, MAX_UPSCALE);
		float scale = Math.min(widthScale, heightScale);

		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}
}
