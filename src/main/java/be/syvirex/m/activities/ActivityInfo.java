/*
 * Describes a screen to open: the activity class, an optional extras bundle, a request code and an
 * optional link Uri. The static factories build preset targets. They either open
 * PersonalPageActivity on a page chosen by its index in the "page_to_show" extra, or open
 * SyiActivity tagged with a "source" extra and its own request code. buildIntent turns a
 * description into an explicit Intent, and requiresLogin checks the class against a fixed set. The
 * Parcelable methods let the whole description travel inside a Bundle or Intent.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import be.syvirex.m.fragments.MyAdsFragment;
import be.syvirex.m.fragments.MyBidsFragment;
import be.syvirex.m.fragments.MyFavoritesFragment;
import be.syvirex.m.fragments.MySavedSearchesFragment;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines everything needed to start an activity.
 */
public class ActivityInfo implements Parcelable {

    /**
     * Request code used by every constructor that does not take one; the syi factories pass
     * SyiActivity.REQUEST_CODE instead.
     */
    public static final int NO_REQUEST_CODE = 127;
    public static final Creator<ActivityInfo> CREATOR = new Creator<ActivityInfo>() {
        @Override
        public ActivityInfo createFromParcel(Parcel source) {
            return new ActivityInfo(source);
        }

        @Override
        public ActivityInfo[] newArray(int size) {
            return new ActivityInfo[size];
        }
    };

    /**
     * Activity classes for which requiresLogin returns true; filled once in the static block and
     * only read after that.
     */
    private static final Set<Class> ACTIVITY_REQUIRES_LOGIN = new HashSet<>();

    static {
        ACTIVITY_REQUIRES_LOGIN.add(SyiActivity.class);
        ACTIVITY_REQUIRES_LOGIN.add(PersonalPageActivity.class);
        ACTIVITY_REQUIRES_LOGIN.add(InboxActivity.class);
    }

    @NotNull public final Class<? extends Activity> activity;
    public final int requestCode;
    @Nullable public final Bundle extras;
    @Nullable public final Uri universalLink;

    /**
     * Full constructor that the shorter ones chain into, filling a missing request code with
     * NO_REQUEST_CODE and a missing link or extras with null.
     */
    public ActivityInfo(@NotNull Class<? extends Activity> activity, @Nullable Bundle extras, int requestCode, @Nullable Uri universalLink) {
        this.activity = activity;
        this.extras = extras;
        this.requestCode = requestCode;
        this.universalLink = universalLink;
    }

    public ActivityInfo(@NotNull Class<? extends Activity> activity, @Nullable Bundle extras, int requestCode) {
        this(activity, extras, requestCode, null);
    }

    public ActivityInfo(@NotNull Class<? extends Activity> activity, Bundle extras) {
        this(activity, extras, NO_REQUEST_CODE);
    }

    public ActivityInfo(@NotNull Class<? extends Activity> activity, Bundle extras, Uri universalLink) {
        this(activity, extras, NO_REQUEST_CODE, universalLink);
    }

    public ActivityInfo(@NotNull Class<? extends Activity> activity) {
        this(activity, null, NO_REQUEST_CODE);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (class, request code, link,
     * extras); changing one side without the other would misread the parcel.
     */
    protected ActivityInfo(Parcel source) {
        this.activity = (Class<? extends Activity>) source.readSerializable();
        this.requestCode = source.readInt();
        this.universalLink = source.readParcelable(Uri.class.getClassLoader());
        this.extras = source.readParcelable(ActivityInfo.class.getClassLoader());
    }

    /**
     * The four my* factories differ only in the fragment class whose page index is looked up, so
     * PersonalPageActivity receives the index of that page in "page_to_show".
     */
    public static ActivityInfo myAds() {
        Bundle extras = new Bundle();
        extras.putInt("page_to_show", PersonalPageActivity.indexOfPage(MyAdsFragment.class));
        return new ActivityInfo(PersonalPageActivity.class, extras);
    }

    public static ActivityInfo myBids() {
        Bundle extras = new Bundle();
        extras.putInt("page_to_show", PersonalPageActivity.indexOfPage(MyBidsFragment.class));
        return new ActivityInfo(PersonalPageActivity.class, extras);
    }

    public static ActivityInfo myFavorites() {
        Bundle extras = new Bundle();
        extras.putInt("page_to_show", PersonalPageActivity.indexOfPage(MyFavoritesFragment.class));
        return new ActivityInfo(PersonalPageActivity.class, extras);
    }

    public static ActivityInfo mySavedSearches() {
        Bundle extras = new Bundle();
        extras.putInt("page_to_show", PersonalPageActivity.indexOfPage(MySavedSearchesFragment.class));
        return new ActivityInfo(PersonalPageActivity.class, extras);
    }

    /**
     * The three syi* factories differ only in the "source" extra value, and all of them carry
     * SyiActivity.REQUEST_CODE.
     */
    public static ActivityInfo syiFromMainMenu() {
        Bundle extras = new Bundle();
        extras.putString("source", "main_menu");
        return new ActivityInfo(SyiActivity.class, extras, SyiActivity.REQUEST_CODE);
    }

    public static ActivityInfo syiFromFabOnHomepage() {
        Bundle extras = new Bundle();
        extras.putString("source", "fab_on_homepage");
        return new ActivityInfo(SyiActivity.class, extras, SyiActivity.REQUEST_CODE);
    }

    public static ActivityInfo syiFromSyiDraftNotification() {
        Bundle extras = new Bundle();
        extras.putString("source", "syi_draft_notification");
        return new ActivityInfo(SyiActivity.class, extras, SyiActivity.REQUEST_CODE);
    }

    /**
     * Builds an explicit intent for the activity class and copies the extras only when present;
     * requestCode and universalLink are not put on the intent.
     */
    public Intent buildIntent(Context context) {
        Intent intent = new Intent(context, activity);
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    /**
     * Exact class match through the set, so a subclass of a listed activity does not count as
     * requiring login.
     */
    public boolean requiresLogin() {
        return ACTIVITY_REQUIRES_LOGIN.contains(activity);
    }

    @Override
    public boolean equals(Object o) {
        // Extras are compared only by presence, so two infos whose non-null bundles hold different
        // values are still equal; the link is compared with Uri.equals.
        if (o instanceof ActivityInfo) {
            ActivityInfo that = (ActivityInfo) o;
            return this.activity.equals(that.activity) &&
                    this.requestCode == that.requestCode &&
                    (this.extras == null ? that.extras == null : that.extras != null) &&
                    (this.universalLink == null ? that.universalLink == null : this.universalLink.equals(that.universalLink));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals: present extras add a fixed step and never their contents. A requestCode
        // of 0 makes the starting value 0 whatever the class, so only the extras and link steps
        // can change the result.
        int result = activity.hashCode() * requestCode;
        if (extras != null) result = result * 7 + 13;
        if (universalLink != null) result = result * 11 + universalLink.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Class is Serializable, so writeSerializable can carry the activity type; extras go last
        // to match the reading constructor.
        dest.writeSerializable(this.activity);
        dest.writeInt(this.requestCode);
        dest.writeParcelable(this.universalLink, 0);
        dest.writeParcelable(this.extras, 0);
    }
}
