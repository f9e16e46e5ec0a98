package com.ebay.fw.modules.imagepicker.cropimage;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import be.syvirex.m.R;

/**
 * The crop area drawn over a CroppableImageView: a rectangle or a circle that the user moves by
 * dragging its inside and resizes by dragging its edge. The crop rectangle is kept in bitmap
 * coordinates and always stays within the image; the image matrix maps it to the view.
 */
public class HighlightView {

	/** Hit results of getHit, used as bit flags for the edges. */
	public static final int GROW_NONE = (1 << 0);
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	public enum ModifyMode {
		None, Move, Grow
	}

	/** The smallest crop width, in bitmap pixels. */
	private static final float MIN_CROP_SIZE = 25f;

	private final View context;
	private final float density;

	private ModifyMode mode = ModifyMode.None;
	private boolean focused;

	/** The crop area on screen, in view coordinates. */
	private Rect drawRect;
	/** The image bounds, in bitmap coordinates. */
	private RectF imageRect;
	/** The crop area, in bitmap coordinates. */
	private RectF cropRect;
	/** Maps bitmap coordinates to view coordinates. */
	private Matrix matrix;

	private boolean maintainAspectRatio;
	private float initialAspectRatio;
	private boolean circle;

	private final Paint focusedOutsidePaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Paint handlePaint = new Paint();

	public HighlightView(View context) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * @param m the image matrix of the view, from bitmap to view coordinates
	 * @param imageRect the bitmap bounds
	 * @param cropRect the initial crop area, in bitmap coordinates
	 * @param circle true for a circular crop, which always keeps its aspect ratio
	 * @param maintainAspectRatio true to keep the aspect ratio of cropRect while resizing
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		if (circle) {
			maintainAspectRatio = true;
		}
		this.matrix = new Matrix(m);
		this.cropRect = cropRect;
		this.imageRect = new RectF(imageRect);
		this.maintainAspectRatio = maintainAspectRatio;
		this.circle = circle;
		this.initialAspectRatio = cropRect.width() / cropRect.height();
		this.drawRect = computeLayout();

		focusedOutsidePaint.setColor(context.getResources().getColor(R.color.ebay_fw_mod_imagepicker_crop_outside));
		focusedOutsidePaint.setStyle(Paint.Style.FILL);

