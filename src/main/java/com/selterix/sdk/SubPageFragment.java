/*
 * Hosts a full-screen web view under a title bar that shows server pages for friend lists,
 * profiles, search, authentication, support and coupons, and connects those pages to the shared
 * SelterixController. Once the activity exists, the fragment registers with the controller and
 * hides itself. show(url) makes it visible, sets the title from the URL and loads the page. When a
 * page finishes loading, the stored URL decides what data is pushed into it through javascript:
 * calls with escaped arguments. Page scripts call back through the methods exposed as App, which
 * forward friend-state changes, login, OTP checks, profile edits and coupon codes to the
 * controller.
 */
package com.selterix.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class SubPageFragment extends Fragment {
    private CustomWebView mWebView;
    private TextView mTextView;
    private String mPageUrl;
    /**
     * Holds the last phone number sent for an OTP, in the form that PhoneAuthCheck builds: the
     * country code without its first character, a dash, then the number.
     */
    private String mPhone;
    private String mEmail;
    private String mMsg;
    /**
     * AddUserFriend stores the muid here so the confirm button's listener, which runs later, can
     * read it; a second call before confirming replaces it.
     */
    private String mAddMuid;
    private String mCode;
    private String mPwd;
    private SelterixController mSelterixController = null;
    private boolean isFastAuth = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	mSelterixController = SelterixController.getInstance();
	// The inflated layout holds both the title text and the web view; the back image only hides
	// the fragment and leaves the loaded page in place.
	FrameLayout root = new FrameLayout(getActivity());
	LinearLayout ll = (LinearLayout) View.inflate(getActivity(), R.layout.webview_actionbar, null);
	mWebView = (CustomWebView) ll.findViewById(R.id.selterixSingleWebViewActionbar);
	mTextView = (TextView) ll.findViewById(R.id.actionbar_textView);
	ImageView iv = (ImageView) ll.findViewById(R.id.actionbar_left);
	iv.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		hide();
	    }
	});
	root.addView(ll);
	AppConfig.getMargin();
	FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT);
	root.setLayoutParams(flp);

	// Runs after each page load and keys off mPageUrl, so loadurl must have set it first. The hide
	// list, block list and own-profile pages ask the controller to refresh. The friend profile and
	// the two search pages are filled directly from controller fields. Any other URL gets nothing.
	mWebView.setOnFinishListener(new CustomWebViewFinishListener() {
	    @Override
	    public void onFinish() {
		if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDHIDELIST.url())) { // 감춤 친구
		    mSelterixController.updateHideFriendList();
		} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDBLOCKLIST.url())) { // 차단 친구
		    mSelterixController.updateBlockFriendList();
		} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIEND.url())) { // 친구 프로필
		    showFriendProfile();
		} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT.url())) { // 친구 초대
		    showInviteFriendList();
		} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url())) { // 친구 찾기
		    showFindFriendList();
		} else if (mPageUrl.equals(ServerUrl.URL_SIDE_MYPROFILE.url())) { // 프로필 수정
		    mSelterixController.updateSubPageProfile();
		} else if (mPageUrl.equals(ServerUrl.URL_MESSAGE_CHATTINGVIEW.url())) { // 메시지 보기
		}
	    }
	});
	// Exposes this fragment's @JavascriptInterface methods to page scripts as the global App.
	mWebView.addJavascriptInterface(this, "App");
	return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// Hands this fragment to the controller, then hides it so nothing shows until show(url) is
	// called.
	mSelterixController.setSubPageFragment(this);
	hide();
    }

    @Override
    public void onStart() {
	super.onStart();

	// Sets the app state to SELTERIX_AUTH on every start; snsLogin later switches it to
	// SELTERIX_NOTAUTH before starting a login.
	AppConfig.setAppState(AppState.SELTERIX_AUTH);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    static String escapeJs(String s) {
	if (s == null)
	    return "null";
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_'
		    || c == '-' || c == '.' || c == ',' || c == ':' || c == '/' || c == '@') {
		sb.append(c);
	    } else {
		sb.append(String.format("\\u%04x", (int) c));
	    }
	}
	return sb.toString();
    }

    // Passes JSON data to the page as a parsed value rather than as script source
    static String jsonArg(Object data) {
	// String.valueOf turns a null argument into "null", so JSON.parse yields null on the page; the
	// JS string literal undoes the escapes before parsing.
	return "JSON.parse('" + escapeJs(String.valueOf(data)) + "')";
    }

    public void updateProfile(String sNick, String sTalk, String sImg) {
	DebugM.i("updateProfile");
	mWebView.loadUrl("javascript:setUserProfile('" + escapeJs(sNick) + "','" + escapeJs(sTalk) + "','"
		+ escapeJs(sImg) + "')");
    }

    public void updateProfile(String sNick, String sTalk, String sImg, String sMucd) {
	DebugM.i("updateProfile:" + sMucd);
	mWebView.loadUrl("javascript:setUserProfileAll('" + escapeJs(sNick) + "','" + escapeJs(sTalk) + "','"
		+ escapeJs(sImg) + "', '" + escapeJs(sMucd) + "')");
    }

    public void updateProfileInfo(UserAuthMode nMode, String sData) {
	// The mode goes in as its number without quotes, so the page receives a numeric first
	// argument.
	mWebView.loadUrl("javascript:setUserProfile2(" + nMode.getNum() + ",'" + escapeJs(sData) + "')");
    }

    public void showFindFriendList() {
	// Sends the controller's current search results together with the search text.
	mWebView.loadUrl("javascript:setInviteList(" + jsonArg(mSelterixController.mFindFriendList) + ",'"
		+ escapeJs(mSelterixController.mFindString) + "')");
    }

    public void showInviteFriendList() { // 친구초대 리스트
	String sData = mSelterixController.getInviteFriendList();
	// Nothing is sent when the controller has no invite list.
	if (sData != null)
	    mWebView.loadUrl("javascript:setInviteList2(" + jsonArg(sData) + ")");

    }

    public void showFriendProfile() { // 친구 프로필
	Friend friend = mSelterixController.mFriend;
	if (friend != null) {
	    // Writes the default image onto the shared Friend object itself, so later readers see it
	    // too.
	    if (Util.isNull(friend.mProfileImage))
		friend.mProfileImage = AppConfig.defaultImage;
	    mWebView.loadUrl("javascript:setProfile('" + escapeJs(friend.mNickname) + "','" + escapeJs(friend.mTalk)
		    + "','" + escapeJs(friend.mProfileImage) + "')");
	}
    }

    public void updateHideFriendList(String sData) {
	mWebView.loadUrl("javascript:loadFriendHideList(" + jsonArg(sData) + ")");
    }

    public void updateBlockFriendList(String sData) {
	mWebView.loadUrl("javascript:loadFriendBlockList(" + jsonArg(sData) + ")");
    }

    public void loadurl(String sUrl) {
	mPageUrl = sUrl;
	// Picks the title by exact URL match, and an unlisted URL keeps the previous title. The friend
	// profile branch reads the controller's current friend, which must be non-null.
	if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDHIDELIST.url())) { // 감춤 친구
	    mTextView.setText(getString(R.string.str_hide_friend_list));
	} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDBLOCKLIST.url())) { // 차단 친구
	    mTextView.setText(getString(R.string.str_block_friend_list));
	} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIEND.url())) { // 친구 프로필
	    mTextView.setText(mSelterixController.mFriend.mNickname);
	} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT.url())) { // 친구 초대
	    mTextView.setText(getString(R.string.str_invite_friend));
	} else if (mPageUrl.equals(ServerUrl.URL_SIDE_PRIVACY.url())) { // 개인정보 보호정책
	    mTextView.setText(getString(R.string.str_policy));
	} else if (mPageUrl.equals(ServerUrl.URL_SIDE_SERVICE.url())) { // 이용 약관
	    mTextView.setText(getString(R.string.str_terms));
	} else if (mPageUrl.equals(ServerUrl.URL_SIDE_MYPROFILE.url())) { // 프로필 수정
	    mTextView.setText(getString(R.string.str_edit_profile));
	} else if (mPageUrl.equals(ServerUrl.URL_MEMBER_CERTIFY.url())) { // 사용자 인증
	    mTextView.setText(getString(R.string.str_auth_user));
	} else if (mPageUrl.equals(ServerUrl.URL_MAIN_NEWS_LIST.url())) { // 소식
	    mTextView.setText("Selterix News");
	} else if (mPageUrl.equals(ServerUrl.URL_MAIN_SERVICE_CENTER.url())) { // 고객센터
	    mTextView.setText(getString(R.string.str_customer_support));
	} else if (mPageUrl.equals(ServerUrl.URL_MAIN_MANTOMAN.url())) { // 1:1문의하기
	    mTextView.setText(getString(R.string.str_mentomen_support));
	} else if (mPageUrl.equals(ServerUrl.URL_MESSAGE_CHATTINGVIEW.url())) { // 메시지 보기
	    mTextView.setText(getString(R.string.str_message_content));
	} else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url())) { // 친구찾기결과
	    mTextView.setText(getString(R.string.str_find_result));
	} else if (mPageUrl.equals(ServerUrl.URL_REDEEM.url())) { // REDEEM
	    mTextView.setText(getString(R.string.str_redeem));
	}
	// Loads after the title is set; when this load completes, the onFinish dispatch above runs.
	mWebView.loadUrl(mPageUrl);
    }

    public void show(String sUrl) {
	getFragmentManager().beginTransaction().show(this).commit();
	// Blanks the previous page so it is not shown while the new URL loads.
	mWebView.clearView();
	loadurl(sUrl);
    }

    public void hide() {
	getFragmentManager().beginTransaction().hide(this).commit();
    }

    @JavascriptInterface
    public void authClose() {
	hide();
    }

    @JavascriptInterface
    public void ClosePopup() {
	hide();
    }

    @JavascriptInterface
    public void RedeemCoupon(String sCode) {
	DebugM.i("Redeem Code : " + sCode);
	mSelterixController.redeemCoupon(sCode);
    }

    /**
     * Passes the numeric result of a redemption started by RedeemCoupon to the page's setText.
     */
    public void setRedeemResult(int nResultCode) {
	mWebView.loadUrl("javascript:setText(" + nResultCode + ")");
    }

    @JavascriptInterface
    public void RemoveFriendHide(String sMuid) {
	// Moves the friend from hidden to normal, then refreshes the hide list so the page redraws
	// without them.
	mSelterixController.setFriendState(sMuid, FriendState.H, FriendState.N);
	mSelterixController.updateHideFriendList();
    }

    @JavascriptInterface
    public void SetFriendBlock(String sMuid) { // 차단 친구로 변환
	// Moves the friend from hidden to blocked; only the hide list is refreshed, since the friend
	// leaves it.
	mSelterixController.setFriendState(sMuid, FriendState.H, FriendState.B);
	mSelterixController.updateHideFriendList();
    }

    @JavascriptInterface
    public void RemoveFriendBlock(String sMuid) {
	// Moves the friend from blocked to normal and refreshes the block list.
	mSelterixController.setFriendState(sMuid, FriendState.B, FriendState.N);
	mSelterixController.updateBlockFriendList();
    }

    @JavascriptInterface
    public void snsLogin(String target) {
	// Sets the state to SELTERIX_NOTAUTH before the controller starts the login for the mode named
	// by target.
	AppConfig.setAppState(AppState.SELTERIX_NOTAUTH);
	UserAuthMode authMode = UserAuthMode.getMode(target);
	mSelterixController.loginSNS(authMode);
    }

    @JavascriptInterface
    public void EditProfileImage() {
	// Prepares picture selection before asking. Item 0 (gallery) opens the album, and item 1
	// (camera) takes a photo.
	mSelterixController.initPictureSelect(getActivity());
	new AlertDialog.Builder(getActivity())
		.setItems(new String[] { getString(R.string.str_gallery), getString(R.string.str_camera) },
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				    mSelterixController.takeAlbum();
				    break;
				case 1:
				    mSelterixController.takePhoto();
				    break;
				case 2:
				    break;
				}
			    }
			}).show();
    }

    @JavascriptInterface
    public void updateMyProfile(String nick, String talk) {
	// Changes only one field per call: a non-empty nick updates the nickname and ignores talk,
	// while an empty nick updates talk. nick must not be null. Both the side page and this page
	// are refreshed afterwards.
	if (!nick.equals("")) {
	    mSelterixController.updateNickName(nick);
	} else {
	    mSelterixController.updateTalk(talk);
	}
	mSelterixController.updateSidePageProfile();
	mSelterixController.updateSubPageProfile();
    }

    @JavascriptInterface
    public void startChatting() {
    }

    @JavascriptInterface
    public void EmailAuthCheck(String sEmail) {
	mSelterixController.getUserAuthOtp(UserAuthMode.email, sEmail);
    }

    @JavascriptInterface
    public void PhoneAuthCheck(String sCountry, String sNumber) {
	// Drops the first character of the country code and joins it to the number with a dash, e.g.
	// "+82" and "1012345678" give "82-1012345678". An empty country code throws.
	mPhone = sCountry.substring(1) + "-" + sNumber;
	mSelterixController.getUserAuthOtp(UserAuthMode.phone, mPhone);
    }

    @JavascriptInterface
    public void AuthCheckNum(String sCode, String sPwd) {
	mSelterixController.chkUserAuthOtp(sCode, sPwd);
    }

    @JavascriptInterface
    public void AddUserFriend(String addMuid) {
	mAddMuid = addMuid;
	new AlertDialog.Builder(getActivity()).setTitle("Selterix").setMessage(getString(R.string.str_add_friend_ask))
		.setPositiveButton(getString(R.string.str_positive_button), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// Adds the friend, then requests the last search again and resets the stored result
			// list, in that order.
			mSelterixController.addFriend(mAddMuid);
			mSelterixController.getFindFriendList(mSelterixController.mFindString);
			mSelterixController.resetFindFriendList();
		    }
		}).setNegativeButton(getString(R.string.str_negaitive_button), null).show();
    }

    @JavascriptInterface
    public void InviteFriend(String sId) {
	mSelterixController.showInviteDialog(sId);
    }

    @JavascriptInterface
    public void hideFriend() {
	hide();
	// This two-argument form names no muid, so the controller picks the friend. The fragment hides
	// first, then the friend moves from normal to hidden and the main list is refreshed.
	mSelterixController.setFriendState(FriendState.N, FriendState.H);
	mSelterixController.updateFriendList();
    }

    @JavascriptInterface
    public void blockFriend() {
	hide();
	mSelterixController.setFriendState(FriendState.N, FriendState.B);
	mSelterixController.updateFriendList();
    }
}
