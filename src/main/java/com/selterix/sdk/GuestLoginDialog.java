package com.selterix.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.android.volley.Response.Listener;

import java.util.Map;

/**
 * The login page (URL_LOGIN_LOGIN) in a dialog. Its script goes on as a guest (finish state 1),
 * closes it (state 0), or logs in with an id and password or an SNS.
 */
public class GuestLoginDialog extends Dialog {

	/**
	 * One dialog for the process, holding the activity it was first built on; a later main
	 * activity still gets this dialog.
	 */
	private static GuestLoginDialog mGuestLoginDialog;

	private CustomWebView mWebView;
	private FinishedListener mFinishedListener;
	private int mFinishState = 0;

	public interface FinishedListener {
		public void OnFinished(GuestLoginDialog dialog);
	}

	/**
	 * One dialog for the process, built on AppConfig.MainActivity the first time.
	 */
	public static GuestLoginDialog getInstance() {
		if (mGuestLoginDialog == null)
			mGuestLoginDialog = new GuestLoginDialog();
		return mGuestLoginDialog;
	}

	private GuestLoginDialog() {
		// AppConfig.MainActivity must be set before the first getInstance.
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes only through its page.
		setCancelable(false);

		// The same margin is used on all four sides.
		int nMargin = AppConfig.getMargin();
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		flp.setMargins(nMargin, nMargin, nMargin, nMargin);

		mWebView = new CustomWebView(getContext());
		// Page script calls the methods below as App.xxx.
		mWebView.addJavascriptInterface(this, "App");
		FrameLayout fl = new FrameLayout(getContext());
		fl.addView(mWebView, flp);
		setContentView(fl);
	}

	/**
	 * Call after show(), which creates the web view.
	 */
	public void loadUrl(String sUrl) {
		// mWebView is null until onCreate, which the first show() runs.
		mWebView.loadUrl(sUrl);
	}

	public void setFinishedListener(FinishedListener listener) {
		mFinishedListener = listener;
	}

	public int getFinishState() {
		return mFinishState;
	}

	private void finish(int nState) {
		// The state is set before dismiss and the listener, so OnFinished reads the state of this
		// call.
		mFinishState = nState;
		dismiss();
		if (mFinishedListener != null)
			mFinishedListener.OnFinished(this);
	}

	@JavascriptInterface
	public void GuestLogin() {
		// State 1 makes UnityController send the muid; state 0 sends the empty reply.
		finish(1);
	}

	@JavascriptInterface
	public void ClosePopup() {
		finish(0);
	}

	/**
	 * On success the account becomes the server's user and Unity gets its muid here, so the
	 * listener is not called; on failure the dialog and the account stay as they are.
	 */
	@JavascriptInterface
	public void Login(String sId, String sPwd) {
		SelterixManager.getInstance().LoginWeb(new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				// A failed reply leaves the dialog open, and Unity gets nothing.
				if (mData != null) {
					Account.getInstance().setUserMuid(mData.get("muid"));
					Account.getInstance().setUserKey(mData.get("key"));
					// The muid and key are set before changeUser, and the user info is loaded only
					// after it.
					SelterixManager.getInstance().changeUser();
					SelterixController.getInstance().loadUserInfo();
					SelterixManager.getInstance().sendMsgMuid();
					// This is dismiss rather than finish, because the listener would send Unity a
					// second reply.
					dismiss();
				}
			}
		}, sId, sPwd);
	}

	/**
	 * The controller closes this dialog (UnityController.CloseLoginDialog) once the SNS login is
	 * done.
	 */
	@JavascriptInterface
	public void snsLogin(String sTarget) {
		SelterixController.getInstance().loginSNS(UserAuthMode.getMode(sTarget));
	}
}
