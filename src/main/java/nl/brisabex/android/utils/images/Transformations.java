/*
 * Composite Picasso transformation that runs its parts in the given order, passing each output to
 * the next.
 */
package nl.brisabex.android.utils.images;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class Transformations implements Transformation {

    private final Transformation[] transformations;

    public Transformations(Transformation... transformations) { this.transformations = transformations; }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = source;
        for (Transformation t : transformations) {
            result = t.transform(result);
        }

        return result;
    }

    @Override
    public String key() {
        final StringBuilder key = new StringBuilder();
        for (Transformation t : transformations) {
            // Each key is followed by a colon, as in "a:b:", so the same parts in a different
            // order give a different cache key.
            key.append(t.key()).append(":");
        }

        return key.toString();
    }
}
