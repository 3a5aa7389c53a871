// Stand-in for SimpleFacebook (com.sromku:simple-fb). It does no real Facebook sign-in: it signs in
// one stand-in account set through setStandInAccount and answers from that account's data.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleFacebook {

	private static SimpleFacebook mInstance;
	private static SimpleFacebookConfiguration mConfiguration;
	private static Profile mAccount;
	private static List<Profile> mInvitableFriends = new ArrayList<Profile>();
	private static List<String> mInvited = new ArrayList<String>();

	private Activity mActivity;

	/**
	 * Sets the one account a login signs in (null: no account, every login fails) with the
	 * friends it may invite. Ends any open session and forgets earlier invites.
	 */
	public static void setStandInAccount(Profile me, List<Profile> invitableFriends) {
		mAccount = me;
		mInvitableFriends = new ArrayList<Profile>();
		if (invitableFriends != null) {
			mInvitableFriends.addAll(invitableFriends);
		}
		mInvited.clear();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/** Ids invited through invite, in order. */
	public static List<String> getStandInInvites() {
		return new ArrayList<String>(mInvited);
	}

	public static SimpleFacebook getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new SimpleFacebook();
		}
		mInstance.mActivity = activity;
		return mInstance;
	}

	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		mConfiguration = configuration;
	}

	public void login(OnLoginListener onLoginListener) {
		if (mConfiguration == null || mConfiguration.mAppId == null) {
			onLoginListener.onFail("You must set configuration before login");
		} else if (mAccount == null) {
			onLoginListener.onFail("No stand-in account to sign in");
		} else {
			// Unlike simple-fb, which opens the Facebook sign-in screen and answers later, this
			// stub signs in at once and calls onLogin before returning.
			Session.openActiveSession(mActivity, true, null);
			onLoginListener.onLogin();
		}
	}

	public void logout(OnLogoutListener onLogoutListener) {
		if (!isLogin()) {
			onLogoutListener.onFail("Not logged in");
			return;
		}
		Session.getActiveSession().closeAndClearTokenInformation();
		onLogoutListener.onLogout();
	}

	public boolean isLogin() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void getProfile(Profile.Properties properties, OnProfileListener onProfileListener) {
		if (!isLogin()) {
			onProfileListener.onFail("Not logged in");
			return;
		}
		onProfileListener.onComplete(mAccount);
	}

	/** Serves only the edge the SDK asks for: "invitable_friends" of "me". */
	public void get(String entityId, String edge, Bundle params, OnActionListener<List<Profile>> onActionListener) {
		if (!isLogin()) {
			onActionListener.onFail("Not logged in");
		} else if (("me".equals(entityId) || mAccount.getId().equals(entityId)) && "invitable_friends".equals(edge)) {
			onActionListener.onComplete(new ArrayList<Profile>(mInvitableFriends));
		} else {
			onActionListener.onFail("Unknown edge: " + entityId + "/" + edge);
		}
	}

	/** The stand-in account has no friends who play the game. */
	public void getFriends(Profile.Properties properties, OnFriendsListener onFriendsListener) {
		if (!isLogin()) {
			onFriendsListener.onFail("Not logged in");
			return;
		}
		onFriendsListener.onComplete(new ArrayList<Profile>());
	}

	/** Invites one of the account's invitable friends; the request id counts the invites. */
	public void invite(String to, String message, OnInviteListener onInviteListener, String data) {
		if (!isLogin()) {
			onInviteListener.onFail("Not logged in");
			return;
		}
		// Unlike simple-fb, no request dialog is shown; the listener is answered before returning.
		for (Profile friend : mInvitableFriends) {
			if (friend.getId().equals(to)) {
				mInvited.add(to);
				List<String> invitedFriends = new ArrayList<String>();
				invitedFriends.add(to);
				onInviteListener.onComplete(invitedFriends, String.valueOf(mInvited.size()));
				return;
			}
		}
		onInviteListener.onFail("Not an invitable friend: " + to);
	}

	/** The stand-in opens no Facebook screen, so no result is ever its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
