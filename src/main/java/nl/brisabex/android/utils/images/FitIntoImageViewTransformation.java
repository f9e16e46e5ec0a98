/*
 * Picasso transformation that center-crops and scales a bitmap to the current size of a target
 * view. The view is held weakly, so a pending load does not keep it alive.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

class FitIntoImageViewTransformation implements Transformation {

    private final WeakReference<View> imageView;

    FitIntoImageViewTransformation(ImageView imageView) {
        this.imageView = new WeakReference<View>(imageView);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final View imageView = this.imageView.get();
        // A view that has been collected or not yet laid out (zero width or height) leaves the
        // source untouched.
        boolean validImageView = imageView != null && imageView.getWidth() > 0 && imageView.getHeight() > 0;
        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the source once the thumbnail is made.
        return validImageView ? ThumbnailUtils.extractThumbnail(source, imageView.getWidth(), imageView.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT) : source;
    }

    @Override
    public String key() {
        return "fit-into-imageview";
    }
}
