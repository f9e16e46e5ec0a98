package be.syvirex.m.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class to process URLs of the payment flow.
 */
public class PaymentFlowUrlsHelper {
    private static final String INSERTION_FEE_END_URL = "api_post_adv_done";
    private static final String AD_FEATURES_ORDER_END_URL = "api_post_feature_done";

    // navigation to the root of these hosts is forbidden when in the payment webview
    private static final List<String> OUR_HOSTS = Arrays.asList("www.site-one.example", "www.site-two.example",
        "www.site-three.example", "www.site-four.example", "www.test.site-one.example", "www.test.site-two.example",
        "www.test.site-three.example", "www.test.site-four.example");


    /**
     * Checks if a url represents the last page of the payment flow.
     */
    public boolean endOfPaymentFlow(String url) {
        // A null or empty url, or one whose path is empty or "/", is never the end of the flow.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (!pathIsEmpty(uri)) {
                // Only the end of the path is matched; host and query are ignored.
                boolean isEndOfInsertionFeePaymentFlow = uri.getPath().endsWith(INSERTION_FEE_END_URL);
                boolean isEndOfAdFeaturesOrderPaymentFlow = uri.getPath().endsWith(AD_FEATURES_ORDER_END_URL);

                if (isEndOfInsertionFeePaymentFlow || isEndOfAdFeaturesOrderPaymentFlow) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the payment flow result in a url.
     *
     * @return 346 when the payment is completed, 7 when it is canceled, 8 when it failed.
     */
    public int getPaymentResult(String url) {
        // Per the javadoc, 8 is failed. It is returned for an empty url and for unknown authResult
        // values. A missing authResult counts as canceled, and PENDING counts as completed.
        int result = 8;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String authResult = uri.getQueryParameter("authResult");

            if (!TextUtils.isEmpty(authResult)) {
                boolean paymentCompleted = "AUTHORISED".equalsIgnoreCase(authResult)
                    || "PENDING".equalsIgnoreCase(authResult);
                if (paymentCompleted) {
                    result = 346;
                } else if ("CANCELED".equalsIgnoreCase(authResult)) {
                    result = 7;
                }
            } else {
                result = 7;
            }
        }
        return result;
    }

    /**
     * An empty url is forbidden. One host is blocked on every path; the other listed hosts are
     * blocked only at their root. && binds tighter than ||.
     */
    public boolean forbidden(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            return "www.mastercardbusiness.com".equals(uri.getHost())
                || OUR_HOSTS.contains(uri.getHost()) && pathIsEmpty(uri)
                || "live.adyen.com".equals(uri.getHost()) && pathIsEmpty(uri);
        }

        return true;
    }

    private boolean pathIsEmpty(Uri uri) {
        // A null path from Uri counts as empty.
        return TextUtils.isEmpty(uri.getPath()) || "/".equals(uri.getPath()) ;
    }
}
