/*
 * One friend's record in public fields; the constructor sets only the muid, and every other field
 * starts null.
 */
package com.selterix.sdk;

class Friend {
	public String mMuid;
	public UserAuthMode mMode;
	public String mNickname;
	public String mProfileImage;
	public String mTalk;
	public String mRegDt;
	public FriendState mFriendState;

	public Friend(String sMuid) {
		mMuid = sMuid;
	}
}
