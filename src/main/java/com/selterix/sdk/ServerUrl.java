package com.selterix.sdk;

/**
 * Addresses on the Selterix server: the API entries and the pages the SDK's web views show.
 */
enum ServerUrl {
	/**
	 * Every path starts with "/" because url() appends it straight to the address.
	 */
	URL_SDK("/sdk"),
	URL_GDK("/gdk"),
	URL_LIVE_GDK("/gdk/live"),
	URL_LOG("/log"),

	URL_LOGIN_LOGIN("/page/login/login.html"),
	URL_MAIN_GAME_TERMS("/page/main/game_terms.html"),
	URL_MAIN_MANTOMAN("/page/main/mantoman.html"),
	URL_MAIN_NEWS_LIST("/page/main/news_list.html"),
	URL_MAIN_SERVICE_CENTER("/page/main/service_center.html"),
	URL_FRIEND_FRIENDS("/page/friend/friends.html"),
	URL_FRIEND_FRIEND("/page/friend/friend.html"),
	URL_FRIEND_FRIENDHIDELIST("/page/friend/friend_hide_list.html"),
	URL_FRIEND_FRIENDBLOCKLIST("/page/friend/friend_block_list.html"),
	URL_FRIEND_FRIENDSEARCHRESULT("/page/friend/friend_search_result.html"),
	URL_FRIEND_FRIENDSEARCHRESULT2("/page/friend/friend_search_result2.html"),
	URL_SIDE_MYPROFILE("/page/side/my_profile.html"),
	URL_SIDE_PRIVACY("/page/side/privacy.html"),
	URL_SIDE_SERVICE("/page/side/service.html"),
	URL_MEMBER_CERTIFY("/page/member/certify.html"),
	URL_MESSAGE_CHATTINGVIEW("/page/message/chatting_view.html"),
	URL_REDEEM("/page/main/redeem.html");

	private final String mPath;

	ServerUrl(String sPath) {
		mPath = sPath;
	}

	/**
	 * The address of the current server mode (live when none is set) and this entry's path.
	 */
	public String url() {
		// The mode is read on every call, so after a SetGameEnvironment every later url uses the
		// new server; for example, dev with URL_SIDE_PRIVACY gives the dev address followed by
		// /page/side/privacy.html.
		SelterixServerType type = AppConfig.SERVER_MODE == null ? SelterixServerType.live : AppConfig.SERVER_MODE;
		return type.getAddress() + mPath;
	}
}
