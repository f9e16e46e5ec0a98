/*
 * Sizes an ImageView so its height follows its width and a stored width-to-height ratio, which
 * defaults to 4:3. The two-argument constructor reads the ratio from a styled attribute, either as
 * a plain float or as a "width:height" pair, and passes it to setAspectRatio. onMeasure reads the
 * stored ratio on every layout pass.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.util.FloatUtils;

/**
 * Width x Height is the aspect ratio.
 *
 * Aspect ratio can be a float value or a String with the width:height ratio.
 * 4:3 is represented as 1.33
 * 16:9 is represented as 1.777 (7 is a repeating number)
 */
public class ImageViewWithAspectRatio extends ImageView {
    private float aspectRatio = 4.0f / 3.0f;

    public ImageViewWithAspectRatio(Context context) {
        super(context);
    }

    public ImageViewWithAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are resolved against the theme with no default style. The TypedArray must be
        // recycled, which is why the finally block wraps all parsing.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageViewWithAspectRatio, 0, 0);
        try {
            // index of the aspectRatio attribute
            String aspectRatioValue = typedArray.getString(0);

            if (!TextUtils.isEmpty(aspectRatioValue)) {
                // A colon selects the pair form: "16:9" splits into 16 and 9, giving 16 / 9 ≈
                // 1.78.
                if (aspectRatioValue.contains(":")) {
                    try {
                        String parts[] = aspectRatioValue.split(":");
                        float width = Float.parseFloat(parts[0]);
                        float height = Float.parseFloat(parts[1]);
                        setAspectRatio(width / height);
                    } catch (NumberFormatException e) {
                        Log.e("ImageViewWithAspectRatio", "aspectRatio should be a float or a width:height string i.e. 4:3");
                        // Rethrown after logging, so a malformed attribute fails inflation instead
                        // of silently keeping the default ratio.
                        throw e;
                    }

                } else {
                    try {
                        setAspectRatio(Float.parseFloat(aspectRatioValue));
                    } catch (NumberFormatException e) {
                        Log.e("ImageViewWithAspectRatio", "aspectRatio should be a float or a width:height string i.e. 4:3");
                        throw e;
                    }
                }
            }
        } finally {
            typedArray.recycle();
        }

    }

    public ImageViewWithAspectRatio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size from the width spec is used, and the height spec is ignored. With width
        // 400 and ratio 4/3, height is round(400 / 1.333) = 300.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round((float) width / aspectRatio);

        setMeasuredDimension(width, height);
    }

    public void setAspectRatio(float aspectRatio) {
        // A zero ratio is rejected because onMeasure divides by it, and the previous ratio stays
        // in place.
        if (FloatUtils.areEquals(aspectRatio, 0.0F)) {
            Log.e("ImageViewWithAspectRatio", "Aspect ratio cannot be 0, ignoring call. Current aspect ratio is " + this.aspectRatio);
        } else {
            this.aspectRatio = aspectRatio;
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
}
