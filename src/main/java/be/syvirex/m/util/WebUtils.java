package be.syvirex.m.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class WebUtils {

    /**
     * Opens the url in the browser app. Like Caller.tryStartActivity, a missing browser shows a
     * generic error toast and is logged to Crashlytics.
     *
     * @param context an activity, or any other context (the browser then starts in a new task)
     */
    public static void openInExternalBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unknownError, Toast.LENGTH_SHORT).show();
            MpApplication.getCrashlytics().logException(e);
        }
    }
}
