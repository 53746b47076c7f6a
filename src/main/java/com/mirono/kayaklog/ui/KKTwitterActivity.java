/*
 * Loads the address from the "url" extra in a WebView and checks each navigation. One starting
 * with TwitterUtils.CALLBACK_URL is handed to the Twitter manager to read the access token, and
 * the screen closes. Back reports a cancelled sign-on.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.social.twitter.TwitterUtils;

/**
 * Twitter's authorization page; its redirect to the callback address completes the sign-on.
 */
public class KKTwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Case-insensitive prefix test over the callback's length, so added query
				// parameters still match. Returning false lets the WebView load other pages
				// itself.
				if (!url.regionMatches(true, 0, TwitterUtils.CALLBACK_URL, 0, TwitterUtils.CALLBACK_URL.length()))
					return false;
				KKApplication.getTwitterManager().setAccessTokenFromUri(Uri.parse(url));
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		// Back never steps through WebView history; it always cancels.
		KKApplication.getTwitterManager().signOnCanceled();
		finish();
	}
}
