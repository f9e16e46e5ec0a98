/*
 * Receives Picasso load events for an ImageView that is held only through a weak reference, so a
 * pending load does not keep the view alive. Each event first notifies the optional callback and
 * then updates the view if it still exists. A loaded bitmap goes through PicassoDrawable, a
 * failure shows a flat grey ColorDrawable, and a non-null placeholder is shown while loading.
 * Subclasses can reach the view through the protected reference and setAspectRatioOnTarget.
 */
package be.syvirex.m.picassoparts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.widget.ImageViewWithAspectRatio;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

/**
 * The deprecation warning comes from Resources.getColor(int) in newEmptyDrawable.
 */
@SuppressWarnings("deprecation")
public class ImageViewTarget implements Target {
    protected WeakReference<ImageView> target;
    private Callback callback;

    public ImageViewTarget(ImageView target, Callback callback) {
        this.target = new WeakReference<ImageView>(target);
        this.callback = callback;
    }

    public ImageViewTarget(ImageView target) {
        this(target, null);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The callback hears of success even when the view has already been collected; both
        // onSuccess overloads are called, the plain one first.
        if (callback != null) {
            callback.onSuccess();
            callback.onSuccess(bitmap);
        }

        ImageView imageView = target.get();
        if (imageView != null) {
            PicassoDrawable.setBitmap(imageView, imageView.getContext(), bitmap, from, false, false);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (callback != null) {
            callback.onError();
        }

        ImageView imageView = target.get();
        if (imageView != null) {
            // The errorDrawable passed by Picasso is ignored; the grey drawable is shown instead.
            imageView.setImageDrawable(newEmptyDrawable(imageView.getResources()));
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        ImageView imageView = target.get();
        if (imageView != null && placeHolderDrawable != null) {
            PicassoDrawable.setPlaceholder(imageView, 0, placeHolderDrawable);
        }
    }

    public static ColorDrawable newEmptyDrawable(Resources resources) {
        return new ColorDrawable(resources.getColor(R.color.grey_extra_light));
    }

    protected void setAspectRatioOnTarget(float aspectRatio){
        ImageView target = this.target.get();
        // instanceof is false for null, so a collected view or a plain ImageView makes this a
        // no-op.
        if (target instanceof ImageViewWithAspectRatio) {
            ((ImageViewWithAspectRatio)target).setAspectRatio(aspectRatio);
        }
    }

    public interface Callback extends com.squareup.picasso.Callback {
        void onSuccess(Bitmap bitmap);
    }
}
