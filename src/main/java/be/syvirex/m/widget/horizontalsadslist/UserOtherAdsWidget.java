/*
 * Horizontal ad strip for a user's other ads. It creates a UserOtherAdsPresenter wired to the
 * application's search controller and event bus, and passes the user to it through setUser.
 */
package be.syvirex.m.widget.horizontalsadslist;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;

import be.syvirex.m.model.UserProfileInfo;

import nl.brisabex.android.MpApplication;

public class UserOtherAdsWidget extends HorizontalAdsList {

    /**
     * UserOtherAdsPresenter's constructor reads this as its cap, so the strip shows at most ten
     * ads.
     */
    public static final int MAX_ADS_COUNT = 10;

    public UserOtherAdsWidget(@NonNull Context context) {
        super(context);
    }

    public UserOtherAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UserOtherAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserOtherAdsWidget(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Only calls through; inflation and attribute reading stay in the base class.
        super.init(attrs);
    }

    /**
     * presenter is created in onFinishInflate, so this works only after inflation. The cast holds
     * because newPresenter here always returns a UserOtherAdsPresenter.
     */
    public void setUser(UserProfileInfo user) {
        ((UserOtherAdsPresenter) presenter).setUser(user);
    }

    @Override
    @NonNull
    protected AdsFromSearchSessionPresenter newPresenter() {
        // Called from the base onFinishInflate, with the application-wide search controller and
        // event bus.
        return new UserOtherAdsPresenter(
                MpApplication.getSearchController(),
                MpApplication.getEventBus(),
                this
        );
    }
}
