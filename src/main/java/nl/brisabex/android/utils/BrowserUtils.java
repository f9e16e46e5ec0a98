package nl.brisabex.android.utils;

import android.content.Context;

import be.syvirex.m.util.WebUtils;

public class BrowserUtils {

    /**
     * Same as WebUtils.openInExternalBrowser, which adds FLAG_ACTIVITY_NEW_TASK when the context
     * is not an activity (e.g. the application context).
     */
    public static void openUrlInBrowser(Context context, String url) {
        WebUtils.openInExternalBrowser(context, url);
    }
}
