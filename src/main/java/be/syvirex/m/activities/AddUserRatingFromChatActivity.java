package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;

import be.syvirex.m.activities.userprofile.UserProfileAfterNewRatingActivity;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.UserRatingInfo;
import be.syvirex.m.model.chat.ChatUserInfo;

/**
 * {@link AddUserRatingActivity} started for a chat partner.
 * Instead of returning a result, it opens the rated user's profile with the new rating.
 */
public class AddUserRatingFromChatActivity extends AddUserRatingActivity {

    /**
     * The profile extra holds only the chat partner's uid and name.
     */
    public static Intent forUser(Context context, ChatUserInfo chatUserInfo) {
        Intent screen = new Intent(context, AddUserRatingFromChatActivity.class);
        screen.putExtra(EXTRA_USER_PROFILE, UserProfileInfo.ofUserWithIdAndName(
                chatUserInfo.uid,
                chatUserInfo.name));
        return screen;
    }

    @Override
    protected void finish(UserRatingInfo newRating) {
        // No result is set here. The rating is handed on to the profile screen, so a caller
        // waiting for RESULT_CODE_RATING_ADDED does not get it.
        Intent continueInChat = UserProfileAfterNewRatingActivity.forUser(this, profileController.getProfile(), newRating);
        startActivity(continueInChat);
        finish();
    }
}
