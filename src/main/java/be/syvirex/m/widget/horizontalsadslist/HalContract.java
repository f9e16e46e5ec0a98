/*
 * Defines the presenter, view and listener roles of the horizontal ads list. The view passes
 * lifecycle calls, the cap and clicks to the presenter, and the presenter drives the view's
 * display states. The view then relays ad and show-more clicks outward to a Listener, with the
 * search session id added.
 */
package be.syvirex.m.widget.horizontalsadslist;

import android.support.annotation.StringRes;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;

public class HalContract {
    public interface Presenter {
        void setView(View view);
        void setListener(View.Listener listener);
        void setMaxAdsCount(int maxCount);

        /**
         * position is the ad's index among the ads given to showAds.
         */
        void onAdClick(int position);
        void onShowMoreClick();

        void onStart();
        void onStop();

        void refreshAds();
    }

    public interface View {
        /**
         * resId is a format string resource, and args fill its placeholders.
         */
        void setTitle(int resId, Object... args);
        void showLoadingSpinner();
        void showEmptyMessage();
        void showAds(List<Ad> ads);
        void showShowMoreButton();
        void showError(@StringRes int userFriendlyErrorMessageResId);
        void setMaxAdsCount(int maxCount);
        void setVisible(boolean visible);
        /**
         * The presenter calls this to hand a click outward; the view only forwards it to its
         * Listener.
         */
        void showAd(int searchSessionId, int position);
        void showMoreAds(int searchSessionId);

        public interface Listener {
            void onAdClick(int searchSessionId, int position);
            void onShowMoreClick(int searchSessionId);
        }
    }
}
