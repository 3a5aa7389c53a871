/*
 * Shows the game terms page in a full-screen dialog that cannot be cancelled, closes it when the
 * page reports agreement through App, and then notifies an optional listener.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TermsDialog extends Dialog {

    private CustomWebView mWebView;
    private AgreeListener mAgreeListener;

    public interface AgreeListener {
	public void OnAgree(TermsDialog dialog);
    }

    /**
     * Uses AppConfig.MainActivity as the context, so that must be set before a dialog is built.
     */
    public TermsDialog() {
	super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Requests the no-title feature before any content is added, as Android requires.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	setCanceledOnTouchOutside(false);
	// Back presses and outside touches cannot close it, so only the page's TermsAgree call
	// dismisses it.
	setCancelable(false);

	int nMargin = AppConfig.getMargin();
	FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT);
	// Applies the same margin on all four sides.
	flp.setMargins(nMargin, nMargin, nMargin, nMargin);

	FrameLayout mFl = new FrameLayout(getContext());

	LinearLayout ll = (LinearLayout) View.inflate(getContext(), R.layout.terms_dialog, null);

	mWebView = (CustomWebView) ll.findViewById(R.id.TermsWebView);

	mWebView.addJavascriptInterface(this, "App");
	addContentView(mFl, flp);
	mFl.addView(ll);
    }

    public void reLoadPage() {
	// Needs onCreate to have run first, since mWebView is set there; the old page is cleared
	// before the terms URL loads.
	mWebView.clearView();
	mWebView.loadUrl(ServerUrl.URL_MAIN_GAME_TERMS.url());
    }

    @JavascriptInterface
    public void TermsAgree() {
	// The page calls this on the web view's bridge thread, so the work moves to the main thread.
	// Dismisses before telling the listener, so the listener sees a closed dialog; with no
	// listener it only closes.
	AppConfig.MainActivity.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		dismiss();

		if (mAgreeListener != null)
		    mAgreeListener.OnAgree(TermsDialog.this);
	    }
	});
    }

    public void setAgreeListener(AgreeListener listener) {
	mAgreeListener = listener;
    }
}
