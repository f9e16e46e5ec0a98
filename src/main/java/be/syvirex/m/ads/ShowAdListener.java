/*
 * Slides a banner panel in when an ad loads and out when loading fails, and keeps a sibling
 * content view in its RelativeLayout above the banner only while the banner is fully in. The ad
 * callbacks decide whether to animate by calling bannerShown, which reads the slidingOut flag. The
 * slide-in and slide-out paths set that flag, and it is read again when a slide-out animation
 * ends. Both animations run for 250 ms with a deceleration curve and travel 24dp vertically while
 * fading.
 */
package be.syvirex.m.ads;

import android.animation.Animator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import be.syvirex.m.R;
import be.syvirex.m.widget.BannerPanel;

import com.google.android.gms.ads.AdListener;

public class ShowAdListener extends AdListener {
    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Computed once from screen density; for example, density 2.0 gives round(24 × 2.0) = 48 px.
     */
    private final int slideDistancePixels;

    private final View contentView;
    private final BannerPanel bannerPanel;

    private boolean slidingOut;

    public ShowAdListener(BannerPanel bannerPanel, View contentView) {
        this.bannerPanel = bannerPanel;
        this.contentView = contentView;

        // Calculate the slide distance once, converting 24dp to pixels.
        float scale = contentView.getResources().getDisplayMetrics().density;
        slideDistancePixels = Math.round(24f * scale);
    }

    @Override
    public void onAdLoaded() {
        // Repeated load callbacks while the banner is already in do not restart the slide-in.
        if (!bannerShown()) {
            showBanner();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // A failure hides a banner that an earlier load had shown; if nothing is shown, it does
        // nothing.
        if (bannerShown()) {
            hideBanner();
        }
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void onAdClosed() {

    }

    protected void showBanner() {
        slideInBanner();
    }

    void hideBanner() {
        slideOutBanner();
    }

    private void slideInBanner() {
        // Cleared before animating so that the end callback of an interrupted slide-out sees false
        // and leaves the panel visible.
        slidingOut = false;
        // The panel starts transparent and pushed down by the slide distance, then animates to its
        // resting place.
        bannerPanel.setAlpha(0);
        bannerPanel.setTranslationY(slideDistancePixels);
        bannerPanel.setVisibility(View.VISIBLE);
        bannerPanel
            .animate()
            .translationY(0)
            .alpha(1)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(new DecelerateInterpolator())
            .setListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The content is moved above banner_layout only after the slide-in completes,
                    // so it does not jump while the banner is still fading in.
                    RelativeLayout.LayoutParams contentFragmentLayoutParams =
                            (RelativeLayout.LayoutParams) contentView.getLayoutParams();

                    contentFragmentLayoutParams.addRule(RelativeLayout.ABOVE,
                            R.id.banner_layout);
                    contentView.requestLayout();
                }
            })
            .start();
    }

    private void slideOutBanner() {
        // Make sure that the content touches the bottom of the parent again.
        RelativeLayout.LayoutParams contentLayoutParams =
                (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        // Setting the ABOVE rule entry to 0 removes the rule. This is done before animating so the
        // content expands at once while the banner fades out over it.
        contentLayoutParams.getRules()[RelativeLayout.ABOVE] = 0;
        contentView.requestLayout();
        slidingOut = true;

        bannerPanel
            .animate()
            .translationY(slideDistancePixels)
            .alpha(0)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(new DecelerateInterpolator())
            .setListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also runs when a slide-in cancels this animation; the panel must stay then.
                    if (slidingOut) {
                        bannerPanel.setVisibility(View.GONE);
                    }
                }
            })
            .start();
    }

    private boolean bannerShown() {
        // The banner counts as shown only if it is visible on screen, is not leaving, and is
        // offset less than its own height.
        return bannerPanel.isShown() && !slidingOut
                && bannerPanel.getTranslationY() < bannerPanel.getHeight();
    }

    /**
     * No-op listener, so the anonymous listeners above only need to override onAnimationEnd.
     */
    private static class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
