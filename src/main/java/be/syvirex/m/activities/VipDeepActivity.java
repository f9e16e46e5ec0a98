/*
 * Opens a single ad like VipFromChatActivity, but also carries search parameters for similar ads
 * and passes them to its fragment in the arguments, next to ad index 0. When the ad cannot be
 * loaded, the fragment shows a not-found picture, puts the error message in the title and hides
 * the price. Its error text becomes underlined, clickable text that opens search results with
 * those parameters. Unlike the parent, it keeps the floating button visible and skips both
 * tutorials.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.fragments.vip.VipFragment;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.widget.ImageViewWithAspectRatio;

import nl.brisabex.android.utils.MpUiTextUtils;

public class VipDeepActivity extends VipFromChatActivity {

    public static final String EXTRA_SEARCH_PARAMS = "search_params";
    private SearchParams similarAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field is already set if the parent creates the page
        // fragment during its own setup.
        similarAds = getIntent().getParcelableExtra(EXTRA_SEARCH_PARAMS);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment newVipFragment() {
        VipDeepFragment fragment = new VipDeepFragment();
        Bundle args = new Bundle();
        args.putInt("ad_index", 0);
        args.putParcelable(EXTRA_SEARCH_PARAMS, similarAds);

        fragment.setArguments(args);
        return fragment;
    }

    public static class VipDeepFragment extends VipFragment {
        private SearchParams similarAds;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                // Stays null when there are no arguments, and the search-results click then passes
                // a null extra.
                similarAds = getArguments().<SearchParams> getParcelable(EXTRA_SEARCH_PARAMS);
            }
        }

        @Override
        protected void putUiToErrorState(View view, String errorMessage) {
            // The base receives an empty message so its error text does not repeat it; the message
            // goes into the title instead.
            super.putUiToErrorState(view, "");
            setAdNotFoundPicture(view);
            UiUtils.setText(view.findViewById(R.id.title), errorMessage);
            UiUtils.setVisibility(view.findViewById(R.id.price), View.GONE);
            TextView errorView = ((TextView) view.findViewById(R.id.error_text));
            // The app name is filled into the prompt, and the result is underlined and given the
            // clickable branded color so it reads as a link.
            String text = getString(R.string.try_looking_for_similar_ads, getString(R.string.appName));
            errorView.setText(MpUiTextUtils.underlineText(text));
            ColorStateList textColor = getActivity().getResources().getColorStateList(R.color.branded_text_clickable);
            errorView.setTextColor(textColor);
            errorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent searchResults = new Intent(getActivity(), SearchResultsActivity.class);
                    searchResults.putExtra(EXTRA_SEARCH_PARAMS, similarAds);
                    getActivity().startActivity(searchResults);
                }
            });
        }

        private void setAdNotFoundPicture(View rootView) {
            Drawable adNotFoundDrawable = getResources().getDrawable(R.drawable.ad_not_found);
            ImageViewWithAspectRatio pictureView = (ImageViewWithAspectRatio) rootView.findViewById(R.id.picture);
            // The ratio comes from the drawable's intrinsic size, for example 400 wide by 300 high
            // gives 1.333, so the view sizes itself to the picture.
            pictureView.setAspectRatio(((float) adNotFoundDrawable.getIntrinsicWidth())
                    / adNotFoundDrawable.getIntrinsicHeight());
            pictureView.setImageDrawable(adNotFoundDrawable);
            unfillGap();
        }
    }

    @Override
    protected boolean shouldHideFab() {
        return false;
    }

    @Override
    protected void showTopUpTutorialIfNeeded() {
        //Do nothing
    }

    @Override
    protected void showContactFabTutorialIfNeeded() {
        //Do nothing
    }
}
