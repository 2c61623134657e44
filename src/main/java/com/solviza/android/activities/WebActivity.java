package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

/**
 * Shows the web page at the "Url" extra. With "NoGuess" true the address is loaded as given;
 * otherwise it is first made into a full URL by URLUtil.guessUrl (for example "example.com"
 * becomes "http://www.example.com/"). An optional "ClickthruUrl" extra is loaded through
 * loadClickUrl, as the other screens do. Without a URL there is nothing to show and the screen
 * closes.
 */
public class WebActivity extends SolvizaActivity {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		String url = getIntent().getStringExtra("Url");
		if (SolvizaApplication.isNullOrBlank(url)) {
			finish();
			return;
		}
		if (!getIntent().getBooleanExtra("NoGuess", false)) {
			url = URLUtil.guessUrl(url);
		}

		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Links clicked in the page load in this web view instead of the browser.
		mWebView.setWebViewClient(new WebViewClient() {});
		mWebView.loadUrl(url);

		String clickthruUrl = getIntent().getStringExtra("ClickthruUrl");
		if (clickthruUrl != null) {
			loadClickUrl(clickthruUrl);
		}
	}
}
