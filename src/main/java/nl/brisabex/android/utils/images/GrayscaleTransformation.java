/*
 * Picasso transformation that draws a bitmap through a zero-saturation colour matrix into a new
 * bitmap, giving a grey copy.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class GrayscaleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // RGB_565 has no alpha channel, so transparent areas of the source do not stay transparent
        // in the result.
        final Bitmap grayScaled = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);

        final ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        final Paint paint = new Paint();
        paint.setColorFilter(f);

        final Canvas c = new Canvas(grayScaled);
        c.drawBitmap(source, 0, 0, paint);
        // The source is recycled once its pixels are drawn, because the copy no longer needs it;
        // callers must not reuse it.
        source.recycle();
        return grayScaled;
    }

    @Override
    public String key() {
        return "gray-scale-transformation";
    }
}
