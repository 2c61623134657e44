/*
 * Pairs a WebView with a URL string. setUrl replaces the URL while the view stays the same for the
 * object's whole life.
 */
package com.solviza.android.Extras;

import android.webkit.WebView;

/**
 * A WebView and the URL it last loaded.
 */
public class WebViewContainer {
	private String url;
	private WebView webView;

	public WebViewContainer(String url, WebView webView) {
		this.url = url;
		this.webView = webView;
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public WebView getWebView() { return webView; }
}
