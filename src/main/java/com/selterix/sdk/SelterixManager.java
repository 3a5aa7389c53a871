/*
 * Central singleton that runs the SDK startup and account flows for a Unity host and forwards most
 * game, friend, log and coupon requests to NetworkManager. InitializeCheck fetches game info, then
 * checks maintenance and version, and answers Unity with an empty message once both pass.
 * Initialize loads the saved account and shows a terms dialog when terms are not yet agreed. It
 * then either registers a new fast account or verifies the saved one, fetches the profile, and
 * answers Unity with muid and key in InitializeFinal. All replies to Unity use mMsgData, so
 * setMsgData must be called before a flow that answers the current request. Account, AppConfig
 * globals and SharedPreferences hold the user state that these flows read and write.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SelterixManager {
	/**
	 * Single process-wide instance, created by the one-argument getInstance.
	 */
	private static SelterixManager mSelterixManager = null;

	/**
	 * Set by callers before a friend reload. The N-state listener in setFriendList resets it to
	 * false and pushes the refreshed list to the friends fragment once.
	 */
	public boolean isShowSelterixFriend = false;

	/**
	 * Taken from AppConfig.MainActivity at construction and used for dialogs, strings, preferences
	 * and restarting.
	 */
	private Activity mActivity = null;
	private UnitySender mUnitySender;
	private NetworkManager mNetworkManager;
	private Account mAccount;
	private FaceBookInstance mFacebook;
	/**
	 * Not set in the constructor. InitializeCheck and Initialize fetch it lazily, so methods that
	 * use it assume one of those ran first.
	 */
	private UnityController mUnityController;

	/**
	 * Holds the current Unity request. sendUnityMsg(String) reads its "obj" and "method" keys to
	 * route the reply, and sendEmptyMsg/sendMuidMsg receive the whole map.
	 */
	private Map<String, String> mMsgData;

	/**
	 * Every collaborator comes from its own singleton, and the Unity listener is passed to
	 * UnitySender here.
	 */
	private SelterixManager(UnityMessageListener unityMsg) {
		mActivity = AppConfig.MainActivity;
		mNetworkManager = NetworkManager.getInstance(mActivity);
		mUnitySender = UnitySender.getInstance(mNetworkManager, unityMsg);
		mAccount = Account.getInstance();
		mFacebook = FaceBookInstance.getInstance();
	}

	/**
	 * Creates the instance on the first call only. Later calls ignore unityMsg and return the
	 * existing instance.
	 */
	public static SelterixManager getInstance(UnityMessageListener unityMsg) {
		if (mSelterixManager == null)
			mSelterixManager = new SelterixManager(unityMsg);

		return mSelterixManager;
	}
	/**
	 * Returns null until the one-argument overload has run.
	 */
	public static SelterixManager getInstance() {
		return mSelterixManager;
	}
	
	/**
	 * Writes the game code and the stored user's muid and key into the caller's map, overwriting
	 * any values already there, then forwards the same map to UnitySender.
	 */
	public void sendGDKMsg(Map<String, String> mData) {
		mData.put("gcd", AppConfig.Gcd);
		mData.put("muid", mAccount.getUserMuid());
		mData.put("key", mAccount.getUserKey());
		mUnitySender.getGDKMsg(mData);
	}
	
	/**
	 * Unlike sendGDKMsg, this keeps a muid the caller already put in the map and only fills in the
	 * fixed muid and key when muid is absent. The gcd value is always overwritten.
	 */
	public void sendGDKMsgWithMuid(Map<String, String> mData) {
		addDummyMuid(mData);
		mData.put("gcd", AppConfig.Gcd);
		mUnitySender.getGDKMsg(mData);
	}
	
	/**
	 * Both muid and key are written only when muid is missing. A map that has muid but no key is
	 * left without a key.
	 */
	private void addDummyMuid(Map<String, String> mData) {
		if (!mData.containsKey("muid")) {
			mData.put("muid", "DUMMYDUMMYDUMMYDUMMYDUMMYDUMMYDU");
			mData.put("key", "DUMMYKEY");
		}
	}
	
	public void setMsgData(Map<String, String> mData) {
		mMsgData = mData;
	}
	
	/**
	 * Same stamping as sendGDKMsg, but the map goes to UnitySender's log path instead.
	 */
	public void sendLogMsg(Map<String, String> mData) {
		mData.put("gcd", AppConfig.Gcd);
		mData.put("muid", mAccount.getUserMuid());
		mData.put("key", mAccount.getUserKey());
		mUnitySender.getLogMsg(mData);
	}
	
	/**
	 * First step of the pre-login chain. With no network it shows the connect dialog and stops;
	 * otherwise checkGameInfo continues the chain asynchronously.
	 */
	public void InitializeCheck() {
		if (mUnityController == null)
			mUnityController = UnityController.getInstance();
						
		if (!Util.isNetworkAvailable(mActivity)) {
			mUnityController.ShowConnectDialog();
		}
		else {
			checkGameInfo();
		}
	}
	
	private void checkGameInfo() {
		// getDefaultMap seeds the map with the command name. muid and gcd are added before
		// addGDKParams, so that call receives the complete map.
		Map<String, String> mData = mNetworkManager.getDefaultMap(SelterixServerCommand.GetGameInfo.name());

		addDummyMuid(mData);
		mData.put("gcd", AppConfig.Gcd);
		mNetworkManager.addGDKParams(mData);
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A null map, from a failed or unparseable reply, sends the user back to the
				// connect dialog.
				Map<String, String> mapData = JSONHelper.getMapFromResponse(response);
				if (mapData == null) {
					DebugM.e(response);
					mUnityController.ShowConnectDialog();
				}
				else {
					// Server values are copied into global AppConfig fields that the following
					// checks and later dialogs read.
					AppConfig.Maintenance = mapData.get("maintenance");  
					AppConfig.ServerVersion = mapData.get("version");
					AppConfig.NoticeMessage = mapData.get("notice");
					AppConfig.DetailLink = mapData.get("link");
					DebugM.Log("(CheckGameInfo - request update url : " + mapData.get("update_url"));
					// An empty update_url keeps the existing defaultUpdateUrl, which the review
					// prompt in getGameReview later opens.
					if(!mapData.get("update_url").equals("")){
						DebugM.Log("update url refresh!");
						AppConfig.defaultUpdateUrl = mapData.get("update_url");
					}
					// A blank notice falls back to the localized examine message.
					if(Util.isNull(AppConfig.NoticeMessage)){
						AppConfig.NoticeMessage = mActivity.getString(R.string.str_examine_message);
					}
					
					// Without a maintenance flag the reply is treated like a connection failure.
					// This return must come before checkExamine, which calls equals on this value.
					if (AppConfig.Maintenance == null) {
						mUnityController.ShowConnectDialog();
						return;
					}

					// The checks run in order and stop at the first one that shows a dialog:
					// maintenance, then version, then the empty reply to Unity.
					if (checkExamine()) {
						if (checkUpdate()) {
							checkWifi();
						}
					}
				}
			}

		}, Util.commonErrorListener);
	}

	/**
	 * Blocks only when IGNORE_MAINTENANCE is off and Maintenance is exactly "Y". Any other value,
	 * such as "N", passes.
	 */
	private boolean checkExamine() {
		boolean retVar = true;
		if (!AppConfig.IGNORE_MAINTENANCE && AppConfig.Maintenance.equals("Y")) {
			mUnityController.ShowExamineDialog();
			retVar = false;
		}
		return retVar;
	}

	/**
	 * A negative CompareAppVersion result shows the update dialog and blocks. Zero or positive
	 * passes, and IGNORE_UPDATE skips the comparison entirely.
	 */
	private boolean checkUpdate() {
		boolean retVar = true;
		if (!AppConfig.IGNORE_UPDATE) {
			if (AppConfig.CompareAppVersion() < 0) {
				mUnityController.ShowUpdateDialog();
				retVar = false;
			}
		}
		return retVar;
	}
	
	/**
	 * Last step of the pre-login chain. It answers the Unity request with an empty message.
	 */
	private void checkWifi() {
		mUnitySender.sendEmptyMsg(mMsgData);
	}
	
	/**
	 * Login flow. Saved account data is loaded first, so CheckLocalLoginInfo sees the stored mode,
	 * and IsTerms decides whether the terms dialog must come first.
	 */
	public void Initialize() {
		if (mUnityController == null)
			mUnityController = UnityController.getInstance();

		GetUserInfoLocal();
		// IsTerms was just loaded from preferences with a default of "N", so a fresh install
		// always sees the terms dialog.
		if (AppConfig.IsTerms.equals("N")) {
			TermsDialog.AgreeListener agreeListener = new TermsDialog.AgreeListener() {
				
				@Override
				public void OnAgree(TermsDialog dialog) {
					// Agreement is saved before the login check continues, so the dialog is
					// skipped on later launches.
					AppConfig.IsTerms = "Y";
					Util.setAppPreferences(mActivity, "Terms", AppConfig.IsTerms);
					CheckLocalLoginInfo();
				}
			};
			TermsDialog termsDialog = new TermsDialog();
			termsDialog.setAgreeListener(agreeListener);
			termsDialog.show();
			termsDialog.reLoadPage();
			
		} else {
			CheckLocalLoginInfo();
		}
	}
	
	public void showNotiList() {
		DebugM.i("showNotiList");
	}

	/**
	 * A mode of -1, the GetUserInfoLocal default, means no saved account, so a new fast account is
	 * registered. Any other mode verifies the saved account with the server.
	 */
	private void CheckLocalLoginInfo() {
		if (mAccount.getUserMode() == -1) {
			DebugM.i("로컬에 사용자정보 없음");
			Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String sResponse) {
					OnAddUserInfo_Response(sResponse);
				}
			};
			ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					OnAddUserInfo_ErrorResponse(error);
				}
			};
			mNetworkManager.AddUserInfo(listener, errorListener);
		} else {
			DebugM.i("로컬에 사용자정보 있음.");
			CheckUserInfo();
		}
	}

	@SuppressWarnings("unused")
	private void OnAddUserInfo_Response(String sResponse) {
		DebugM.i("OnAddUserInfo_Response : " + sResponse);
		// On success the account becomes a fast-mode user with the server-issued muid and key.
		// These are saved to preferences before the profile fetch, so the next launch takes the
		// CheckUserInfo path.
		Map<String, String> data = JSONHelper.getMapFromResponse(sResponse);

		if (data == null) {
			// An unparseable reply still answers Unity, with an empty message, so the caller gets
			// a response.
			sendUnityMsg("");
		} else {
			mAccount.setUserMode(UserAuthMode.fast.getNum());
			mAccount.setUserMuid(data.get("muid"));
			mAccount.setUserKey(data.get("key"));
			SaveUserInfoLocal();
			getUserInfo();
		}
	}

	@SuppressWarnings("unused")
	private void OnAddUserInfo_ErrorResponse(VolleyError error) {
		DebugM.i("OnAddUserInfo_ErrorResponse : " + error.getMessage());
		sendUnityMsg("");
		
	}

	/**
	 * Shows a non-cancelable prompt whose OK button restarts the local login check from the
	 * beginning.
	 */
	private void RetryGetUserInfoTry() {
		new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString(R.string.str_selterix))
				.setMessage(mActivity.getString(R.string.str_retry))
				.setPositiveButton(mActivity.getString(R.string.str_button_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								CheckLocalLoginInfo();
							}
						}).setCancelable(false).show();
	}

	private void CheckUserInfo() {
		DebugM.i("CheckUserInfo is called.");

		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.d(response);
				// Result codes: -3 marks a blocked user, 1 continues to the profile fetch, and any
				// other value answers Unity with an empty message.
				int nRet = JSONHelper.getIntFromJSONString(response, "result");
				switch(nRet) {
				case -3:
					// The dialog is not cancelable. Its only button opens the support page and
					// then answers Unity with an empty message.
					new AlertDialog.Builder(mActivity)
						.setTitle("Selterix")
						.setMessage(mActivity.getString(R.string.str_user_block))
						.setPositiveButton(mActivity.getString(R.string.str_user_block_support), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(ServerUrl.URL_MAIN_MANTOMAN.url());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mActivity.startActivity( intent );
								mUnitySender.sendEmptyMsg(mMsgData);
							}
						})
						.setCancelable(false).show();
					break;
				case 1:
					getUserInfo();
					break;
				default:
					// UserInfo가 없을 수도 있음.
					mUnitySender.sendEmptyMsg(mMsgData);
					break;
				}
				
			}
		};
		ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport failures also answer Unity with an empty message.
				mUnitySender.sendEmptyMsg(mMsgData);
			}
		};
		mNetworkManager.CheckUserInfo(listener, errorListener);
	}

	private void getUserInfo() {
		DebugM.i("getUserInfo is called.");

		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.d(response);
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);

				// An empty or unparseable profile answers Unity with an empty message. Only a
				// non-empty map is stored before initialization finishes.
				if (mData == null || mData.size() == 0) {
					mUnitySender.sendEmptyMsg(mMsgData);
				} else {
					mAccount.setUserInfo(mData);
					InitializeFinal();
				}
			}
		};
		ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mUnitySender.sendEmptyMsg(mMsgData);
			}
		};
		mNetworkManager.GetUserInfo(listener, errorListener);
	}

	private void InitializeFinal() {
		DebugM.i("InitializeFinal is called.");
		// Fast-mode users see the guest login dialog, and Unity is answered from its finish
		// callback: finish state 1 sends muid and key, any other state sends an empty message. All
		// other modes get muid and key at once.
		if (mAccount.getUserMode() == UserAuthMode.fast.getNum()) {
			GuestLoginDialog.FinishedListener finishedListener = new GuestLoginDialog.FinishedListener() {

				@Override
				public void OnFinished(GuestLoginDialog dialog) {
					if (dialog.getFinishState() == 1)
						mUnitySender.sendMuidMsg(mMsgData, mAccount.getUserMuid(), mAccount.getUserKey());
					else
						mUnitySender.sendEmptyMsg(mMsgData);
				}
			};

			GuestLoginDialog dialog = GuestLoginDialog.getInstance();
			dialog.setFinishedListener(finishedListener);
			dialog.show();
			dialog.loadUrl(ServerUrl.URL_LOGIN_LOGIN.url());
		} else {
			mUnitySender.sendMuidMsg(mMsgData, mAccount.getUserMuid(), mAccount.getUserKey());
		}
		boolean autoFlag = Util.getAppPreferencesBoolean(mActivity, "autofriend", true);
		if (autoFlag) {
			if (mAccount.getUserMode() == UserAuthMode.facebook.getNum()) {
			}
		}
		// Any client log that SaveLogLocal left in preferences is resent once login has been
		// handled.
		this.CheckLogLocal();
	}

	public void getGameUserFriend() {
		// When the request's data field contains "auth" and the account is authenticated, Facebook
		// invitable friends are gathered and returned through InviteNickListListener. Otherwise
		// the request is forwarded through sendGDKMsg.
		if (mMsgData.get("data").indexOf("auth") >= 0 && mAccount.isAuthUser()) {
			getFacebookFriend(InviteNickListListener);			
		}
		else sendGDKMsg(mMsgData);
	}

	/**
	 * Three paths lead to setAlreadyInviteNickList with the given listener. Cached invitable
	 * friends skip Facebook, a logged-out session logs in first, and a live session fetches at
	 * once.
	 */
	public void getFacebookFriend(
			Listener<String> listener) {
		DebugM.e("in getFacebookFriend");
		if (mAccount.getInvitableFriendLoaded()) {
			setAlreadyInviteNickList(listener);
		}
		else if (!mFacebook.isLogin()) {
			// Every non-login outcome of the login attempt still requests the invited list, so the
			// listener is answered even without fresh Facebook data.
			mFacebook.LoginTemp(new OnLoginListener() {
				
				@Override
				public void onFail(String reason) {
					DebugM.e("onFail" + reason);
					setAlreadyInviteNickList(listener);
				}
				
				@Override
				public void onException(Throwable throwable) {
					DebugM.e("onException" + throwable.getMessage());
					setAlreadyInviteNickList(listener);
				}
				
				@Override
				public void onThinking() {
					DebugM.e("onThinking");
					setAlreadyInviteNickList(listener);
				}
				
				@Override
				public void onNotAcceptingPermissions(
						com.sromku.simple.fb.Permission.Type type) {
					DebugM.e("onNotAcceptingPermissions");
					setAlreadyInviteNickList(listener);
				}
				
				@Override
				public void onLogin() {
					getFacebookFriendAfter(listener);
					DebugM.e("onLogin");
				}
			});
		} else {
			getFacebookFriendAfter(listener);
		}
	}
	
	public void getFacebookFriendAfter(
			Listener<String> listener) {
		// Each returned profile becomes an Invitable Facebook friend added to Account, and the
		// already-invited list is requested only after that.
		OnActionListener<List<Profile>> onInvitableFriends = new OnActionListener<List<Profile>>() {

			@Override
			public void onComplete(List<Profile> response) {
				if (response == null) {
					DebugM.e("InvitableFriends is null!!");
				}
				List<Friend> lFriends = new ArrayList<Friend>();
				for (Profile profile : response) {
					Friend tempFriend = new Friend(profile.getId());
					tempFriend.mMode = UserAuthMode.facebook;
					tempFriend.mNickname = profile.getName();
					tempFriend.mProfileImage = profile.getPicture();
					tempFriend.mFriendState = FriendState.Invitable;
					lFriends.add(tempFriend);
				}
				mAccount.addInvitableFriendList(lFriends);
				setAlreadyInviteNickList(listener);
			}

			@Override
			public void onException(Throwable throwable) {
				DebugM.e("Exception! : " + throwable.getMessage());
				// Failure paths also request the invited list, so the caller still receives a
				// response.
				setAlreadyInviteNickList(listener);
				super.onException(throwable);
			}

			@Override
			public void onFail(String reason) {
				DebugM.e("fail! : " + reason);
				setAlreadyInviteNickList(listener);
				super.onFail(reason);
			}
		};
		mFacebook.getInvitableFriends(onInvitableFriends);
	}
	
	private Listener<String> InviteNickListListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			DebugM.d("이미초대한친구 : " + response);
			// Replaces the invited ids with the server's invite_id values, then builds the
			// invitable friends JSON from Account and replies to Unity with result 1. A null list
			// sends no reply.
			mAccount.mInvitedFriendList.clear();
			List<Map<String, String>> lmData = JSONHelper.getListFromResponse(response);
			if (lmData != null) {
				for (Map<String, String> map : lmData) {
					mAccount.mInvitedFriendList.add(map.get("invite_id"));
				}
				String sResult = mAccount.getJSONfromInvitableFriends();
				sendUnityMsg(JSONHelper.toJSONAPIString("1", "success", sResult));
			}	
		}
	};
	
	/**
	 * Stores Facebook business ids in the package preferences under FbIds, as comma-separated
	 * entries of entry id, app id and app name joined by '|'. For example, two entries give
	 * "a|b|c,d|e|f". ClearUser writes an empty FbIds through Util.setAppPreferences.
	 */
	public void getBusinessIds() {
		Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(com.facebook.Response response) {
				FacebookRequestError error = response.getError();
				if(error != null) {
					Log.d("SKB", "error : " + error.getErrorMessage());
				} else {
					JSONArray dataArray = (JSONArray) response.getGraphObject().getProperty("data");
					Log.d("SKB", "dataArray : " + dataArray.toString());
					try {
						String sFbIds = "";
						for(int i=0;i<dataArray.length();i++) {
							JSONObject jsonObject = dataArray.getJSONObject(i);
							JSONObject jsonSubObject = jsonObject.getJSONObject("app");
							// The first entry gets no leading comma, so the string has separators
							// only between entries.
							if (i==0) {
								sFbIds += String.format("%s|%s|%s", jsonObject.getString("id"), jsonSubObject.getString("id"), jsonSubObject.getString("name"));
							} else {
								sFbIds += String.format(",%s|%s|%s", jsonObject.getString("id"), jsonSubObject.getString("id"), jsonSubObject.getString("name"));
							}
						}
						SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();			
						edit.putString("FbIds", sFbIds);
						edit.commit();
					} catch (JSONException e) {
						DebugM.i(e.toString());
					}
				}
			}
		};
		mFacebook.getBusinessIds(callback);
	}

	/**
	 * The log is written to preferences before sending, so it survives a failed send. SendLogLocal
	 * clears it only when the server reports success.
	 */
	public void SaveLogLocal(String sLog) {
		Util.setAppPreferences(mActivity, "log", sLog);
		SendLogLocal(sLog);
	}

	/**
	 * An empty saved log sends nothing.
	 */
	public void CheckLogLocal() {
		String sLog = Util.getAppPreferencesString(mActivity, "log", "");

		if (!Util.isNull(sLog))
			SendLogLocal(sLog);
	}

	private void SendLogLocal(String sLog) {
		mNetworkManager.ClientLog(sLog, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (JSONHelper.isSuccess(response)) {
					Util.setAppPreferences(mActivity, "log", "");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DebugM.e("(uncaughtException)fail send" + error.getMessage());
			}
		});
	}

	/**
	 * Activity results go to both the Twitter client and Facebook. The login dialog closes only
	 * when Facebook reports that it handled the result.
	 */
	public void setActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		TwitterAuthClient authClient = new TwitterAuthClient();
		authClient.onActivityResult(requestCode, resultCode, data);
		if (mFacebook.setActivityResult(activity, requestCode, resultCode, data))
			mUnityController.CloseLoginDialog();
	}

	/**
	 * The defaults describe a fresh install: mode -1, which CheckLocalLoginInfo and getUserMuid
	 * treat as no account, empty muid and key, terms not agreed, and review date -1.
	 */
	public void GetUserInfoLocal() {
		SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);		

		mAccount.setUserMode(pref.getInt("loginmode", -1));
		mAccount.setUserMuid(pref.getString("loginmuid", ""));
		mAccount.setUserKey(pref.getString("loginkey", ""));
		AppConfig.IsTerms = pref.getString("Terms", "N");
		AppConfig.nReviewDate = pref.getInt("reviewdate", -1);
		
		DebugM.d("load:" + mAccount.getUserInfoString());
	}

	/**
	 * Writes the same keys that GetUserInfoLocal reads. commit writes synchronously before
	 * returning.
	 */
	public void SaveUserInfoLocal() {
		DebugM.d("save:" + mAccount.getUserInfoString());
		SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);		
		
		SharedPreferences.Editor edit = pref.edit();			
		edit.putInt("loginmode", mAccount.getUserMode());
		edit.putString("loginmuid", mAccount.getUserMuid());
		edit.putString("loginkey", mAccount.getUserKey());
		edit.putString("Terms", AppConfig.IsTerms);
		edit.putInt("reviewdate", AppConfig.nReviewDate);
		edit.commit();
	}
	
	/**
	 * Wraps sMsg in a fixed JSON envelope whose message is always "success". For example, nResult
	 * 1 and sMsg "ok" give {"result":"1","message":"success","data":"ok"}.
	 */
	public void sendUnityApiMsg(String sObj, String sMethod, int nResult, String sMsg) {
		String sResult = "{\"result\":\"" + nResult + "\",\"message\":\"success\",\"data\":\"" + sMsg + "\"}";
		mUnitySender.sendMsg(sObj, sMethod, sResult);
	}

	public void sendUnityMsg(String sObj, String sMethod, String sMsg) {
		mUnitySender.sendMsg(sObj, sMethod, sMsg);
	}

	/**
	 * Replies to the current Unity request using the obj and method stored by setMsgData.
	 */
	public void sendUnityMsg(String sMsg) {
		mUnitySender.sendMsg(mMsgData.get("obj"), mMsgData.get("method"), sMsg);
	}
	
	public void sendMsgMuid() {
		mUnitySender.sendMuidMsg(mMsgData, mAccount.getUserMuid(), mAccount.getUserKey());
	}

	/**
	 * Schedules the launch intent 500 ms ahead through AlarmManager, then finishes the activity
	 * and kills the process, so the app comes back in a new process.
	 */
	public void restartApp() {
		PendingIntent i = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity.getIntent()), mActivity.getIntent().getFlags());
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, i);
		mActivity.moveTaskToBack(true);
		mActivity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Logs out of Facebook first if the account is linked. It then resets the account and terms
	 * flag, clears the invite date and FbIds, and saves the reset state to the login preference
	 * keys.
	 */
	public void ClearUser() {
		if (mAccount.isFacebookUser())
			mFacebook.logout();
		mAccount.ClearUser();
		AppConfig.IsTerms = "N";
		Util.setAppPreferencesInt(mActivity, "invitedate", 0);
		Util.setAppPreferences(mActivity, "FbIds", "");
		SaveUserInfoLocal();
	}
	
	public void restartAppClearUser() {
		ClearUser();
		restartApp();
	}

	public void QuitApp() {
		// The network manager is stopped before the activity finishes.
		mNetworkManager.quit();
		mActivity.finish();
	}

	private void setAlreadyInviteNickList(
			Listener<String> listener) {
		DebugM.e("in setAlreadyInviteNickList");
		// Requests the friends already invited through Facebook (data "facebook_invited") and
		// hands the raw response to the listener. Errors go to the common handler.
		Map<String, String> mData = mNetworkManager.getDefaultMap(SelterixServerCommand.GetGameUserFriend.name());
		mNetworkManager.addGDKParams(mData);
		mData.put("data", "facebook_invited");
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, listener, Util.commonErrorListener);
	}

	/**
	 * Commits the pending account in Account and saves it, so the next launch loads it.
	 */
	public void changeUser() {
		mAccount.CommitUser();
		SaveUserInfoLocal();
	}
	
	public void LoginFacebook(OnProfileListener onProfile) {
		DebugM.w("in LoginFacebook");
		mFacebook.Login(onProfile);
	}

	public void showInviteDialog(Activity activity, String send_id, OnInviteListener inviteListener) {
		mFacebook.sendRequestDialog(activity, send_id, inviteListener);
	}

	public void ChkUserAuthTypeInfo(Listener<String> listener) {
		mNetworkManager.ChkUserAuthTypeInfo(mAccount.getTempUserMode(), mAccount.getTempUserId(), listener, Util.commonErrorListener);
	}
	
	public void LoginUser(Listener<String> listener) {
		mNetworkManager.UserLogin(mAccount.getTempUserMode(), mAccount.getTempUserId(), mAccount.getTempUserValue(), listener, Util.commonErrorListener);
	}
	
	public void fastJoin(Listener<String> listener) {
		mAccount.setUserMode(UserAuthMode.fast.getNum());
		mNetworkManager.AddUserInfo(listener, Util.commonErrorListener);
	}

	/**
	 * Chain of three requests: register a fast account, store its muid and key and attach the
	 * pending SNS identity, then verify it. The caller's listener receives only the final
	 * verification reply.
	 */
	public void fastSNSJoin(final Listener<String> listener) {
		final Listener<String> ChkUserAuthListener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.i("ChkUserAuthListener Result : " + response);
				mNetworkManager.ChkUserAuth(mAccount.getTempUserMode(), mAccount.getTempUserId(), mAccount.getTempUserValue(), mAccount.getTempUserValue(), listener, Util.commonErrorListener);
			}
		};
		Listener<String> fastJoinListener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.i("fastJoinListener Result : " + response);
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				// An unparseable registration reply is forwarded raw to Unity and the chain stops
				// there.
				if(mData == null)
					mSelterixManager.sendUnityMsg(response);					
				else {
					mAccount.setUserMuid(mData.get("muid"));
					mAccount.setUserKey(mData.get("key"));
					mNetworkManager.AddSNSUserInfo(mAccount.getTempUserMode(), mAccount.getTempUserId(), mAccount.getTempUserValue(), mAccount.getTempUserNick(), mAccount.getTempUserImage(),
							ChkUserAuthListener, Util.commonErrorListener);
				}
			}
		};
		mNetworkManager.AddUserInfo(fastJoinListener, Util.commonErrorListener);
	}

	public void UpdUserNickName(Listener<String> listener) {
		mNetworkManager.UpdUserNickName(mAccount.getUserNick(), listener, Util.commonErrorListener);
	}

	public void UpdUserTalk(Listener<String> listener) {
		mNetworkManager.UpdUserTalk(mAccount.getUserTalk(), listener, Util.commonErrorListener);
	}

	public void GetUserInfo(Listener<String> listener) {
		mNetworkManager.GetUserInfo(listener, Util.commonErrorListener);
	}

	public void InviteFriend(Listener<String> listener, String sns_id, UserAuthMode SNSMode) {
		String sNick = mAccount.getFriend(sns_id).mNickname;
		mNetworkManager.InviteFriend(sNick, SNSMode, listener, Util.commonErrorListener);
	}

	public void FindSelterixUser(Listener<String> listener, String sFind) {
		mNetworkManager.FindSelterixUser(sFind, listener, Util.commonErrorListener);
	}

	/**
	 * Builds a JSON array of {"id":...} objects from the contact list, for example
	 * [{"id":"a"},{"id":"b"}] for ids a and b. The trailing comma is removed before the closing
	 * bracket. An empty list sends nothing, which also keeps deleteCharAt from removing the
	 * opening bracket.
	 */
	public void addUserContact() {
		DebugM.i("add friends");
		if (mAccount.mContactFriendList.size() != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (String sId : mAccount.mContactFriendList) {
				sb.append("{\"id\":\"").append(sId).append("\"},");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			mNetworkManager.AddUserContact(
					UserAuthMode.facebook, sb.toString(), Util.commonListener,
					Util.commonErrorListener);			
		}
	}
	
	/**
	 * Saves the mode and id as the pending user, so chkUserAuthOtp and the SNS and login calls can
	 * send them later.
	 */
	public void GetUserAuthOtp(Listener<String> listener, UserAuthMode type, String sId) {
		User tempUser = new User();
		tempUser.mUserMode = type;
		tempUser.UserId = sId;
		mAccount.setTempUserInfo(tempUser);
		mNetworkManager.GetUserAuthOtp(type, sId, listener, Util.commonErrorListener);				
	}
	
	public void ChkUserAuthTypeInfo(Listener<String> listener, UserAuthMode mode, String id) {
		mNetworkManager.ChkUserAuthTypeInfo(mode, id, listener, Util.commonErrorListener);		
	}

	public void chkUserAuthOtp(Listener<String> listener, String sCode, String sPwd) {
		User tempUser = new User();
		tempUser.mUserMode = mAccount.getTempUserMode();
		tempUser.UserId = mAccount.getTempUserId();
		tempUser.UserValue = sPwd;
		// The request uses the pending mode and id that GetUserAuthOtp saved, plus the password
		// and code.
		mNetworkManager.ChkUserAuthOtp(mAccount.getTempUserMode(), mAccount.getTempUserId(), sPwd,
				sCode, listener, Util.commonErrorListener);		
	}

	public void LoginWeb(Listener<String> listener, String sId, String sPwd) {
		User tempUser = new User();
		// An id with '@' after its first character is treated as email, and anything else as
		// phone. Phone ids drop their first character, so "+15550100" is sent as "15550100". The
		// pending user is stored before login so later calls can reuse it.
		tempUser.mUserMode = sId.indexOf("@") > 0 ? UserAuthMode.email : UserAuthMode.phone;
		tempUser.UserId = (tempUser.mUserMode == UserAuthMode.phone) ? sId.substring(1) : sId;
		tempUser.UserValue = sPwd;
		mAccount.setTempUserInfo(tempUser);				
		mNetworkManager.UserLogin(tempUser.mUserMode, tempUser.UserId, tempUser.UserValue, listener, Util.commonErrorListener);
	}

	public void GetGameEnvironment(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		addDummyMuid(mData);
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", "GetGameEnvironment");
		if (!mData.containsKey("code"))
			mData.put("code", AppConfig.getAppVersion());
		else
			AppConfig.GAME_VERSION = mData.get("code");
		mData.put("platform", "android");
		mNetworkManager.addGDKParams(mData);
		// Sent to the live GDK URL, while GetGameInfo and GetGamePlayPoint use the regular GDK
		// URL.
		mNetworkManager.getResult(ServerUrl.URL_LIVE_GDK.url(), mData, listener, Util.commonErrorListener);
	}

	public void GetGameInfo(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		addDummyMuid(mData);
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.GetGameInfo.name());
		mNetworkManager.addGDKParams(mData);
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, listener, Util.commonErrorListener);
	}

	public void GetGamePlayPoint(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		addDummyMuid(mData);
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.GetGamePlayPoint.name());
		mNetworkManager.addGDKParams(mData);
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, listener, Util.commonErrorListener);
	}

	/**
	 * Purchase log requests carry only gcd and the command. They go to the log URL without muid or
	 * addGDKParams.
	 */
	public void AddPurchaseProcessLog(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.AddPurchaseProcessLog.name());
		mNetworkManager.getResult(ServerUrl.URL_LOG.url(), mData, listener, Util.commonErrorListener);
	}
	
	public void AddPurchaseProcessErrorLog(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.AddPurchaseProcessErrorLog.name());
		mNetworkManager.getResult(ServerUrl.URL_LOG.url(), mData, listener, Util.commonErrorListener);
	}
	
	public void AddPurchaseErrorLog(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.AddPurchaseErrorLog.name());
		mNetworkManager.getResult(ServerUrl.URL_LOG.url(), mData, listener, Util.commonErrorListener);
	}
	
	public void AddPurchaseReceiptLog(Listener<String> listener) {
		Map<String, String> mData = new HashMap<String ,String>();		
		
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.AddPurchaseReceiptLog.name());
		mNetworkManager.getResult(ServerUrl.URL_LOG.url(), mData, listener, Util.commonErrorListener);
	}
	
	/**
	 * Loads the N, H and B friend lists in three independent requests when Account reports none
	 * loaded, and the replies may arrive in any order. The refresh time is saved when the requests
	 * are sent, not when they succeed.
	 */
	public void setFriendList() {
		if (!mAccount.isFriendLoaded()) {
			Response.Listener<String> listenerN = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					List<Map<String, String>> ResultFriendList = JSONHelper.getListFromResponse(response);
					if (ResultFriendList != null) {
						mAccount.addFriendList(ResultFriendList, FriendState.N);
						// Only the N list updates the friends fragment, and only once per
						// isShowSelterixFriend request.
						if (isShowSelterixFriend) {
							isShowSelterixFriend = false;
							SelterixController.getInstance().mFriendsFragment.updateFriendList(mAccount.getJSONfromFriends(FriendState.N));
						}
					}
				}
			};
			Response.Listener<String> listenerH = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					List<Map<String, String>> ResultFriendList = JSONHelper.getListFromResponse(response);
					if (ResultFriendList != null) {
						mAccount.addFriendList(ResultFriendList, FriendState.H);
					}
				}
			};
			Response.Listener<String> listenerB = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					List<Map<String, String>> ResultFriendList = JSONHelper.getListFromResponse(response);
					if (ResultFriendList != null) {
						mAccount.addFriendList(ResultFriendList, FriendState.B);
					}
				}
			};
			mNetworkManager.GetUserFriend(FriendState.N, "", listenerN, Util.commonErrorListener);
			mNetworkManager.GetUserFriend(FriendState.H, "", listenerH, Util.commonErrorListener);
			mNetworkManager.GetUserFriend(FriendState.B, "", listenerB, Util.commonErrorListener);
			Util.setAppPreferences(mActivity, "reflashfriendtime", Util.getCurrentTime());
		}
	}

	public void getGameReview(Map<String, String> mData) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, String> map = JSONHelper.getMapFromString(response);
				if (map != null) {
					// A prompt appears unless the server says "Y" or the user declined before
					// (nReviewDate 5). Yes opens the update URL and records the review on the
					// server. No saves 5 so later prompts are suppressed. Both buttons answer
					// Unity with an empty message.
					if (!map.get("data").equals("Y") && AppConfig.nReviewDate != 5) {
						new AlertDialog.Builder(mActivity)
								.setTitle("Review the game!")
								.setMessage(mActivity.getString(R.string.str_review_content))
								.setPositiveButton(mActivity.getString(R.string.str_review_yes),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												mActivity
														.startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(AppConfig.defaultUpdateUrl)));
												dialog.dismiss();
												SelterixManager.getInstance().sendUnityMsg("");
												SelterixManager.getInstance().setReview();
											}
										})
								.setNegativeButton(mActivity.getString(R.string.str_review_no), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AppConfig.nReviewDate = 5;
										Util.setAppPreferencesInt(mActivity, "reviewdate", AppConfig.nReviewDate);
										dialog.dismiss();
										SelterixManager.getInstance().sendUnityMsg("");
									}
								}).setCancelable(false).show();
					}
				}
			}
		};
		mNetworkManager.GetGameReview(listener, Util.commonErrorListener);
	}

	/**
	 * Cached lists are cleared first because setFriendList only loads when Account reports no
	 * friends loaded.
	 */
	public void updateFriendList() {
		mAccount.clearFriendList();
		setFriendList();
	}

	public void addFriend(final String sMuid) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// On success, the new friend's profile is fetched (FriendState.S with that muid)
				// and added locally as state N.
				if (JSONHelper.isSuccess(response)) {
					addFriendServer(sMuid);
					Toast.makeText(mActivity, mActivity.getString(R.string.str_reg_friend_complete), Toast.LENGTH_LONG).show();
				}
			}
		};
		mNetworkManager.AddUserFriend(sMuid, listener, Util.commonErrorListener);
	}

	public void addFriendServer(String sMuid) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, String> map = JSONHelper.getMapFromResponse(response);
				if (map != null) {
					Friend tempFriend = new Friend(map.get("muid"));
					tempFriend.mNickname = map.get("nickname");
					tempFriend.mTalk = map.get("talk");
					tempFriend.mProfileImage = map.get("profile_image");
					tempFriend.mRegDt = map.get("reg_dt");
					tempFriend.mFriendState = FriendState.N;
					mAccount.addFriend(tempFriend);
				}
			}
		};
		mNetworkManager.GetUserFriend(FriendState.S, sMuid, listener, Util.commonErrorListener);
	}
	
	public void redeemCoupon(String sCode) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.i("Redeem Result Response : " + response);
				// Passes the server's result code to the controller. addCoupon sends the same
				// request but only logs the reply.
				SelterixController.getInstance().setRedeemResult(JSONHelper.getIntFromJSONString(response, "result"));
			}
		};
		mNetworkManager.AddCoupon(sCode, listener, Util.commonErrorListener);
	}
	
	public void addCoupon(String sCode) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				DebugM.i("Redeem Result Response : " + response);
			}
		};
		mAccount = Account.getInstance();
		mNetworkManager.AddCoupon(sCode, listener, Util.commonErrorListener);
	}

	public void setFriendState(final String sMuid, final FriendState prevType, final FriendState curType) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The local state was changed before the request. A failure reported by the server
				// swaps it back from curType to prevType, while a transport error leaves the local
				// change in place.
				if (!JSONHelper.isSuccess(response)) {
					mAccount.setFriendState(sMuid, curType, prevType);
				}
				else {
					Toast.makeText(mActivity, mActivity.getString(R.string.str_change_complete), Toast.LENGTH_SHORT).show();
				}
			}
		};

		mAccount.setFriendState(sMuid, prevType, curType);
		mNetworkManager.UpdUserFriend(sMuid, prevType, curType, listener, Util.commonErrorListener);
	}
	
	public String getReview() {
		Bundle bData = new Bundle();
		bData.putString("cmd", SelterixServerCommand.GetGameReview.name());
		bData.putString("gcd", AppConfig.Gcd);
		bData.putString("muid", mAccount.getUserMuid());
		bData.putString("key", mAccount.getUserKey());
		return null;
	}
	
	public void setReview() {
		Map<String, String> mData = mNetworkManager.getDefaultMap(SelterixServerCommand.AddGameReview.name());
		mNetworkManager.addGDKParams(mData);
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, Util.commonListener, Util.commonErrorListener);
	}
	
	public void getGameBannerList(Listener<String> listener) {
		mNetworkManager.GetGameBannerList(listener, Util.commonErrorListener);
	}
	
	public void GetInviteEventInfo(Listener<String> listener) {
		mNetworkManager.GetInviteEventInfo(listener, Util.commonErrorListener);
	}

	public void GetUserFriend(Listener<String> listener, FriendState fs) {
		mNetworkManager.GetUserFriend(fs, "", listener , Util.commonErrorListener);
	}

	public boolean ChkUserAuthTypeInfo() {
		return false;
	}

	public void UpdGameUserNotiId(String reg_id) {
		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();
		DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timezone field carries the current local time formatted as yyyy-MM-dd HH:mm:ss, not
		// a zone identifier.
		String localTime = date.format(currentLocalTime);
		Map<String, String> mData = mNetworkManager.getDefaultMap(SelterixServerCommand.UpdGameUserNotiId.name());
		mNetworkManager.addGDKParams(mData);
		mData.put("data", reg_id);
		mData.put("platform", "google");
		mData.put("timezone", localTime);
		DebugM.Log(mData);
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, Util.commonListener, Util.commonErrorListener);	
	}

	public void SendGameUserNoti(String add_muid, String sTitle, String sMsg) {
		Map<String, String> mData = mNetworkManager.getDefaultMap(SelterixServerCommand.SendGameUserNoti.name());
		mNetworkManager.addGDKParams(mData);
		// Targets the user add_muid. The title travels in code and the body in data.
		mData.put("add_muid", add_muid);
		mData.put("code", sTitle);
		mData.put("data", sMsg);
		mData.put("platform", "google");
		mNetworkManager.getResult(ServerUrl.URL_GDK.url(), mData, Util.commonListener, Util.commonErrorListener);
	}

	public String getUserMuid() {
		// Returns null while no account is stored (mode -1 or lower). Otherwise it returns the
		// saved muid, which may be an empty string.
		if (mAccount.getUserMode() <= -1) 
			return null;
		else
			return mAccount.getUserMuid();		
	}
	
	public String getGameCode() {
		return AppConfig.Gcd;
	}
	
	public int getUserMode() {
		return mAccount.getUserMode();
	}
}
