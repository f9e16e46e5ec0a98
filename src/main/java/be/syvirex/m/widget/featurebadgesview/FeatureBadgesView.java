/*
 * Displays up to three numbered badge chips and a buy-more-features button, driven by a
 * FeatureBadgesPresenter that the view creates itself. Features go through setFeatures to the
 * presenter, which calls back clear and showBadge. A button click goes to the presenter and comes
 * back through showAdFeaturesList to the optional Listener. Every constructor inflates the layout
 * and runs the one-time setup, and onFinishInflate runs it again behind the inited flag, so the
 * child lookups happen once however the view is built.
 */
package be.syvirex.m.widget.featurebadgesview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import be.syvirex.m.R;
import be.syvirex.m.features.Feature;
import be.syvirex.m.widget.ChipWithNumber;

import nl.brisabex.android.datamodel.Features;

/**
 * Shows badges for {@link Features}.
 *
 */
public class FeatureBadgesView extends FrameLayout implements FeatureBadgesContract.View {

    /**
     * The three slots map to badge_1 to badge_3. showBadge indexes this array with the feature's
     * list position, so that position must be 0, 1 or 2.
     */
    private ChipWithNumber[] badges = new ChipWithNumber[3];
    private FeatureBadgesContract.Presenter presenter;
    private View rootView;
    private View buyFeaturesView;

    private boolean inited = false;
    /**
     * Optional receiver of the buy-more click. While it is null, the click goes nowhere.
     */
    private Listener listener;

    public FeatureBadgesView(@NonNull Context context) {
        super(context);
        init();
    }

    public FeatureBadgesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeatureBadgesView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FeatureBadgesView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout, then sets up the child lookups and the presenter.
     */
    private void init() {
        inflate(getContext(), R.layout.widget_feature_badges, this);
        setUpViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // When the view comes from XML, the constructor has already run setUpViews, so the inited
        // flag makes this call do nothing.
        setUpViews();
    }

    private void setUpViews() {
        // Guard so the lookups, the click listener and the presenter are set up once even if
        // this runs again. The presenter is null until this has run, so setFeatures,
        // findBadgeFor and clicks depend on it.
        if (!inited) {
            inited = true;

            rootView = findViewById(R.id.feature_badges_root);
            badges[0] = (ChipWithNumber) findViewById(R.id.badge_1);
            badges[1] = (ChipWithNumber) findViewById(R.id.badge_2);
            badges[2] = (ChipWithNumber) findViewById(R.id.badge_3);
            buyFeaturesView = findViewById(R.id.buy_features);
            buyFeaturesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onBuyMoreFeaturesClick();
                }
            });

            presenter = new FeatureBadgesPresenter(this);
        }
    }

    @Override
    public void clear() {
        for (ChipWithNumber chip : badges) {
            // Hides every slot before the presenter shows the active ones. GONE also frees the
            // space the slot took in the layout.
            chip.setVisibility(GONE);
        }
    }

    @Override
    public void showBadge(int activeDays, @StringRes int activeText, int position) {
        this.badges[position].setNumber(activeDays);
        this.badges[position].setText(activeText);
        this.badges[position].setVisibility(VISIBLE);
    }

    @Nullable
    @Override
    public ChipWithNumber findBadgeFor(Feature.Group featureGroup) {
        int index = presenter.findPositionIfActive(featureGroup);
        // -1 from the presenter means no active feature of that group, so the caller gets null
        // instead of a chip.
        return (index == -1) ? null : badges[index];
    }

    @Override
    public void setFeatures(Features features) {
        presenter.setFeatures(features);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showAdFeaturesList() {
        if (listener != null) {
            listener.onBuyMoreFeaturesClick();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enabled state on to the root and the buy button so their own state follows
        // this view's.
        rootView.setEnabled(enabled);
        buyFeaturesView.setEnabled(enabled);
    }
}
