package com.selterix.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

/**
 * The friends page of the Selterix screen: the user's friends and profile; its script opens the
 * sub pages, a friend's profile and a search, and closes the screen.
 */
class FriendsFragment extends Fragment {
	private CustomWebView mWebView;
	private SelterixController mSelterixController = SelterixController.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new CustomWebView(getActivity());
		mWebView.setOnFinishListener(new CustomWebViewFinishListener() {
			@Override
			public void onFinish() {
				// The friends may have arrived before the page was ready.
				mSelterixController.updateFriendList();
				mSelterixController.updateSidePageProfile();
			}
		});
		// Page script calls the @JavascriptInterface methods below as App.xxx.
		mWebView.addJavascriptInterface(this, "App");
		mWebView.loadUrl(ServerUrl.URL_FRIEND_FRIENDS.url());
		return mWebView;
	}

	public void updateFriendList(String sData) {
		mWebView.loadUrl("javascript:loadFriendList(" + SubPageFragment.jsonArg(sData) + ")");
	}

	public void updateProfile(String sNick, String sTalk, String sImg) {
		// Each value is escaped before it goes between single quotes, so a quote in a nickname
		// does not end the argument.
		mWebView.loadUrl("javascript:setUserProfile('" + SubPageFragment.escapeJs(sNick) + "','"
				+ SubPageFragment.escapeJs(sTalk) + "','" + SubPageFragment.escapeJs(sImg) + "')");
	}

	// Page script runs on another thread; the sub page is shown on the UI thread
	private void showSubPageOnUi(final String sUrl) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelterixController.showSubPage(sUrl);
			}
		});
	}

	/**
	 * Opens a sub page by its ServerUrl name, e.g. "URL_FRIEND_FRIENDHIDELIST".
	 */
	@JavascriptInterface
	public void showSubPage(String sName) {
		// valueOf throws IllegalArgumentException for a name that is not in ServerUrl, and no sub
		// page is shown.
		showSubPageOnUi(ServerUrl.valueOf(sName).url());
	}

	@JavascriptInterface
	public void showFriend(String sMuid) {
		// An unknown muid does nothing, and the page gets no answer.
		Friend friend = Account.getInstance().getFriend(sMuid);
		if (friend != null) {
			mSelterixController.mFriend = friend;
			showSubPageOnUi(ServerUrl.URL_FRIEND_FRIEND.url());
		}
	}

	@JavascriptInterface
	public void findFriend(String sFind) {
		// This runs on the script's thread; the result page is shown later, from the search's
		// reply.
		mSelterixController.getFindFriendList(sFind);
	}

	// Closes the screen; Unity is not told
	@JavascriptInterface
	public void closeSelterix() {
		getActivity().finish();
	}
}
