/*
 * Shows a user's picture loaded from a URL through the app's Picasso-based image manager, falls
 * back to a placeholder resource, and paints an overlay drawable on top once a bitmap has arrived.
 * setUserPictureUrl cancels any pending load, clears the overlay flag, and then either shows the
 * placeholder or starts a load into an ImageViewTarget wrapped around the inner ImageCallback.
 * That callback sets or clears the flag, forwards to the caller's optional callback and drops the
 * stored target. onDraw reads the flag on each pass.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.picassoparts.ImageViewTarget;

import com.squareup.picasso.Target;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.images.UserPictureTransformation;

import org.jetbrains.annotations.Nullable;

public class UserPictureView extends ImageView {
    /**
     * Set to true only by onSuccess(Bitmap), and cleared by every setUserPictureUrl call and by
     * onError. The bitmap-less onSuccess() leaves it as it is.
     */
    private boolean drawOverlay = false;
    private Drawable overlayDrawable;
    /**
     * Non-null only while a load started here has not reported back, so that the next call can
     * cancel it.
     */
    private Target target;
    private int padding;

    public UserPictureView(Context context) {
        super(context);
        init(null);
    }

    public UserPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public UserPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public UserPictureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        overlayDrawable = getResources().getDrawable(R.drawable.semitransparent_white_ring);
        setScaleType(ScaleType.CENTER_CROP);
        // Read once, and only from the bottom edge. This one value insets all four sides of the
        // overlay, so later padding changes do not move it.
        padding = getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawOverlay) {
            // For example, a 64x64 view with padding 4 gives bounds (4, 4, 60, 60).
            overlayDrawable.setBounds(padding, padding, getWidth() - padding, getHeight() - padding);
            overlayDrawable.draw(canvas);
        }
    }

    public void setUserPictureUrl(String url, int placeholderResourceId, @Nullable ImageViewTarget.Callback callback) {
        // Cancelling first stops an older request from delivering its bitmap or callback after the
        // new URL has been set.
        if (target != null) {
            MpApplication.getInstance().getImageManager().getPicasso().cancelRequest(target);
            target = null;
        }
        drawOverlay = false;
        // A null or empty URL makes no request, so target stays null and no callback fires.
        if (TextUtils.isEmpty(url)) {
            setImageResource(placeholderResourceId);
        } else {
            // Keep a strong reference to the target until the load finishes
            target = new ImageViewTarget(this, new ImageCallback(callback));
            MpApplication.getInstance().getImageManager()
                    .load(url)
                    .transform(new UserPictureTransformation(0))
                    .placeholder(placeholderResourceId)
                    .error(placeholderResourceId)
                    .into(target);
        }
    }

    private class ImageCallback implements ImageViewTarget.Callback {
        private final ImageViewTarget.Callback outerCallback;

        private ImageCallback(ImageViewTarget.Callback callback) {
            this.outerCallback = callback;
        }

        @Override
        public void onSuccess() {
            if (outerCallback != null) {
                outerCallback.onSuccess();
            }
            // Clearing the reference here means a later setUserPictureUrl call finds nothing to
            // cancel.
            target = null;
        }

        @Override
        public void onError() {
            drawOverlay = false;
            if (outerCallback != null) {
                outerCallback.onError();
            }
            target = null;
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            // The overlay is enabled only on this path, where an actual bitmap was delivered.
            drawOverlay = true;
            if (outerCallback != null) {
                outerCallback.onSuccess(bitmap);
            }
            target = null;
        }
    }
}
