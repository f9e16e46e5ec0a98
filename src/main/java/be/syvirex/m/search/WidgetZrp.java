/*
 * Shows the zero-results block: a fixed "nothing found" text with a save-search button, plus two
 * AdSense views that are filled from a search session. Construct it, attach a click listener with
 * setListener, then call loadAds once the session is known.
 */
package be.syvirex.m.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.ads.widget.AdSenseForShoppingOnLrpWidget;
import be.syvirex.m.ads.widget.AdSenseOnLrpWidget;

import nl.brisabex.android.MpApplication;

/**
 * It represents the Ad which is displayed when no results at all are displayed.
 * This is comprised of a notice saying "no results found" and save search button.
 */
public class WidgetZrp extends FrameLayout {

    public static final int ID = R.id.zrp_widget;

    private AdSenseForShoppingOnLrpWidget adSenseForShoppingView;
    private AdSenseOnLrpWidget adSenseView;
    private View saveSearchButton;

    public WidgetZrp(@NonNull Context context) {
        super(context);
        // The view id is set here in code, so any parent can find this widget by ID without it
        // being declared in XML.
        setId(R.id.zrp_widget);
        inflate(context, R.layout.widget_zrp, this);

        adSenseForShoppingView = (AdSenseForShoppingOnLrpWidget) findViewById(R.id.adsense_for_shopping_zrp);
        adSenseView = (AdSenseOnLrpWidget) findViewById(R.id.adsense_zrp);

        View saveSearchRootView = findViewById(R.id.save_search_zrp);
        TextView saveSearchText = (TextView) saveSearchRootView.findViewById(R.id.text);
        saveSearchText.setText(R.string.searchResultsNothingFound);
        saveSearchButton = saveSearchRootView.findViewById(R.id.button);
    }

    public void setListener(final SearchResultsAdapter2.SearchResultsClickListener listener) {
        saveSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener may be null, in which case clicks do nothing; otherwise "zsrp"
                    // is passed as the source of the save-search click.
                    listener.onSaveSearchClick("zsrp");
                }
            }
        });
    }

    public boolean loadedCalled = false;
    void loadAds(SearchSession searchSession) {
        // During test runs no ad requests are made; only loadedCalled is set, so tests can check
        // that loading was triggered.
        if (MpApplication.isTestRun()) {
            loadedCalled = true;
        } else {
            adSenseForShoppingView.loadAd(searchSession);
            adSenseView.load(searchSession, 0);
        }
    }
}
