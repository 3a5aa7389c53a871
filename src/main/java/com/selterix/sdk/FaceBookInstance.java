/*
 * Wraps one SimpleFacebook client for the SDK's Facebook sign-in, profile, friend and invite
 * calls. The single instance takes AppConfig.MainActivity when it is first created, so that
 * activity must be set before getInstance is called. Login saves the caller's profile listener and
 * starts a login. On success the login listener fetches the profile for that listener, and on
 * failure it forwards the error to it. LoginTemp marks a temporary login, which lets
 * setActivityResult pass one non-OK activity result to the client instead of logging out.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;

class FaceBookInstance {

	private static FaceBookInstance mFaceBook;

	private SimpleFacebook mSimpleFacebook = null;
	private Activity mActivity = null;
	private boolean isTempLogin = false;

	public static FaceBookInstance getInstance(){

		if( mFaceBook == null ){
			mFaceBook = new FaceBookInstance();
		}

		return mFaceBook;
	}

	private FaceBookInstance() {
		mActivity = AppConfig.MainActivity;
		mSimpleFacebook = SimpleFacebook.getInstance(mActivity);
	}
	/**
	 * Set by Login before the login starts; each onLogin callback that reports an outcome forwards
	 * it here.
	 */
	private OnProfileListener onProfile = null;
	
	// Login
	private OnLoginListener onLogin = new OnLoginListener() {

		// After a successful login, requests the ID, email, name and picture fields and sends the
		// result to onProfile.
		@Override
		public void onLogin() {
			// fetch the profile of the logged in user
			DebugM.w("in Facebook onLogin");
			Profile.Properties properties = new Profile.Properties.Builder()
					.add(Profile.Properties.ID).add(Profile.Properties.EMAIL)
					.add(Profile.Properties.NAME).add(Profile.Properties.PICTURE).build();

			mSimpleFacebook.getProfile(properties, onProfile);
		}

		@Override
		public void onFail(String reason) {
			DebugM.e("Fail:" + reason);
			onProfile.onFail(reason);
		}

		@Override
		public void onException(Throwable throwable) {
			DebugM.e("onException:" + throwable.getMessage());
			onProfile.onException(throwable);
		}

		@Override
		public void onThinking() {
			DebugM.e("onThinking");
		}

		// A refused permission reaches onProfile as a failure that names the permission type.
		@Override
		public void onNotAcceptingPermissions(Permission.Type type) {
			DebugM.e("onNotAcceptingPermissions");
			onProfile.onFail("Not accepting permissions: " + type);
		}
	};

	// Logout
	private OnLogoutListener onLogout = new OnLogoutListener() {

		// The default logout listener only logs completion and ignores failures.
		@Override
		public void onLogout() {
			DebugM.w("Logout Complete!!!!!!!!!!!!");
		}

		@Override
		public void onFail(String reason) {
		}

		@Override
		public void onException(Throwable throwable) {
		}

		@Override
		public void onThinking() {
		}
	};

	/**
	 * Logs every outcome of a logout.
	 */
	private OnLogoutListener onLogout2 = new OnLogoutListener() {

		@Override
		public void onLogout() {
			DebugM.w("Logout2 Complete!!!!!!!!!!!!");
		}

		@Override
		public void onFail(String reason) {
			DebugM.w("Logout2 onFail");
		}

		@Override
		public void onException(Throwable throwable) {
			DebugM.w("Logout2 onException");
		}

		@Override
		public void onThinking() {
			DebugM.w("Logout2 onThinking");
		}
	};

	// get Friends
	private OnFriendsListener onFriends = new OnFriendsListener() {

		// Logs only the number of friends received.
		@Override
		public void onComplete(List<Profile> response) {

			DebugM.d("game friend size : " + response.size());
		}
	};

	private OnActionListener<List<Profile>> onInvitableFriends = new OnActionListener<List<Profile>> () {

		@Override
		public void onComplete(List<Profile> response) {
			List<Friend> lFriends = new ArrayList<Friend>();

			for(Profile profile : response) {
				Friend tempFriend = new Friend( profile.getId() );
				tempFriend.mMode = UserAuthMode.facebook;
				tempFriend.mNickname = profile.getName();
				tempFriend.mProfileImage = profile.getPicture();
				tempFriend.mFriendState = FriendState.Invitable;

				lFriends.add(tempFriend);
			}
		}
	};


	//////////////////////////////////////////////////////////////////////

	public void Login( OnProfileListener pf ){
		DebugM.w("in Facebook Login");
		onProfile = pf;
		mSimpleFacebook.login(onLogin);
	}

	/**
	 * Marks the login as temporary before starting it, so the next non-OK result in
	 * setActivityResult is passed on instead of causing a logout. When no one is logged in and an
	 * active Session exists, that session is reopened with the login UI turned off. The login call
	 * follows in every case.
	 */
	public void LoginTemp(OnLoginListener loginTemp){
		DebugM.w("in Facebook LoginTemp" + mSimpleFacebook.isLogin());
		isTempLogin = true;

		if(!mSimpleFacebook.isLogin())
		{
			Session session = Session.getActiveSession();
			if (session == null) {
				DebugM.w("session is null...");
			} else {
				Session.openActiveSession(mActivity, false, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						DebugM.w("session is Active");
					}
				});
			}
		}

		DebugM.w("in Facebook TempLogin");

		mSimpleFacebook.login(loginTemp);
	}

	public void logout(){
		DebugM.w("in logout!?");

		mSimpleFacebook.logout(onLogout);
	}

	public void logout( OnLogoutListener logout ){
		mSimpleFacebook.logout(logout);
	}

	/**
	 * Requests the same four fields as the fetch after login, reporting to the listener the caller
	 * supplies.
	 */
	public void getProfile( OnProfileListener pf ){
		Profile.Properties properties = new Profile.Properties.Builder()
		.add(Profile.Properties.ID)
		.add(Profile.Properties.EMAIL)
		.add(Profile.Properties.NAME)
		.add(Profile.Properties.PICTURE)
		.build();

		mSimpleFacebook.getProfile(properties, pf);
	}

	/**
	 * Asks for up to 5000 invitable friends starting at offset 0 in a single request; the listener
	 * receives the profiles.
	 */
	public void getInvitableFriends( OnActionListener<List<Profile>> of ){
		Bundle params = new Bundle();
		params.putString("limit", "5000");
		params.putString("offset", "0");

		mSimpleFacebook.get("me", "invitable_friends", params, of);
	}

	/**
	 * Runs asynchronously on the current active Session with no parameters, and the callback
	 * receives the response.
	 */
	public void getBusinessIds( Request.Callback callback ){
		Bundle params = new Bundle();
		new Request(
			Session.getActiveSession(),
			"/me/ids_for_business",
			params,
			HttpMethod.GET,
			callback
		).executeAsync();
	}

	public boolean isLogin(){
		return mSimpleFacebook.isLogin();
	}

	/**
	 * Requests friends with only their ID field.
	 */
	public void getGameFriends( OnFriendsListener friendsListener ){
		Profile.Properties properties = new Profile.Properties.Builder()
		.add(Profile.Properties.ID)
		.build();

		mSimpleFacebook.getFriends(properties, friendsListener);
	}

	/**
	 * Sends an invite to send_id with a fixed welcome message, reporting to oninvite.
	 */
	public void sendRequestDialog( Activity activity, String send_id, OnInviteListener oninvite ){

		DebugM.i("sendRequestDialog");

		mSimpleFacebook.invite(send_id, "Welcome to Selterix!", oninvite, "");
	}

	/**
	 * Call from the host activity's onActivityResult. RESULT_OK (-1) is always passed to the
	 * client. A non-OK result is passed on once after LoginTemp, which clears that mark. Any other
	 * non-OK result logs out and returns false.
	 */
	public boolean setActivityResult( Activity activity, int requestCode, int resultCode, Intent data ){
		boolean result = true;

		//resultCode = -1 login complete
		if( resultCode == Activity.RESULT_OK ) {

			mSimpleFacebook.onActivityResult(activity, requestCode, resultCode, data);

		}else if (isTempLogin) {

			isTempLogin = false;
			mSimpleFacebook.onActivityResult(activity, requestCode, resultCode, data);

		}else{

			DebugM.w("in setActivityResult else");
			mSimpleFacebook.logout(onLogout);
			result = false;
		}

		return result;
	}

}
