/*
 * Hosts a single ad banner below a shadow strip and manages the banner's life cycle. refresh
 * reuses the current banner when its ad unit allows it; otherwise it destroys that banner, adds a
 * new one, and then loads a fresh request. pause, resume and destroy forward to the banner, and
 * each does nothing before the first refresh.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import be.syvirex.m.R;
import be.syvirex.m.ads.ShowAdListener;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.jetbrains.annotations.NotNull;

public class BannerPanel extends FrameLayout {

    private PublisherAdView bannerView;
    private View shadow;

    public BannerPanel(Context context) {
        super(context);
        addShadow();
    }

    public BannerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        addShadow();
    }

    public BannerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addShadow();
    }

    @TargetApi(21)
    public BannerPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addShadow();
    }

    public void refresh(AdRequest request, View contentView) {
        // The content view is handed to the ad listener, and this check insists that it sits
        // directly in a RelativeLayout.
        if (!(contentView.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            throw new IllegalArgumentException("Content view must be attached to RelativeLayout");
        }
        if (!bannerViewCanBeReused(request)) {
            destroyBannerView();
            bannerView = addNewBannerView(contentView, request.adUnitId());
        }
        bannerView.loadAd(request.newRequest());
    }

    private boolean bannerViewCanBeReused(AdRequest request) {
        // No banner means a new one is needed. A banner with no ad unit id yet is treated as
        // reusable. Otherwise it is reused only for the same ad unit.
        return bannerView == null ?
                false :
                TextUtils.isEmpty(bannerView.getAdUnitId()) ?
                        true :
                        request.adUnitId().equals(bannerView.getAdUnitId());
    }

    protected PublisherAdView addNewBannerView(View contentView, String adUnitId) {
        final PublisherAdView view = new PublisherAdView(getContext());
        // The banner fills the width, takes its height from its content, and is centred with
        // normal margins above and below.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Math.round(getResources().getDimension(R.dimen.margin_normal));
        layoutParams.bottomMargin = layoutParams.topMargin;
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
        this.addView(view);
        view.setAdSizes(AdSize.BANNER);
        view.setAdUnitId(adUnitId);
        view.setAdListener(new ShowAdListener(this, contentView));
        return view;
    }

    private void addShadow() {
        // Children may draw outside these bounds, which lets the shadow placed above the panel
        // stay visible.
        setClipChildren(false);
        if (shadow == null) {
            shadow = new View(getContext(), null, R.style.shadowLine);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.shadow_height)));

            // A negative top margin equal to the shadow height moves the strip fully above the
            // panel's top edge; with a 4 px strip the margin is -4.
            layoutParams.topMargin = -layoutParams.height;

            shadow.setLayoutParams(layoutParams);
            shadow.setBackgroundResource(R.drawable.shadow_horizontal_upsidedown);
        }
        // The parent check keeps the shadow from being added to the panel a second time.
        if (shadow.getParent() == null) {
            this.addView(shadow);
        }
    }

    private void destroyBannerView() {
        // The view is taken out of the layout before it is paused and destroyed; refresh then
        // overwrites the field with the new banner.
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.pause();
            bannerView.destroy();
        }
    }

    public void pause() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void resume() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public static interface AdRequest {
        @NotNull
        PublisherAdRequest newRequest();

        @NotNull
        String adUnitId();
    }

}
