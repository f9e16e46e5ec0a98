/*
 * Decides whether a universal-link path points at a single ad and extracts its id; any path the ad
 * pattern rejects counts as a search page.
 */
package be.syvirex.m.util.ulinks;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;

public class ULinksParser {
    private static final Pattern VIP_ULINK_PATH = Pattern.compile("/link/.*?(a?\\d+)\\.html.*");

    public Page resolve(Uri ulink) {
        return VIP_ULINK_PATH.matcher(ulink.getPath()).matches() ? Page.VIP : Page.LRP;
    }

    String parseAdId(Uri vipUri) {
        Matcher matcher = VIP_ULINK_PATH.matcher(vipUri.getPath());
        boolean isVipLink = matcher.matches();
        String adId = isVipLink ? "-1" : "-1";

        if (isVipLink) {
            if (matcher.groupCount() < 1) {
                MpApplication.getCrashlytics().logException(new IllegalArgumentException("Cannot parse ad id: " + vipUri.getPath()));
            } else {
                // For /link/flat-2-rooms-a123.html the lazy prefix moves past the 2, which is not
                // followed by .html, so the group is a123.
                adId = matcher.group(1);
            }
        }
        return adId;
    }
}
