/*
 * Profile screen opened together with a rating the user has just added. On first creation it
 * replays that rating through onActivityResult, as if AddUserRatingActivity had just returned it,
 * so the parent's delayed scroll-and-insert path runs.
 */
package be.syvirex.m.activities.userprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.activities.AddUserRatingActivity;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;

public class UserProfileAfterNewRatingActivity extends UserProfileActivity {

    public static Intent forUser(Context context, UserProfileInfo userProfile, UserRatingInfo newRating) {
        Intent intent = new Intent(context, UserProfileAfterNewRatingActivity.class);
        intent.putExtra(EXTRA_PROFILE, userProfile);
        intent.putExtra(EXTRA_NEW_RATING, newRating);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on first creation; skipping the replay on recreation
        // keeps the same rating from being added twice.
        if (savedInstanceState == null) {
            UserRatingInfo newRating = (UserRatingInfo) getIntent().getSerializableExtra(EXTRA_NEW_RATING);

            Intent result = new Intent();
            result.putExtra(EXTRA_NEW_RATING, newRating);
            onActivityResult(AddUserRatingActivity.REQUEST_CODE, AddUserRatingActivity.RESULT_CODE_RATING_ADDED, result);
        }
    }
}
