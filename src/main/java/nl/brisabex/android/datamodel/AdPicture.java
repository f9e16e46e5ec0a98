/*
 * Holds a picture's id and URLs at several sizes; the three getters pass their URL through the
 * http rewrite below.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

public class AdPicture implements Serializable {

    public String id;
    public String medium;
    public String large;
    public String extraExtraLarge;
    public String extraSmall;

    public String getUrlMedium() {
        return scrubbedFromHttps(medium);
    }

    public String getUrlFull() {
        return scrubbedFromHttps(large);
    }

    public String getUrlXXL() {
        return scrubbedFromHttps(extraExtraLarge);
    }

    /**
     * Both substrings must be present: "https:" is then replaced by "http:", and every other URL
     * is returned unchanged.
     */
    private static String scrubbedFromHttps(String url) {
        if (url.contains("cps") && url.contains("https:")) {
            return url.replace("https:", "http:");
        } else {
            return url;
        }
    }
}
