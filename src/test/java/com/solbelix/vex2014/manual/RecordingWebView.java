package com.solbelix.vex2014.manual;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every URL loaded, the page's javascript: calls too. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public static final List<String> URLS = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		URLS.add(url);
		super.loadUrl(url);
	}
}
