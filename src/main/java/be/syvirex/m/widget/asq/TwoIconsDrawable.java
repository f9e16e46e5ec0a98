/*
 * A drawable that stacks two icons on one center and swaps them by size. A transitionValue from 0
 * to 1 shrinks the first icon to nothing, and from 1 to 2 grows the second back to full size.
 * ObjectAnimator finds the property by the name "transitionValue", through the public getter and
 * setter.
 */
package be.syvirex.m.widget.asq;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class TwoIconsDrawable extends Drawable {

  private final Drawable[] icons;
  private final int iconHalfSize;
  private Paint iconPaint;
  private float transitionValue = 0f;

  TwoIconsDrawable(Drawable[] icons) {
    this.icons = icons;
    // Both icons are sized from the first one's intrinsic width, and draw reads indexes 0 and 1,
    // so the array needs two icons.
    iconHalfSize = icons[0].getIntrinsicWidth() / 2;
    initPaints();
  }

  @Override
  public void setAlpha(final int alpha) {
  }

  @Override
  public void setColorFilter(final ColorFilter cf) {
  }

  @Override
  public int getOpacity() {
    return 0;
  }

  @Override
  public void draw(final Canvas canvas) {
    // Example with a half size of 12: a value of 0.5 gives scale0 0.5 (half size 6) and scale1 0,
    // and 1.5 gives scale0 0 and scale1 0.5. An overshoot to 2.2 draws the second icon at 1.2
    // times its size.
    final float scale0 = Math.max(1f - transitionValue, 0);
    final float scale1 = Math.max(transitionValue - 1f, 0);
    scaleIcon(icons[0], Math.round(iconHalfSize * scale0));
    scaleIcon(icons[1], Math.round(iconHalfSize * scale1));
    icons[0].draw(canvas);
    icons[1].draw(canvas);
  }

  @Override
  protected void onBoundsChange(final Rect bounds) {
    super.onBoundsChange(bounds);

    final int centerX = (bounds.left + bounds.right) / 2;
    final int centerY = (bounds.top + bounds.bottom) / 2;
    icons[0].setBounds(
        centerX - iconHalfSize,
        centerY - iconHalfSize,
        centerX + iconHalfSize,
        centerY + iconHalfSize);
    icons[1].setBounds(
        centerX - iconHalfSize,
        centerY - iconHalfSize,
        centerX + iconHalfSize,
        centerY + iconHalfSize);
  }

  private void scaleIcon(final Drawable drawable, final int newHalfSize) {
    final Rect bounds = new Rect(drawable.getBounds());
    final int centerX = (bounds.left + bounds.right) / 2;
    final int centerY = (bounds.top + bounds.bottom) / 2;
    drawable.setBounds(
        centerX - newHalfSize,
        centerY - newHalfSize,
        centerX + newHalfSize,
        centerY + newHalfSize);
  }

  private void initPaints() {
    iconPaint = new Paint();
    iconPaint.setAntiAlias(true);
  }

  public float getTransitionValue() {
    return transitionValue;
  }

  /**
   * invalidateSelf makes the view redraw with the new scales on each animation frame.
   */
  public void setTransitionValue(final float rotation) {
    this.transitionValue = rotation;
    invalidateSelf();
  }
}
