/*
 * For API 23 and later, uses the single-argument setTextAppearance and applies foreground
 * drawables, which the base ignores; everything else comes from V16.
 */
package be.syvirex.m.util.platform;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

@TargetApi(23)
public class PlatformUtilsV23 extends PlatformUtilsV16 {

    @Override
    public void setTextAppearance(TextView textView, int styleResourceId) {
        textView.setTextAppearance(styleResourceId);
    }

    @Override
    public void setForeground(View view, Drawable drawable) {
        view.setForeground(drawable);
    }
}
