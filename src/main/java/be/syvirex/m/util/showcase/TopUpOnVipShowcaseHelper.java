/*
 * Tutorial overlay pointing at the top_up view; clicking the showcase hides the overlay and starts
 * the top-up flow.
 */
package be.syvirex.m.util.showcase;

import android.support.annotation.NonNull;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.activities.BaseVipSwipeActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class TopUpOnVipShowcaseHelper extends BaseShowcaseHelper {

    /**
     * Package-private, so instances come from ShowcaseHelpers.forTopUpOnVip.
     */
    TopUpOnVipShowcaseHelper(BaseVipSwipeActivity activity) {
        super(activity);
    }

    @Override
    protected Target getTarget() {
        // Looked up when showOnce builds the overlay, so the view must be in the layout by then.
        View topUpView = activity.findViewById(R.id.top_up);
        return new ViewTarget(topUpView);
    }

    @NonNull
    @Override
    protected String getTitle() {
        return getString(R.string.explain_top_up_ad_title);
    }

    @NonNull
    @Override
    protected String getMessage() {
        return getString(R.string.explain_top_up_ad_message);
    }

    @NonNull
    @Override
    protected ShowcaseView.OnShowcaseClickListener getShowcaseClickListener() {
        return new ShowcaseView.OnShowcaseClickListener() {
            @Override
            public void onShowcaseClick() {
                // A null action skips the analytics event, so only the hide happens before the
                // flow starts.
                hideViewAndReport(null);
                activity.startTopUpFlowFromTutorial();
            }

            @Override
            public void onOutsideShowcaseClick() {}
        };
    }

    @NonNull
    @Override
    protected String getGaCategory() {
        return "top_up_ad_tutorial";
    }

    @NonNull
    @Override
    protected String shotId() {
        // Settings key for this tutorial's shown flag. It must differ from other helpers' keys, or
        // showing one would suppress the other.
        return "tutorial_top_up_ad_shown";
    }

}
