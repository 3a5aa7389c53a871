/*
 * Keeps the signed-in user and that user's friends in one instance shared across the process. The
 * user has two records. A pending one is filled by setTempUserInfo, and CommitUser copies it over
 * the main one and then clears it. setUserInfo instead fills the main record straight from a
 * server key/value map. Friends sit in five maps keyed by muid, one for each FriendState (N, H, B,
 * R, Invitable). Each group has a loaded flag that the add methods set and that ClearUser or
 * clearFriendList reset. Lookups walk the maps in a fixed order, and the JSON methods turn one map
 * into a JSON array string.
 */
package com.selterix.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class Account {

	private static Account mAccount;

	/**
	 * Loaded flags. The friend flag is set by addFriendList even for an empty list. The recommend
	 * flag follows whether the R map holds anything. The invitable flag is set by
	 * addInvitableFriendList.
	 */
	private boolean mFriendLoaded      = false;
	private boolean mRecommendFriendLoaded = false;
	private boolean mInvitableFriendLoaded  = false;

	/**
	 * mUser is the committed account that the getters and setters read and write; mTempUser holds
	 * staged data until CommitUser copies it into mUser.
	 */
	private User mUser = new User();
	private User mTempUser = new User();
	/**
	 * Friend maps by state, all keyed by muid; because addFriend first removes any earlier entry,
	 * a muid is held in at most one of N, H and B.
	 */
	private Map<String, Friend> mFriendListN  = new HashMap<String, Friend>();
	private Map<String, Friend> mFriendListH  = new HashMap<String, Friend>();
	private Map<String, Friend> mFriendListB  = new HashMap<String, Friend>();
	private Map<String, Friend> mFriendListR  = new HashMap<String, Friend>();
	private Map<String, Friend> mFriendListInvitable  = new HashMap<String, Friend>();

	/**
	 * mInvitedFriendList holds nicknames that getJSONfromInvitableFriends leaves out; ClearUser
	 * empties both lists.
	 */
	public List<String> mContactFriendList = new ArrayList<String>(); // contacts
	public List<String> mInvitedFriendList = new ArrayList<String>(); // invited list

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Account getInstance() {
		if( mAccount == null )
			mAccount = new Account();
		return mAccount;
	}

	private Account(){}

	///////////////////////////////
	// accessor

	public int getUserMode(){
		return mUser.mUserMode.getNum();
	}

	/**
	 * Turns a numeric mode into a UserAuthMode through UserAuthMode.getMode, the same mapping
	 * setUserInfo applies to auth_type.
	 */
	public void setUserMode(int nUserMode){
		mUser.mUserMode = UserAuthMode.getMode(nUserMode);
	}

	public void setUserMode(UserAuthMode userMode){
		mUser.mUserMode = userMode;
	}

	public UserAuthMode getUserAuthMode(){
		return mUser.mUserMode;
	}

	public String getUserMuid() {
		return mUser.UserMuid;
	}

	public void setUserMuid(String sUserMuid) {
		mUser.UserMuid = sUserMuid;
	}

	public String getUserMucd() {
		return mUser.UserMucd;
	}

	public void setUserMucd(String sUserMucd) {
		mUser.UserMucd = sUserMucd;
	}

	public String getUserKey() {
		return mUser.UserKey;
	}

	public void setUserKey(String sUserKey) {
		mUser.UserKey = sUserKey;
	}

	public String getUserNick() {
		return mUser.UserNickname;
	}

	public void setUserNick(String sUserNick) {
		mUser.UserNickname = sUserNick;
	}

	public String getUserImage() {
		return mUser.UserProfileImage;
	}

	public void setUserImage(String sUserImg) {
		mUser.UserProfileImage = sUserImg;
	}

	public String getUserTalk() {
		return mUser.UserTalk;
	}

	public void setUserTalk(String sUserTalk) {
		mUser.UserTalk = sUserTalk;
	}

	public String getUserPhone() {
		return mUser.UserPhone;
	}

	public void setUserPhone(String sUserPhone) {
		mUser.UserPhone = sUserPhone;
	}

	public String getUserEmail() {
		return mUser.UserEmail;
	}

	public void setUserEmail(String sUserEmail) {
		mUser.UserEmail = sUserEmail;
	}

	public boolean isAuthUser() {
		return mUser.mUserMode == UserAuthMode.facebook;
	}

	public boolean isFastUser() {
		return mUser.mUserMode == UserAuthMode.fast;
	}

	public boolean isFacebookUser() {
		return mUser.mUserMode == UserAuthMode.facebook;
	}

	// user info from a key/value map

	public void setUserInfo(Map<String, String> mData) {
		setUserInfo(mUser, mData);
	}

	public static void setUserInfo(User target, Map<String, String> mData) {
		int nAuthMode = Integer.parseInt(mData.get("auth_type"));

		switch(nAuthMode) {
		case 1:
			target.UserPhone = mData.get("id");
			break;
		case 2:
			target.UserEmail = mData.get("id");
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			target.UserEmail = mData.get("pass");
			break;
		}

		target.mUserMode = UserAuthMode.getMode(nAuthMode);
		target.UserNickname = mData.get("nickname");
		target.UserProfileImage = mData.get("profile_image");
		target.UserTalk = mData.get("talk");
		target.UserMucd = mData.get("mucd");
	}

	/**
	 * Resets to a signed-out state: both user records, all five friend maps, both string lists and
	 * all three loaded flags.
	 */
	public void ClearUser() {

		mUser.clear();
		mTempUser.clear();

		mFriendListN.clear();
		mFriendListH.clear();
		mFriendListB.clear();
		mFriendListR.clear();
		mFriendListInvitable.clear();
		mInvitedFriendList.clear();
		mContactFriendList.clear();

		mFriendLoaded = false;
		mRecommendFriendLoaded = false;
		mInvitableFriendLoaded = false;
	}

	public String getUserInfoString() {
		return mUser.toString();
	}

	public User getTempUser() {
		return mTempUser;
	}

	/**
	 * Copies email, id, mode, value, nickname, image and mucd one field at a time into the kept
	 * pending record, so reassigning tempUser's fields later does not reach it; phone and talk are
	 * not copied.
	 */
	public void setTempUserInfo(User tempUser) {
		mTempUser.UserEmail = tempUser.UserEmail;
		mTempUser.UserId = tempUser.UserId;
		mTempUser.mUserMode = tempUser.mUserMode;
		mTempUser.UserValue = tempUser.UserValue;
		mTempUser.UserNickname = tempUser.UserNickname;
		mTempUser.UserProfileImage = tempUser.UserProfileImage;
		mTempUser.UserMucd = tempUser.UserMucd;
	}

	public UserAuthMode getTempUserMode(){
		return mTempUser.mUserMode;
	}

	public String getTempUserId(){
		return mTempUser.UserId;
	}

	public String getTempUserValue(){
		return mTempUser.UserValue;
	}

	public String getTempUserNick(){
		return mTempUser.UserNickname;
	}

	public String getTempUserImage(){
		return mTempUser.UserProfileImage;
	}

	public String getTempUserString(){
		return mTempUser.toString();
	}

	/**
	 * Copies every pending field over the main record, phone and talk included, and then clears
	 * the pending record. The clear must come after the copies, or they would read cleared values.
	 * Call it after setTempUserInfo has staged the data.
	 */
	public void CommitUser(){
		mUser.UserEmail    = mTempUser.UserEmail;
		mUser.UserId       = mTempUser.UserId;
		mUser.mUserMode    = mTempUser.mUserMode;
		mUser.UserNickname = mTempUser.UserNickname;
		mUser.UserPhone    = mTempUser.UserPhone;
		mUser.UserProfileImage = mTempUser.UserProfileImage;
		mUser.UserTalk     = mTempUser.UserTalk;
		mUser.UserValue    = mTempUser.UserValue;
		mUser.UserMucd     = mTempUser.UserMucd;

		mTempUser.clear();
	}


	// Friend List

	public boolean isFriendLoaded() {
		return mFriendLoaded;
	}

	public boolean isRecommendFriendLoaded() {
		return mRecommendFriendLoaded;
	}

	public boolean getInvitableFriendLoaded() {
		return mInvitableFriendLoaded;
	}


	/**
	 * Builds a Friend from each server row, all with state fs, and passes each through addFriend,
	 * so an earlier entry with the same muid is replaced.
	 */
	public void addFriendList(List<Map<String, String>> resultFriendList, FriendState fs) {

		Friend tempFriend = null;
		for(Map<String, String>mData : resultFriendList) {

			tempFriend = new Friend( mData.get("muid") );
			tempFriend.mNickname = mData.get("nickname");
			tempFriend.mTalk = mData.get("talk");
			tempFriend.mProfileImage = mData.get("profile_image");
			tempFriend.mRegDt = mData.get("reg_dt");
			tempFriend.mFriendState = fs;

			addFriend(tempFriend);
		}

		mFriendLoaded = true;
	}

	/**
	 * Rows go straight into the R map without addFriend, so a muid already in N, H or B stays
	 * there. New rows merge with existing entries, and a repeated muid replaces the older one. The
	 * flag ends true only if the map is non-empty, e.g. an empty result on an empty map leaves it
	 * false.
	 */
	public void addRecommendFriendList(List<Map<String, String>> resultFriendList) {
		Friend tempFriend = null;
		for(Map<String, String>mData : resultFriendList) {

			tempFriend = new Friend( mData.get("muid") );
			tempFriend.mNickname = mData.get("nickname");
			tempFriend.mTalk = mData.get("talk");
			tempFriend.mProfileImage = mData.get("profile_image");
			tempFriend.mFriendState = FriendState.R;

			mFriendListR.put(tempFriend.mMuid, tempFriend);
		}

		if( mFriendListR.size() == 0 )
			mRecommendFriendLoaded = false;
		else
			mRecommendFriendLoaded = true;
	}

	/**
	 * Stores the given Friend objects keyed by muid; a repeated muid replaces the earlier one.
	 */
	public void addInvitableFriendList(List<Friend> resultFriendList) {
		for(Friend friend : resultFriendList) {
			mFriendListInvitable.put( friend.mMuid, friend );
		}

		mInvitableFriendLoaded = true;
	}

	/**
	 * Drops any earlier entry for this muid from N, H, B or R, then stores the friend in the map
	 * for its state. Only states N, H and B are placed in a map here.
	 */
	public void addFriend(Friend friend) {
		if( friend.mFriendState == FriendState.R )
			mRecommendFriendLoaded = true;

		// getFriend also searches the invitable map, but removeFriend never touches it, so an
		// invitable entry is left in place.
		Friend remainFriend = getFriend( friend.mMuid );
		if( remainFriend != null ){
			removeFriend( friend.mMuid );
		}

		// friend add
		if( friend.mFriendState == FriendState.N )
			mFriendListN.put( friend.mMuid, friend );
		else if( friend.mFriendState == FriendState.H )
			mFriendListH.put( friend.mMuid, friend );
		else if( friend.mFriendState == FriendState.B )
			mFriendListB.put( friend.mMuid, friend );
	}

	/**
	 * Leaves the invitable map, its flag and both string lists unchanged.
	 */
	public void clearFriendList() {
		mFriendListN.clear();
		mFriendListB.clear();
		mFriendListH.clear();
		mFriendListR.clear();

		mFriendLoaded = false;
		mRecommendFriendLoaded = false;
	}

	/**
	 * Removes the key from the first of N, H, B and R that holds it and returns true, or returns
	 * false if none holds it. Emptying R this way clears the recommend flag.
	 */
	public boolean removeFriend(String sMuid) {
		Friend removedFriend = null;

		if( mFriendListN.containsKey( sMuid ) ) {
			removedFriend = mFriendListN.remove( sMuid );
		}else if( mFriendListH.containsKey( sMuid ) ) {
			removedFriend = mFriendListH.remove( sMuid );
		}else if( mFriendListB.containsKey( sMuid ) ) {
			removedFriend = mFriendListB.remove( sMuid );
		}else if( mFriendListR.containsKey( sMuid ) ) {
			removedFriend = mFriendListR.remove( sMuid );

			if( mFriendListR.size() == 0)
				mRecommendFriendLoaded = false;
		}

		return removedFriend != null;
	}

    /**
     * Searches N, H, B, R and then the invitable map, and returns the first match or null; earlier
     * maps win.
     */
    public Friend getFriend(String sMuid) {
        Friend findFriend = mFriendListN.get( sMuid );

        if( findFriend == null ) {
            findFriend = mFriendListH.get( sMuid );

            if( findFriend == null ) {
                findFriend = mFriendListB.get( sMuid );

                if( findFriend == null ) {
                    findFriend = mFriendListR.get( sMuid );

                    if( findFriend == null ) {
                        findFriend = mFriendListInvitable.get( sMuid );
                    }
                }
            }
        }

        return findFriend;
    }

    // JSON

	public String getJSONfromInvitableFriends(){
		StringBuilder sb = new StringBuilder();
		int nIdx=0;
		boolean isInvited = false;
		List<String> shuffleKeys = new ArrayList<String>();
		int nMaxCount=24;

		for( String sFriend : mFriendListInvitable.keySet() ) {
			shuffleKeys.add( sFriend );
		}

		// The shuffle gives a new order on each call, so with more than 25 candidates the chosen
		// set varies.
		Collections.shuffle( shuffleKeys );

		sb.append("[");

		Friend friend;
		for( String sFriend : shuffleKeys ) {
			DebugM.i("Friend Key : " + sFriend);

			friend = mFriendListInvitable.get( sFriend );

			for( String sInvited : mInvitedFriendList ) {
				if( friend.mNickname.equals( sInvited ) ) {
					isInvited = true;
					break;
				}
			}

			// Reset before skipping so the next friend starts unmarked.
			if( isInvited ) {
				isInvited = false;
				continue;
			}

			// The friend's own values are quoted, so a quote or backslash in a name stays text.
			sb.append("{\"muid\":").append(JSONObject.quote(friend.mMuid));
			sb.append(",\"nickname\":").append(JSONObject.quote(friend.mNickname));
			sb.append(",\"profile_image\":").append(JSONObject.quote(friend.mProfileImage));
			// talk, receive_message, play_yn, send_time and req_time are fixed literal values, not
			// taken from the friend.
			sb.append(",\"talk\":\"").append("facebook friend");
			sb.append("\",\"receive_message\":\"").append("");
			sb.append("\",\"play_yn\":\"").append("N");
			sb.append("\",\"send_time\":\"").append("0");
			sb.append("\",\"req_time\":\"").append("0");
			sb.append("\"},");

			nIdx++;
			if( nIdx > nMaxCount )
				break;
		}

		// remove last ","
		String json = "";
		// A length of 1 means only "[" was written and no friend was emitted; otherwise the
		// trailing comma is replaced by "]".
		if (sb.length() == 1) {
            json = "[]";
		} else {
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
			json = sb.toString();
		}

		return json;
	}

	/**
	 * Serializes every friend in one state's map, in the map's iteration order, with all five
	 * string fields quoted; unlike the invitable version it applies no limit or filter.
	 */
	public String getJSONfromFriends( FriendState fs ) {
		StringBuilder sb = new StringBuilder();

		sb.append("[");

		Map<String, Friend> mData = getFriendList( fs );

		Friend iFriend;
		for( String sFriend : mData.keySet() ) {
			iFriend = mData.get(sFriend);

			sb.append("{\"muid\":").append(JSONObject.quote(iFriend.mMuid));
			sb.append(",\"nickname\":").append(JSONObject.quote(iFriend.mNickname));
			sb.append(",\"profile_image\":").append(JSONObject.quote(iFriend.mProfileImage));
			sb.append(",\"talk\":").append(JSONObject.quote(iFriend.mTalk));
			sb.append(",\"reg_dt\":").append(JSONObject.quote(iFriend.mRegDt));
			sb.append("},");
		}

		// remove last ","
		String json = "";
		if (sb.length() == 1) {
            json = "[]";
		} else {
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
			json = sb.toString();
		}

		return json;
	}

	private Map<String, Friend> getFriendList( FriendState fs ) {
		Map<String, Friend> friendList = null;

		switch( fs ) {

    		case N :
    			friendList = mFriendListN;
    			break;

    		case H :
    			friendList = mFriendListH;
    			break;

    		case B :
    			friendList = mFriendListB;
    			break;

    		case R :
    			friendList = mFriendListR;
    			break;

            case Invitable :
                friendList = mFriendListInvitable;
                break;
		}

		return friendList;
	}

	/**
	 * Moves a known friend to curType by removing it and re-adding it through addFriend, so it
	 * ends up in the map for the new state; an unknown muid changes nothing.
	 */
	public void setFriendState( String sMuid, FriendState prevType, FriendState curType ) {

		Friend target = getFriend( sMuid );
		if( target != null ) {

			removeFriend( sMuid );
			target.mFriendState = curType;
			addFriend( target );
		}
	}



}
