/*
 * Runs a payment page in a web view and returns its outcome to the calling activity. A caller
 * builds the launch intent with one of the two factories, which store the fee or order object and
 * put its payment URL under the "url_to_open" key; onCreate refuses to run without that object.
 * Each link the page follows goes through the URL helper: an end-of-flow URL becomes the activity
 * result, a URL the helper flags opens in an external browser, and any other URL loads in the
 * view. The stored object goes back with the result so the caller can tell which payment finished.
 */
package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import be.syvirex.m.features.AdFeaturesOrderController;
import be.syvirex.m.util.InsertionFeeInfo;
import be.syvirex.m.util.PaymentFlowUrlsHelper;

import java.io.Serializable;

public class PaymentActivity extends WebViewActivity {
    public static final int REQUEST_CODE = 1236;

    public static final String EXTRA_EXTRA_INFO = "extra_info";

    private Serializable extraInfo;

    private PaymentFlowUrlsHelper urlHelper = new PaymentFlowUrlsHelper();

    public static Intent forPayment(Context context, InsertionFeeInfo insertionFeeInfo) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_EXTRA_INFO, insertionFeeInfo);
        intent.putExtra("url_to_open", insertionFeeInfo.payment_url);
        return intent;
    }

    public static Intent forOrder(Context context, AdFeaturesOrderController.AdFeaturesOrder adFeaturesOrder) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_EXTRA_INFO, adFeaturesOrder);
        intent.putExtra("url_to_open", adFeaturesOrder.paymentUrl);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back with getSerializableExtra; a launch that skips both factories has no such
        // extra and fails here instead of showing a page with nothing to report back.
        extraInfo = getIntent().getSerializableExtra(EXTRA_EXTRA_INFO);
        if (extraInfo == null)
            throw new IllegalStateException("Extra payment information not found");

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean consumed = true;
        // Tested before forbidden(), so a URL that both checks would match ends the flow rather
        // than leaving the app for a browser.
        if (urlHelper.endOfPaymentFlow(url)) {
            int paymentResult = urlHelper.getPaymentResult(url);
            setResultAndFinish(paymentResult);
        } else if (urlHelper.forbidden(url)) {
            openInBrowser(url);
        } else {
            view.loadUrl(url);
            consumed = false;
        }
        return consumed;
    }

    /**
     * The result code is whatever the helper derived from the final URL, and extraInfo is returned
     * under the same key it arrived with.
     */
    public void setResultAndFinish(int resultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_EXTRA_INFO, extraInfo);
        setResult(resultCode, data);
        finish();
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, while the web view stays on its
     * current page.
     */
    private void openInBrowser(String url) {
        Intent browser = new Intent();
        browser.setData(Uri.parse(url));
        browser.setAction(Intent.ACTION_VIEW);
        startActivity(browser);
    }

}
