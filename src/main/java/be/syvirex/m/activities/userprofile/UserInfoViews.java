/*
 * Fills a user profile header block from a UserProfileInfo: the picture, the name with its rating
 * appended, the location, the registration date and the rating text. The constructor looks up the
 * child views once from the given root, and fill can then run any number of times. Each run
 * overwrites every text view, so data from an earlier profile is not left behind. When the picture
 * bitmap loads on Lollipop or later, a light vibrant swatch taken from it recolors the block
 * background, the four text views and a darkened status bar.
 */
package be.syvirex.m.activities.userprofile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.picassoparts.ImageViewTarget;
import be.syvirex.m.widget.UserPictureView;

import java.util.Date;

import nl.brisabex.android.datamodel.LocationInfo;
import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.MpUiTextUtils;

class UserInfoViews {
    /**
     * Indexed by rating value, so it covers values 0 to 6; ratingToString handles values outside
     * that range separately.
     */
    private static final int[] RATING_STRING_IDS = {R.string.rating_0, R.string.rating_1, R.string.rating_2, R.string.rating_3,
            R.string.rating_4, R.string.rating_5, R.string.rating_6};

    /**
     * Kept only so the picture callback can reach the window and color the status bar.
     */
    private final Activity activity;
    private final View rootView;
    private final UserPictureView pictureView;
    private final TextView nameView;
    private final TextView locationView;
    private final TextView activeSinceView;
    private final TextView ratingView;

    UserInfoViews(Activity activity, View rootView) {
        this.activity = activity;

        this.rootView = rootView;
        pictureView = (UserPictureView) rootView.findViewById(R.id.user_picture);
        nameView = (TextView) rootView.findViewById(R.id.user_name);
        locationView = (TextView) rootView.findViewById(R.id.user_location);
        activeSinceView = (TextView) rootView.findViewById(R.id.user_active_since);
        ratingView = (TextView) rootView.findViewById(R.id.user_rating);
    }

    void fill(UserProfileInfo profile) {
        // With a null or empty URL no load is started, and the picture view is left as it was.
        if (!TextUtils.isEmpty(profile.getUserPictureUrl())) {
            setUserPicture(profile);
        }

        nameView.setText(profile.getUserName());
        MpUiTextUtils.appendUserRatingStart(nameView, profile.getRating());

        LocationInfo location = profile.getLocation();
        // A null location still sets an empty string, so a repeated fill replaces any earlier
        // text.
        locationView.setText(location == null ? "" : location.getFullLocationText());

        Date activeSince = profile.getRegistrationDate();
        String activeSinceText;
        // A missing registration date is shown as "-" inside the activeSince format string.
        if (activeSince == null) {
            activeSinceText = "-";
        } else {
            activeSinceText = DateFormatter.getDateRelativeToToday(activeSince);
        }
        activeSinceView.setText(getResources().getString(R.string.activeSince, activeSinceText));

        int rating = profile.getRating();
        // -1 means no rating and becomes "-"; any other value goes through ratingToString, so 3
        // becomes the rating_3 string, which is then inserted into the rating format.
        String ratingText = rating == -1 ? "-" : ratingToString(rating);
        ratingView.setText(getResources().getString(R.string.rating, ratingText));
    }

    private void setUserPicture(UserProfileInfo profile) {
        // Only the bitmap variant of onSuccess acts; the no-argument onSuccess and onError leave
        // the default colors in place.
        final ImageViewTarget.Callback callback = new ImageViewTarget.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Palette palette = Palette.from(bitmap).generate();
                    Palette.Swatch vibrantColors = palette.getLightVibrantSwatch();
                    // The palette may find no light vibrant swatch, in which case the colors stay
                    // unchanged.
                    if (vibrantColors != null) {
                        int backgroundColor = vibrantColors.getRgb();
                        int textColor = vibrantColors.getBodyTextColor();
                        rootView.setBackgroundColor(backgroundColor);

                        nameView.setTextColor(textColor);
                        locationView.setTextColor(textColor);
                        activeSinceView.setTextColor(textColor);
                        ratingView.setTextColor(textColor);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = activity.getWindow();
                            // setStatusBarColor only takes effect while the window draws the
                            // system bar backgrounds, so the flag is added first.
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(darken(backgroundColor));
                        }
                    }
                }
            }
        };

        pictureView.setUserPictureUrl(profile.getUserPictureUrl(), R.drawable.ic_user_picture_placeholder_white_64dp, callback);
    }

    /**
     * Keeps hue and saturation and scales the HSV value (brightness) by 0.7, so a value of 1.0
     * becomes 0.7; HSVToColor with no alpha returns an opaque color.
     */
    private int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return Color.HSVToColor(hsv);
    }

    private Resources getResources() {
        return activeSinceView.getResources();
    }

    /**
     * Values of 7 or more map to the rating_0 string and negative values to "-"; for example 9
     * gives rating_0, -1 gives "-" and 5 gives rating_5.
     */
    public String ratingToString(int rating) {
        Resources resources = ratingView.getResources();
        return rating >= RATING_STRING_IDS.length ? resources.getString(R.string.rating_0) :
                (rating < 0 ? "-" : resources.getString(RATING_STRING_IDS[rating]));
    }
}
