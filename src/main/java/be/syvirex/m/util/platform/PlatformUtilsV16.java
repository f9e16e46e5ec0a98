/*
 * For API 16 and later, replaces the deprecated background setter with setBackground; everything
 * else comes from V14.
 */
package be.syvirex.m.util.platform;

import android.graphics.drawable.Drawable;
import android.view.View;

public class PlatformUtilsV16 extends PlatformUtilsV14 {

    @Override
    public void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

}
