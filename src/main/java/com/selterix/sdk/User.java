package com.selterix.sdk;

/**
 * One user's sign-in data. A new or cleared user has no mode (-1) and an empty muid and key.
 */
class User {
	public UserAuthMode mUserMode;
	public String UserMuid;
	public String UserMucd;
	public String UserKey;
	public String UserNickname;
	public String UserProfileImage;
	public String UserTalk;
	public String UserPhone;
	public String UserEmail;
	public String UserId;
	public String UserValue;

	public User() {
		clear();
	}

	public void clear() {
		mUserMode = UserAuthMode.none;
		// Only muid and key fall back to "" rather than null; the other fields stay null until
		// set.
		UserMuid = "";
		UserKey = "";
		UserMucd = null;
		UserNickname = null;
		UserProfileImage = null;
		UserTalk = null;
		UserPhone = null;
		UserEmail = null;
		UserId = null;
		UserValue = null;
	}

	// The key is left out so that it never reaches the log.
	@Override
	public String toString() {
		return "mode=" + mUserMode + ", muid=" + UserMuid + ", mucd=" + UserMucd + ", nickname=" + UserNickname
				+ ", id=" + UserId + ", phone=" + UserPhone + ", email=" + UserEmail;
	}
}
