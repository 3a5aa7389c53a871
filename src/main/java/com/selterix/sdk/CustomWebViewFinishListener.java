package com.selterix.sdk;

/**
 * Told by CustomWebView when a page has finished loading.
 */
public interface CustomWebViewFinishListener {
	/**
	 * Called for every page that finishes, not only the first one.
	 */
	public void onFinish();
}
