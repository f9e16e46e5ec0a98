/*
 * A floating action button that hides by sliding down by its own height and shows by sliding back
 * to a translation of 0, either animated over 250 ms with deceleration or at once. Visibility is
 * judged from the translation: isShown reports false once the button is shifted down by its full
 * height. That height is computed lazily from the background and cached.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

public class Fab extends ImageButton {

    private int selfHeight = 0;

    public Fab(Context context) {
        super(context);
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Fab(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void show() {
        // Skips the animation when the button already counts as shown, so repeated calls do not
        // restart it; hide mirrors this.
        if (!isShown()) {
            animate() //
                    .translationY(0)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    public void hide() {
        if (isShown()) {
            animate() //
                    .translationY(getSelfHeight())
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    public void showImmediately() {
        setTranslationY(0);
    }

    public void hideImmediately() {
        setTranslationY(getSelfHeight());
    }

    private int getSelfHeight() {
        if (selfHeight == 0) {
            // The background's intrinsic height scaled by the display density.
            float dpi = getResources().getDisplayMetrics().density;
            // For example, an intrinsic height of 56 at density 3.0 gives 168. A result of 0 is
            // not kept, because 0 marks the value as not yet computed, so it is recomputed on the
            // next call.
            selfHeight = Math.round(getBackground().getIntrinsicHeight() * dpi);
        }

        return selfHeight;
    }

    @Override
    public boolean isShown() {
        // During a hide animation the translation is still below the full height, so the button
        // counts as shown until the slide completes.
        return super.isShown() && getTranslationY() < getSelfHeight();
    }

}
