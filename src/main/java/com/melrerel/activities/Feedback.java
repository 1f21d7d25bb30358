/*
 * Loads the page at MelrerelManager.getFeedbackUrl into a WebView with JavaScript on, and looks up
 * every view by a resource name resolved at runtime through MelrerelManager.getResourceId. The
 * progress bar hides when a page finishes. On a load error the page is swapped for an error
 * message.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

/**
 * Shows the feedback page of the app in a WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Feedback extends MelrerelBaseActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(MelrerelManager.getResourceId("feedback_layout"));
		final View progressBar = findViewById(MelrerelManager.getResourceId("feedback_progress_bar"));
		final View errorMessage = findViewById(MelrerelManager.getResourceId("feedback_error_message"));
		final WebView webView = (WebView) findViewById(MelrerelManager.getResourceId("feedback_webview"));

		// JavaScript is switched on before loadUrl at the end of onCreate, so the page's scripts
		// run on the first load.
		webView.getSettings().setJavaScriptEnabled(true);
		// The client has to be attached before loadUrl, or the callbacks below would not see this
		// first load.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			// Once an error hides the WebView, nothing here shows it again, so the error message
			// stays up for the life of the screen.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Utils.Debug("Feedback error, error code:" + errorCode);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				errorMessage.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl(MelrerelManager.getFeedbackUrl());
	}
}
