package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.android.volley.Response.Listener;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Work behind the Selterix screen's pages (FriendsFragment and SubPageFragment) and the SNS login,
 * which the login dialog uses without the screen.
 */
class SelterixController {
	/**
	 * setPictureResult matches these codes, so they must differ from other request codes the
	 * screen's activity uses.
	 */
	private static final int REQUEST_ALBUM = 3001;
	private static final int REQUEST_PHOTO = 3002;

	private static SelterixController mSelterixController = null;

	/**
	 * Null once the screen is destroyed; updateFriendList and updateSidePageProfile need it to be
	 * set.
	 */
	public FriendsFragment mFriendsFragment = null; // set while the screen is open
	public Friend mFriend = null; // the friend whose profile page is shown
	public String mFindFriendList = null; // JSON array of the last search
	public String mFindString = null;

	/**
	 * Set by SubPageFragment; every sub page method here needs it.
	 */
	private SubPageFragment mSubPageFragment = null;
	private Activity mPictureActivity = null;
	private Account mAccount = Account.getInstance();

	public static SelterixController getInstance() {
		if (mSelterixController == null)
			mSelterixController = new SelterixController();
		return mSelterixController;
	}

	private SelterixManager manager() {
		return SelterixManager.getInstance();
	}

	public void setSubPageFragment(SubPageFragment subPageFragment) {
		mSubPageFragment = subPageFragment;
	}

	public void showSubPage(String sUrl) {
		// Throws NullPointerException until setSubPageFragment has run.
		mSubPageFragment.show(sUrl);
	}

	// Friends

	public void updateFriendList() {
		mFriendsFragment.updateFriendList(mAccount.getJSONfromFriends(FriendState.N));
	}

	public void updateHideFriendList() {
		mSubPageFragment.updateHideFriendList(mAccount.getJSONfromFriends(FriendState.H));
	}

	public void updateBlockFriendList() {
		mSubPageFragment.updateBlockFriendList(mAccount.getJSONfromFriends(FriendState.B));
	}

	public void setFriendState(String sMuid, FriendState prevType, FriendState curType) {
		manager().setFriendState(sMuid, prevType, curType);
	}

	// for the friend on the profile page
	public void setFriendState(FriendState prevType, FriendState curType) {
		// Needs mFriend, which is set when a friend's profile page is opened.
		setFriendState(mFriend.mMuid, prevType, curType);
	}

	public void addFriend(String sMuid) {
		manager().addFriend(sMuid);
	}

