/*
 * Classifies deep-link URI paths and pulls an ad id and a category chain out of ad-page links. One
 * regex serves both resolve and parseVipArc, so any path that resolve calls VIP can also be split
 * by parseVipArc.
 */
package be.syvirex.m.util.ulinks;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeepLinksParser {

    private static final Pattern VIP_DEEP_LINK_PATH = Pattern.compile(".*/advs/(\\S+/\\S+/\\S+)/a?\\d+$");

    public Page resolve(Uri deepLink) {
        // Order matters: a carshomepage path also ends with homepage, so it is tested first, and
        // the ad pattern is checked before both.
        return VIP_DEEP_LINK_PATH.matcher(deepLink.getPath()).matches() ? Page.VIP
                : deepLink.getPath().endsWith("carshomepage") ? Page.CARS_HOMEPAGE
                : deepLink.getPath().endsWith("homepage") ? Page.HOMEPAGE
                : deepLink.getPath().contains("lrp") ? Page.LRP
                : Page.UNKNOWN;
    }

    String parseVipAdId(Uri uri) {
        // The ad id is the final path segment, e.g. a123 from .../advs/a/b/c/a123.
        return uri.getLastPathSegment();
    }

    @Nullable
    SearchParams parseVipArc(Uri vipUri) {
        SearchParams result = null;
        Matcher matcher = VIP_DEEP_LINK_PATH.matcher(vipUri.getPath());
        if (matcher.matches() && matcher.groupCount() == 1) {
            String arc = matcher.group(1);
            CategoryLevel categoryLevel = pathToArc(arc);
            result = new SearchParams();
            result.setCategoryLevel(categoryLevel);
        }
        return result;
    }

    @NotNull
    private CategoryLevel pathToArc(String path) {
        CategoryLevel result;
        if (TextUtils.isEmpty(path)) {
            result = new CategoryLevel(null, null, "");
        } else {
            String afdelingNaam = MpApplication.getAppContext().getString(R.string.appName);
            result = new CategoryLevel();
            String[] split = path.split("/");
            // The greedy groups can capture more than three segments, e.g. a/b/c/d from
            // /advs/a/b/c/d/5; such paths fall back to an empty level instead of a deeper chain.
            if (split.length > 3) {
                result = new CategoryLevel(null, null, "");
            } else {
                for (String name : split) {
                    result = new CategoryLevel(result, name, afdelingNaam);
                }
            }
        }
        return result;
    }
}
