/*
 * Shows a WebView that loads the URL from the launching intent, with a progress bar visible while
 * pages load. onCreate inflates the layout from getLayoutId and wires two clients: a chrome client
 * whose progress callback toggles the bar, and a web client that hides the bar when a page
 * finishes and shows a toast on load errors. Subclasses can override getLayoutId,
 * onProgressChanged and shouldOverrideUrlLoading, but the layout must contain the webview and
 * progress_bar ids. Back presses walk the WebView history first, and the WebView state travels in
 * the activity's saved bundle.
 */
package be.syvirex.m.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import be.syvirex.m.Logger;
import be.syvirex.m.R;

public class WebViewActivity extends ShBaseActivity {

	public static final String EXTRA_URL = "url_to_open";
	public static final String EXTRA_ACTIVITY_TITLE = "activity_title";
	
	/**
	 * Sends URL decisions to the activity's overridable hook, so subclasses need no client of
	 * their own; load errors are logged and shown as a short toast, with the error description
	 * appended to a localized message.
	 */
	private class ToastOnErrorWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return WebViewActivity.this.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressView.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.e( "TWH", WebViewActivity.class.getSimpleName() +":  error while opening webview: " + description, null);
			Toast.makeText( WebViewActivity.this, getString(R.string.promotionUnableToLoadWebView) + description, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected WebView webView;
	private ProgressBar progressView;

	@SuppressLint("WrongViewCast")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());
		
		webView = (WebView) findViewById(R.id.webview);
		progressView = (ProgressBar) findViewById(R.id.progress_bar);
		
		// Fails fast when a layout lacks either id, because later callbacks dereference both views
		// without checks.
		if(webView == null || progressView == null) {
			throw new IllegalStateException("Necessary views not found");
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				WebViewActivity.this.onProgressChanged(newProgress);
			}
		});
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setAppCacheEnabled(false);
		
		webView.setWebViewClient( new ToastOnErrorWebViewClient() );
		
		Intent intent = getIntent();
		String urlToOpen = intent.getStringExtra(EXTRA_URL);
		// Loads only on a fresh start; on recreation the WebView state is restored in
		// onRestoreInstanceState instead. With a missing or empty URL the bar is hidden and
		// nothing loads.
		if(savedInstanceState == null && !TextUtils.isEmpty(urlToOpen)) {
			webView.loadUrl( urlToOpen );
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected String getActivityTitle() {
		// Falls back to the app name when the extra is missing or empty.
		String title = getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE);
		if(TextUtils.isEmpty(title)) {
			title = getString(R.string.appName);
		}
		return title;
	}
	
	protected void onProgressChanged(int progress) {
		// Progress of 100 or more hides the bar; any lower value, such as 40, shows it.
		if(progress >= 100) {
			progressView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key only while the WebView has history to go back to; otherwise
		// default handling applies.
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		webView.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Returning false lets the WebView load every URL itself; subclasses return true to handle a
	 * URL instead.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
	
	protected int getLayoutId() {
		return R.layout.activity_webview;
	}

}