	/**
	 * Searches the server's users, then shows the search result page with the matches.
	 */
	public void getFindFriendList(String sFind) {
		mFindString = sFind;
		manager().FindSelterixUser(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				List<Map<String, String>> list = JSONHelper.getListFromResponse(response);
				// A failed search still shows the result page, with an empty array.
				mFindFriendList = list == null ? "[]" : new JSONArray(list).toString();
				showSubPage(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url());
			}
		}, sFind);
	}

	public void resetFindFriendList() {
		mFindFriendList = null;
	}

	/**
	 * The invitable Facebook friends less the invited ones, or null while the lists are loaded; the
	 * invite page is shown the list once they are.
	 */
	public String getInviteFriendList() {
		if (mAccount.getInvitableFriendLoaded())
			return mAccount.getJSONfromInvitableFriends();

		manager().getFacebookFriend(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				List<Map<String, String>> list = JSONHelper.getListFromResponse(response);
				if (list != null) {
					// The server's list replaces the local one; a failed reply keeps the old
					// entries.
					mAccount.mInvitedFriendList.clear();
					for (Map<String, String> map : list) {
						mAccount.mInvitedFriendList.add(map.get("invite_id"));
					}
				}
				// The page is told only once getInvitableFriendLoaded holds.
				if (mAccount.getInvitableFriendLoaded())
					mSubPageFragment.showInviteFriendList();
			}
		});
		// Null tells the page that the list will come later through showInviteFriendList.
		return null;
	}

	/**
	 * Facebook invite, then the invite recorded on the server; the invite page's list is shown
	 * again without that friend.
	 */
	public void showInviteDialog(final String sId) {
		manager().showInviteDialog(AppConfig.SelterixActivity, sId, new OnInviteListener() {
			@Override
			public void onComplete(List<String> invitedFriends, String requestId) {
				manager().InviteFriend(new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A failed record leaves the invite page as it is.
						if (JSONHelper.isSuccess(response)) {
							mAccount.mInvitedFriendList.add(mAccount.getFriend(sId).mNickname);
							mSubPageFragment.showInviteFriendList();
						}
					}
				}, sId, UserAuthMode.facebook);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onException(Throwable throwable) {
				DebugM.e("invite : " + throwable.getMessage());
			}

			@Override
			public void onFail(String reason) {
				DebugM.e("invite : " + reason);
			}
		});
	}

	public void redeemCoupon(String sCode) {
		manager().redeemCoupon(sCode);
	}

	public void setRedeemResult(int nResultCode) {
		mSubPageFragment.setRedeemResult(nResultCode);
	}

	// Profile

	public void updateSubPageProfile() {
		mSubPageFragment.updateProfile(mAccount.getUserNick(), mAccount.getUserTalk(), mAccount.getUserImage(),
				mAccount.getUserMucd());
	}

	public void updateSidePageProfile() {
		mFriendsFragment.updateProfile(mAccount.getUserNick(), mAccount.getUserTalk(), mAccount.getUserImage());
	}

	public void updateNickName(String sNick) {
		mAccount.setUserNick(sNick);
		manager().UpdUserNickName(Util.commonListener);
	}

	public void updateTalk(String sTalk) {
		mAccount.setUserTalk(sTalk);
		manager().UpdUserTalk(Util.commonListener);
	}

	public void initPictureSelect(Activity activity) {
		mPictureActivity = activity;
	}

	public void takeAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		mPictureActivity.startActivityForResult(intent, REQUEST_ALBUM);
	}

	public void takePhoto() {
		mPictureActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
	}

	/**
	 * From SelterixActivity: the picked or taken image becomes the profile image on both pages.
	 */
	public void setPictureResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, an unknown request or a result without data changes nothing.
		if ((requestCode == REQUEST_ALBUM || requestCode == REQUEST_PHOTO) && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			// The profile image is stored as the Uri's text.
			mAccount.setUserImage(data.getData().toString());
			updateSidePageProfile();
			updateSubPageProfile();
		}
	}

	// Email or phone auth

	public void getUserAuthOtp(UserAuthMode mode, String sId) {
		manager().GetUserAuthOtp(Util.commonListener, mode, sId);
	}

	/**
	 * A right code makes the account an email or phone account; the page gets the mode and id, or
	 * mode none for a wrong code.
	 */
	public void chkUserAuthOtp(String sCode, String sPwd) {
		manager().chkUserAuthOtp(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// On a wrong code the page gets none and "", and the account stays as it was.
				if (!JSONHelper.isSuccess(response)) {
					mSubPageFragment.updateProfileInfo(UserAuthMode.none, "");
					return;
				}
				// The mode and id come from the temp user held by the account.
				UserAuthMode mode = mAccount.getTempUserMode();
				String sId = mAccount.getTempUserId();
				mAccount.setUserMode(mode);
				// Any mode other than phone is stored as an email.
				if (mode == UserAuthMode.phone)
					mAccount.setUserPhone(sId);
				else
					mAccount.setUserEmail(sId);
				// Saved locally only after the account has changed.
				manager().SaveUserInfoLocal();
				mSubPageFragment.updateProfileInfo(mode, sId);
			}
		}, sCode, sPwd);
	}

	// SNS login

	/**
	 * The SNS profile becomes the temp user; a failed or cancelled SNS login changes nothing.
	 */
	public void loginSNS(UserAuthMode mode) {
		// Only facebook and twitter log in; any other mode does nothing.
		if (mode == UserAuthMode.facebook) {
			manager().LoginFacebook(new OnProfileListener() {
				@Override
				public void onComplete(Profile profile) {
					User user = new User();
					user.mUserMode = UserAuthMode.facebook;
					user.UserId = profile.getId();
					// Without an email, the Facebook id becomes the user value.
					user.UserValue = Util.isNull(profile.getEmail()) ? profile.getId() : profile.getEmail();
					user.UserEmail = profile.getEmail();
					user.UserNickname = profile.getName();
					user.UserProfileImage = profile.getPicture();
					checkSNSUser(user);
				}
			});
		} else if (mode == UserAuthMode.twitter) {
			new TwitterAuthClient().authorize(AppConfig.MainActivity, new Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					User user = new User();
					user.mUserMode = UserAuthMode.twitter;
					// The numeric user id is kept as text.
					user.UserId = String.valueOf(result.data.getUserId());
					user.UserValue = result.data.getUserName();
					user.UserNickname = result.data.getUserName();
					user.UserProfileImage = ""; // Twitter gives no picture; a null param fails the join
					checkSNSUser(user);
				}

				@Override
				public void failure(TwitterException exception) {
					DebugM.e("twitter : " + exception.getMessage());
				}
			});
		}
	}

	/**
	 * After a login's changeUser the account takes the server's user info; an open screen then
	 * shows the new profile on both pages and the new user's friends.
	 */
	public void loadUserInfo() {
		manager().GetUserInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map<String, String> data = JSONHelper.getMapFromResponse(response);
				// Empty data also counts as failure and leaves the account unchanged.
				if (data == null || data.size() == 0) {
					DebugM.e("loadUserInfo : " + response);
					return;
				}
				mAccount.setUserInfo(data);
				// With the screen closed, only the account changes.
				if (mFriendsFragment != null) {
					updateSidePageProfile();
					updateSubPageProfile();
					// The flag is set so that the friends list reply goes to the open page.
					manager().isShowSelterixFriend = true;
					manager().updateFriendList();
				}
			}
		});
	}

	// A known identity logs in, a new one joins; the reply's muid and key become the account's
	private void checkSNSUser(User user) {
		// The check, login and join calls take no user argument, so the temp user is set first.
		mAccount.setTempUserInfo(user);
		final Listener<String> loginListener = new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map<String, String> data = JSONHelper.getMapFromResponse(response);
				if (data == null) {
					DebugM.e("loginSNS : " + response);
					return;
				}
				// The order is muid and key, then changeUser, the user info, Unity, and last the
				// login dialog.
				mAccount.setUserMuid(data.get("muid"));
				mAccount.setUserKey(data.get("key"));
				manager().changeUser();
				loadUserInfo();
				manager().sendMsgMuid();
				UnityController.getInstance().CloseLoginDialog();
			}
		};
		manager().ChkUserAuthTypeInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Success means the identity is known, so it logs in; any other reply, failure
				// included, joins.
				if (JSONHelper.isSuccess(response))
					manager().LoginUser(loginListener);
				else
					manager().fastSNSJoin(loginListener);
			}
		});
	}
}
