package com.selterix.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the server's pages, usable from layouts. Script is on, links stay in the view, and
 * the finish listener hears when a page has loaded.
 */
public class CustomWebView extends WebView {

	private CustomWebViewFinishListener mFinishListener;

	public CustomWebView(Context context) {
		super(context);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		// This client keeps links in the view and is the only place onPageFinished is heard;
		// setting another client would silence the finish listener.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A listener may be set after loading has started; with none set, nobody is told.
				if (mFinishListener != null)
					mFinishListener.onFinish();
			}
		});
	}

	public void setOnFinishListener(CustomWebViewFinishListener listener) {
		mFinishListener = listener;
	}
}
