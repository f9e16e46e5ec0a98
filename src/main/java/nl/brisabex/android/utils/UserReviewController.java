package nl.brisabex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

/**
 * Controls the functionality to ask the user to review this app in the Google store now and then.
 * Asks the user once the app has been started a predefined number of times since the app version code was stored.
 */
public class UserReviewController {
    /**
     * Each call counts as one app start. Returns true only when the stored version is current, the
     * counter has reached 5, and the stored answer is neither 2 nor 3. After a reset call, four
     * more calls raise the counter to 5, and the next call returns true. It keeps returning true
     * until an answer of 2 or 3 is stored or a newer version resets it.
     */
    public static boolean needToAskUserForReview(final Context context) {
        boolean needToAskUser = false;

        final int thisUserAnswerReview_ChooseNotToReview = 2;
        final int thisUserAnswerReview_NeverAskAgain = 3;
        final int thisNrTimesAppStartedCoordinator = 5;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults: counter 1, version 0 meaning nothing stored yet, answer 1.
        int storedNrTimesAppStarted = preferences.getInt("askForReviewNrTimesAppStarted", 1);
        long storedAppVersionCode = preferences.getInt("askForReviewAppVersionCode", 0);
        int storedUserAnswer = preferences.getInt("askForReviewUserAnswerReview", 1);

        // get current app version code
        int thisAppVersionCode = -1;
        try {
            thisAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            if (MpApplication.LOGGING_ERROR_LEVEL_ENABLED) {
                Log.e("TWH", MpDataModel.class.getSimpleName() + ": needToAskUserForReview(): unable to get version code for this app, exception = ", nnfe);
            }
        }

        // A first run, an unreadable version or a newer version resets the counter and answer to
        // 1, stores the version and returns false. An unreadable version stores -1, so the next
        // readable version counts as newer and resets again.
        if (storedAppVersionCode == 0) {
            // first time, store data and use defaults
            UserReviewController.updateAskUserForReview(context, 1, true);

            SharedPreferences.Editor storePreferences = preferences.edit();
            storePreferences.putInt("askForReviewAppVersionCode", thisAppVersionCode);

            // save the preferences
            storePreferences.commit();

        } else if (thisAppVersionCode == -1) {
            // unable to get the app version code, reset the defaults and store it
            UserReviewController.updateAskUserForReview(context, 1, true);

            SharedPreferences.Editor storePreferences = preferences.edit();
            storePreferences.putInt("askForReviewAppVersionCode", thisAppVersionCode);

            // save the preferences
            storePreferences.commit();

        } else if (thisAppVersionCode > storedAppVersionCode) {
            // new app version code found, ask for a new review from the user
            UserReviewController.updateAskUserForReview(context, 1, true);

            SharedPreferences.Editor storePreferences = preferences.edit();
            storePreferences.putInt("askForReviewAppVersionCode", thisAppVersionCode);

            // save the preferences
            storePreferences.commit();

        } else if (storedNrTimesAppStarted < thisNrTimesAppStartedCoordinator) {
            // Only keep count, not enough data to determine further action
            SharedPreferences.Editor storePreferences = preferences.edit();
            storePreferences.putInt("askForReviewNrTimesAppStarted", (storedNrTimesAppStarted + 1));

            // save the preferences
            storePreferences.commit();

        } else if (storedUserAnswer == thisUserAnswerReview_ChooseNotToReview
                || storedUserAnswer == thisUserAnswerReview_NeverAskAgain) {
            // Current user has chosen not to review the app or not to be asked again, do nothing and keep work as normal

        } else {
            // The actual app versions match and app has been started enough, user hasn't replied not to review the app, so we show the request
            needToAskUser = true;
        }


        return needToAskUser;
    }

    /**
     * Used to update the parameters used to validate the asking action.
     *
     * @param context         Context used to get the default shared preferences.
     * @param userAnswerReview User answer on review question.
     * @param buildNrChanged Whether to reset or not the nr times app started number.
     */
    public static void updateAskUserForReview(final Context context, final int userAnswerReview, final boolean buildNrChanged) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // With buildNrChanged false, only the answer is stored and the start count continues.
        if (buildNrChanged) {
            // to 1 because this already counts this started app session.
            editor.putInt("askForReviewNrTimesAppStarted", 1);
        }

        editor.putInt("askForReviewUserAnswerReview", userAnswerReview);
        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }
}
