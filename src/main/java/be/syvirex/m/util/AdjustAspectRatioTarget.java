package be.syvirex.m.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import be.syvirex.m.picassoparts.ImageViewTarget;

import com.squareup.picasso.Picasso;

import nl.brisabex.android.utils.ImageUtils;

/**
 * Target that applies the aspect ratio of the loaded bitmap to the target ImageView.
 */
public class AdjustAspectRatioTarget extends ImageViewTarget {
    public AdjustAspectRatioTarget(ImageView imageView) {
        super(imageView);
    }

    /**
     * The aspect ratio is applied after the superclass has handled the bitmap.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        super.onBitmapLoaded(bitmap, from);

        setAspectRatioOnTarget(ImageUtils.getAspectRatio(bitmap));
    }
}
