/*
 * Replaces an ImageView's content with a bitmap drawable that, when fading is on and the bitmap
 * did not come from memory, draws the previous drawable beneath it while the bitmap's alpha rises
 * over 200 ms. setBitmap captures the view's current drawable before swapping it out. The
 * constructor sets the fade state (placeholder, fading, startTimeMillis) once, and draw clears it
 * when the time is up. While the placeholder is held, changes to alpha, colour filter and bounds
 * are passed on to it so both layers match.
 */
package be.syvirex.m.picassoparts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Copy of what Picasso's package-private PicassoDrawable does: the loaded bitmap fades in over the
 * drawable the view showed before (the placeholder), unless fading is off or the bitmap came from
 * the memory cache. When debugging, a triangle in the top-left corner shows where the bitmap came
 * from: green = memory, blue = disk, red = network.
 */
public class PicassoDrawable extends BitmapDrawable {
    private static final float FADE_DURATION_MS = 200f;

    private static final Paint DEBUG_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void setBitmap(ImageView target, Context context, Bitmap bitmap,
                                 Picasso.LoadedFrom loadedFrom, boolean noFade, boolean debugging) {
        // The drawable still on screen becomes the layer the bitmap fades in over; an animated one
        // is stopped before it is handed over.
        Drawable placeholder = target.getDrawable();
        if (placeholder instanceof AnimationDrawable) {
            ((AnimationDrawable) placeholder).stop();
        }
        target.setImageDrawable(new PicassoDrawable(context, bitmap, placeholder, loadedFrom, noFade, debugging));
    }

    /**
     * Shows the placeholder resource, or placeholderDrawable when placeholderResId is 0. An
     * animated placeholder is started.
     */
    public static void setPlaceholder(ImageView target, int placeholderResId, Drawable placeholderDrawable) {
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        } else {
            target.setImageDrawable(placeholderDrawable);
        }
        if (target.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) target.getDrawable()).start();
        }
    }

    private final Picasso.LoadedFrom loadedFrom;
    private final boolean debugging;
    private final float density;

    /**
     * Only set while fading in; dropped when the fade ends.
     */
    private Drawable placeholder;
    private boolean fading;
    private long startTimeMillis;
    /**
     * The alpha set by callers; draw scales it during the fade and then restores it, so this field
     * always holds the caller's value.
     */
    private int alpha = 0xFF;

    private PicassoDrawable(Context context, Bitmap bitmap, Drawable placeholder,
                            Picasso.LoadedFrom loadedFrom, boolean noFade, boolean debugging) {
        super(context.getResources(), bitmap);
        this.loadedFrom = loadedFrom;
        this.debugging = debugging;
        this.density = context.getResources().getDisplayMetrics().density;

        // For memory hits or noFade the placeholder is not kept, so draw, setAlpha and the
        // forwarding methods all skip it.
        if (!noFade && loadedFrom != Picasso.LoadedFrom.MEMORY) {
            this.placeholder = placeholder;
            fading = true;
            startTimeMillis = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (fading) {
            // Elapsed time divided by 200 ms: for example, 50 ms in gives 0.25, so the bitmap is
            // drawn at (int)(255 * 0.25) = 63 over the placeholder.
            float progress = (SystemClock.uptimeMillis() - startTimeMillis) / FADE_DURATION_MS;
            if (progress >= 1f) {
                // After the fade the placeholder reference is released, and later draws take the
                // plain branch.
                fading = false;
                placeholder = null;
                super.draw(canvas);
            } else {
                if (placeholder != null) {
                    placeholder.draw(canvas);
                }
                // super.setAlpha is called instead of this class's override, so the stored alpha
                // is not replaced by the scaled value; the next lines restore it.
                super.setAlpha((int) (alpha * progress));
                super.draw(canvas);
                super.setAlpha(alpha);
                // keep drawing frames until the fade is over
                invalidateSelf();
            }
        } else {
            super.draw(canvas);
        }

        if (debugging) {
            drawDebugIndicator(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (placeholder != null) {
            placeholder.setColorFilter(colorFilter);
        }
        super.setColorFilter(colorFilter);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (placeholder != null) {
            placeholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }

    private void drawDebugIndicator(Canvas canvas) {
        // a white border around the coloured triangle
        DEBUG_PAINT.setColor(Color.WHITE);
        // A 16 dp white triangle is drawn over by a 15 dp coloured one at the same corner, which
        // leaves a white rim along the diagonal; at density 2 these are 30 px and 32 px.
        canvas.drawPath(trianglePath((int) (16 * density)), DEBUG_PAINT);

        DEBUG_PAINT.setColor(debugColor(loadedFrom));
        canvas.drawPath(trianglePath((int) (15 * density)), DEBUG_PAINT);
    }

    private static int debugColor(Picasso.LoadedFrom loadedFrom) {
        switch (loadedFrom) {
            case MEMORY:
                return Color.GREEN;
            case DISK:
                return Color.BLUE;
            // NETWORK and any other source end up here.
            default:
                return Color.RED;
        }
    }

    /**
     * A right triangle whose right angle sits at the top-left of the current bounds, with both
     * legs size pixels long.
     */
    private Path trianglePath(int size) {
        Rect bounds = getBounds();
        Path path = new Path();
        path.moveTo(bounds.left, bounds.top);
        path.lineTo(bounds.left + size, bounds.top);
        path.lineTo(bounds.left, bounds.top + size);
        path.close();
        return path;
    }
}
