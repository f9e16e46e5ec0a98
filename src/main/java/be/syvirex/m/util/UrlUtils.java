/*
 * Holds URL regexes and a check that treats null or empty input as valid and otherwise needs the
 * whole string to match the platform web URL pattern.
 */
package be.syvirex.m.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class UrlUtils {

    public static final Pattern WEB_URLS = Pattern.compile("(http|https)\\:\\/\\/[^ ]+");
    /**
     * Matches https image URLs on a fixed set of hosts with one of three size folders.
     */
    public static final Pattern TWH_IMAGE_URLS = Pattern.compile("https\\:\\/\\/img.(2dehands.be|2ememain.be|syvirex.nl|secondemain.fr)\\/cf\\/(listthumb|normal|preview)\\/[^ ]*");

    public static boolean isValidUrl(@Nullable String url) {
        return TextUtils.isEmpty(url) || Patterns.WEB_URL.matcher(url).matches();
    }
}