		outlinePaint.setStrokeWidth(2f * density);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);

		handlePaint.setColor(context.getResources().getColor(R.color.ebay_fw_mod_imagepicker_crop_outline));
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setAntiAlias(true);

		mode = ModifyMode.None;
	}

	public boolean hasFocus() {
		return focused;
	}

	public void setFocus(boolean focused) {
		this.focused = focused;
	}

	public void setMode(ModifyMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			context.invalidate();
		}
	}

	/**
	 * Takes a new image matrix, for instance after the view was laid out again.
	 */
	public void setMatrix(Matrix m) {
		matrix.set(m);
		invalidate();
	}

	/**
	 * Recomputes the on-screen crop area from the crop rectangle and the matrix.
	 */
	public void invalidate() {
		drawRect = computeLayout();
	}

	/**
	 * @return the crop area in bitmap coordinates
	 */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	public void draw(Canvas canvas) {
		Path path = new Path();
		if (circle) {
			path.addCircle(drawRect.exactCenterX(), drawRect.exactCenterY(), drawRect.width() / 2f, Path.Direction.CW);
		} else {
			path.addRect(new RectF(drawRect), Path.Direction.CW);
		}

		if (!focused) {
			outlinePaint.setColor(context.getResources().getColor(R.color.ebay_fw_mod_imagepicker_crop_outline_unfocused));
			canvas.drawPath(path, outlinePaint);
			return;
		}

		// The view minus the crop area is dimmed: the even-odd rule leaves the inner shape out.
		Rect viewRect = new Rect();
		context.getDrawingRect(viewRect);
		Path outside = new Path();
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(new RectF(viewRect), Path.Direction.CW);
		outside.addPath(path);
		canvas.drawPath(outside, focusedOutsidePaint);

		outlinePaint.setColor(context.getResources().getColor(R.color.ebay_fw_mod_imagepicker_crop_outline));
		canvas.drawPath(path, outlinePaint);

		// Resize handles at the middle of each edge; while moving they are left out.
		if (mode != ModifyMode.Move) {
			float radius = (mode == ModifyMode.Grow ? 8f : 6f) * density;
			float centerX = drawRect.exactCenterX();
			float centerY = drawRect.exactCenterY();
			canvas.drawCircle(drawRect.left, centerY, radius, handlePaint);
			canvas.drawCircle(drawRect.right, centerY, radius, handlePaint);
			canvas.drawCircle(centerX, drawRect.top, radius, handlePaint);
			canvas.drawCircle(centerX, drawRect.bottom, radius, handlePaint);
		}
	}

	/**
	 * Tells which part of the crop area is at the given view coordinates.
	 *
	 * @return GROW_NONE, MOVE, or the GROW_*_EDGE flags of the edges that are hit
	 */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		final float hysteresis = 20f * density;
		int retval = GROW_NONE;

		if (circle) {
			float distX = x - r.centerX();
			float distY = y - r.centerY();
			int distanceFromCenter = (int) Math.sqrt(distX * distX + distY * distY);
			int radius = r.width() / 2;
			int delta = distanceFromCenter - radius;
			if (Math.abs(delta) <= hysteresis) {
				if (Math.abs(distY) > Math.abs(distX)) {
					retval = distY < 0 ? GROW_TOP_EDGE : GROW_BOTTOM_EDGE;
				} else {
					retval = distX < 0 ? GROW_LEFT_EDGE : GROW_RIGHT_EDGE;
				}
			} else if (distanceFromCenter < radius) {
				retval = MOVE;
			}
		} else {
			boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
			boolean horizontalCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);

			if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
				retval |= GROW_LEFT_EDGE;
			}
			if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
				retval |= GROW_RIGHT_EDGE;
			}
			if ((Math.abs(r.top - y) < hysteresis) && horizontalCheck) {
				retval |= GROW_TOP_EDGE;
			}
			if ((Math.abs(r.bottom - y) < hysteresis) && horizontalCheck) {
				retval |= GROW_BOTTOM_EDGE;
			}
			if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
				retval = MOVE;
			}
			if (retval != GROW_NONE && retval != MOVE) {
				// An edge flag was set, so the "none" bit must go.
				retval &= ~GROW_NONE;
			}
		}
		return retval;
	}

	/**
	 * Moves or resizes the crop area by a finger movement of (dx, dy) view pixels, depending on
	 * the part that was hit when the gesture started.
	 */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) {
			return;
		}
		// View pixels to bitmap pixels.
		float xScale = cropRect.width() / r.width();
		float yScale = cropRect.height() / r.height();

		if (edge == MOVE) {
			moveBy(dx * xScale, dy * yScale);
		} else {
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			// Dragging the left or top edge outwards means a negative delta that grows the area.
			float xDelta = dx * xScale * (((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1);
			float yDelta = dy * yScale * (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1);
			growBy(xDelta, yDelta);
		}
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);

		// Put it back within the image.
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));

		drawRect = computeLayout();
		// The outside is dimmed as well, so the whole view is redrawn.
		context.invalidate();
	}

	/**
	 * Grows the area by dx on the left and on the right, and by dy at the top and at the bottom,
	 * keeping its centre where it can.
	 */
	private void growBy(float dx, float dy) {
		if (maintainAspectRatio) {
			if (dx != 0) {
				dy = dx / initialAspectRatio;
			} else if (dy != 0) {
				dx = dy * initialAspectRatio;
			}
		}

		// Don't let the area grow beyond the image.
		RectF r = new RectF(cropRect);
		if (dx > 0f && r.width() + 2 * dx > imageRect.width()) {
			dx = (imageRect.width() - r.width()) / 2f;
			if (maintainAspectRatio) {
				dy = dx / initialAspectRatio;
			}
		}
		if (dy > 0f && r.height() + 2 * dy > imageRect.height()) {
			dy = (imageRect.height() - r.height()) / 2f;
			if (maintainAspectRatio) {
				dx = dy * initialAspectRatio;
			}
		}

		r.inset(-dx, -dy);

		// Don't let the area shrink too far.
		if (r.width() < MIN_CROP_SIZE) {
			r.inset(-(MIN_CROP_SIZE - r.width()) / 2f, 0f);
		}
		float heightCap = maintainAspectRatio ? (MIN_CROP_SIZE / initialAspectRatio) : MIN_CROP_SIZE;
		if (r.height() < heightCap) {
			r.inset(0f, -(heightCap - r.height()) / 2f);
		}

		// Put the area back within the image.
		if (r.left < imageRect.left) {
			r.offset(imageRect.left - r.left, 0f);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0f);
		}
		if (r.top < imageRect.top) {
			r.offset(0f, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0f, -(r.bottom - imageRect.bottom));
		}

		cropRect.set(r);
		drawRect = computeLayout();
		context.invalidate();
	}

	/**
	 * Maps the crop rectangle from bitmap to view coordinates.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
