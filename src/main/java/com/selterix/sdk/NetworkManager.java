/*
 * Builds and queues the SDK's form-encoded POST requests to the server endpoints and returns each
 * reply as a string to the caller's Volley listeners. One shared instance holds the request queue
 * and the Account captured when it was created, so getInstance(Context) must run before the
 * no-argument getInstance or any request method. Each command method starts from getDefaultMap,
 * adds its own fields, sometimes adds a timestamp and checksum through addGDKParams, and then
 * hands the map to getResult. getResult wraps the map in a StringRequest that attaches device and
 * app headers, logs a copy of the parameters without "key", and adds the request to the queue.
 */
package com.selterix.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

class NetworkManager {
    /**
     * Lazily created shared instance that both getInstance overloads return.
     */
    private static NetworkManager mNetworkManager = null;
    private RequestQueue mQueue;
    
    /**
     * Taken once in the constructor; every later muid and key read goes through this reference.
     */
    private Account mAccount;
    
    private NetworkManager(Context context) {
    	// Volley.newRequestQueue also starts the queue's dispatchers, so requests can be added
    	// right after construction.
    	mQueue = Volley.newRequestQueue(context);
    	
    	mAccount = Account.getInstance();
    }
    
    /**
     * Stops the queue's dispatchers, so requests added afterwards stay queued and are not sent;
     * the shared instance is kept and getInstance still returns it.
     */
    public void quit() {
    	mQueue.stop();
    }
    
    /**
     * The context is used only on the first call, when the instance is created; later calls ignore
     * it.
     */
    public static NetworkManager getInstance(Context context) {
        if (mNetworkManager == null)
        {
            mNetworkManager = new NetworkManager(context);
        }
        return mNetworkManager;
    }
    
    /**
     * If the Context overload was never called, this logs an error and returns null, so a caller
     * that chains a request method onto it fails.
     */
    public static NetworkManager getInstance() {
        if (mNetworkManager == null) {
            DebugM.e("NetworkManager is Null");
        }
        return mNetworkManager;
    }
    
    /**
     * Sends with Volley's default retry policy; the overload below takes an explicit timeout and
     * retry count.
     */
    public void getResult(String sUrl, final Map<String, String> params, Listener<String> listener, ErrorListener errorListener)
    {
    	StringRequest sr = new StringRequest(Method.POST, sUrl, listener, errorListener)
    	{
    		@Override
    		protected Map<String, String> getParams() throws AuthFailureError {
    			DebugM.i("StringRequest - getParams()");
    			
    			return params;
    		}
    		
    		@Override
            public Map<String, String> getHeaders() throws AuthFailureError {
    			Map<String, String> headers = new HashMap<String, String>();
    			
    			headers.put("brand", android.os.Build.BRAND);
    			headers.put("pdt", android.os.Build.MODEL);
    			headers.put("osname", "Android");
    			headers.put("osdetail", android.os.Build.VERSION.RELEASE);
    			headers.put("app_id", AppConfig.getAppCode());
    			headers.put("app_ver", AppConfig.getAppVersion());
    			headers.put("languagecode", AppConfig.getLanguage());
    			headers.put("countrycode", AppConfig.getCountry());
    			headers.put("platform", "Android");

    			return headers;
    		}
    	};
    	
    	// 사용자 키는 로그에 남기지 않는다.
    	Map<String, String> logParams = new HashMap<String, String>(params);
    	// The copy keeps the removal off the map that becomes the request body, so the server
    	// still receives "key" while the log does not show it.
    	logParams.remove("key");
    	DebugM.Log(logParams);
    	
    	mQueue.add(sr);
    }
    
    public void getResult(String sUrl, final Map<String, String> params, int nTimeoutMs, int nRetryCount, Listener<String> listener, ErrorListener errorListener)
    {
    	StringRequest sr = new StringRequest(Method.POST, sUrl, listener, errorListener)
    	{
    		@Override
    		protected Map<String, String> getParams() throws AuthFailureError {
    			DebugM.i("StringRequest - getParams()");

    			return params;
    		}
    		
    		@Override
            public Map<String, String> getHeaders() throws AuthFailureError {
    			Map<String, String> headers = new HashMap<String, String>();

    			headers.put("brand", android.os.Build.BRAND);
    			headers.put("pdt", android.os.Build.MODEL);
    			headers.put("osname", "Android");
    			headers.put("osdetail", android.os.Build.VERSION.RELEASE);
    			headers.put("app_id", AppConfig.getAppCode());
    			headers.put("app_ver", AppConfig.getAppVersion());
    			headers.put("languagecode", AppConfig.getLanguage());
    			headers.put("countrycode", AppConfig.getCountry());
    			headers.put("platform", "Android");

    			return headers;
    		}
    	};
    	
    	// 사용자 키는 로그에 남기지 않는다.
    	Map<String, String> logParams = new HashMap<String, String>(params);
    	logParams.remove("key");
    	DebugM.Log(logParams);
    	
    	// With a backoff multiplier of 1f, Volley grows the timeout by its own size on each retry;
    	// for example, 5000 ms with 2 retries waits 5000, then 10000, then 20000 ms.
    	sr.setRetryPolicy(new DefaultRetryPolicy(nTimeoutMs, nRetryCount, 1f));

    	mQueue.add(sr);
    }
    
    // cmd, gcd, muid, key, timestamp 정보로 checksum을 만들어 파라미터에 추가한다.
    public void addGDKParams(Map<String, String> mData) {
    	String sTimeStamp = Util.getTimeStamp();
    	// The checksum covers only these five fields, so parameters added after this call, such as
    	// type or data, are not part of it; a missing field is passed as null.
    	String sCheckSum = Util.getCheckSum(mData.get("cmd"), mData.get("gcd"), mData.get("muid"), mData.get("key"), sTimeStamp);
    	
    	mData.put("timestamp", sTimeStamp);
    	mData.put("checksum", sCheckSum);
    }
    
    /**
     * Every SDK command starts from this map; callers then add their own fields or overwrite these
     * ones.
     */
    public Map<String, String> getDefaultMap(String sCmd)
    {
    	Map<String, String> mData = new HashMap<String, String>();
    	
    	mData.put("gcd", AppConfig.Gcd);
    	// muid and key are added together or not at all, so when this check fails the map carries
    	// only gcd and cmd.
    	if (mAccount.getUserMuid() != "") {
    		mData.put("muid", mAccount.getUserMuid());
    		mData.put("key", mAccount.getUserKey());
    	} 
    	
    	mData.put("cmd", sCmd);
    	
    	return mData;
    }
    
    
    /************************************************
     * 공통 기능
     ************************************************/
    public void CheckUserInfo(Listener<String> listener, ErrorListener errorListener)
    {
    	// Builds the same payload as Login, using the Login command name.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.Login.name());
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
	public void GetUserInfo(Listener<String> listener, ErrorListener errorListener)
    {
		Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetUserInfo.name());
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
	
	/**
	 * Uses the caller's muid and key instead of the stored account's, for example to query a user
	 * before those values are stored.
	 */
	public void GetUserInfo(String sMuid, String sKey, Listener<String> listener, ErrorListener errorListener)
    {
		Map<String, String> mData = new HashMap<String, String>();
		
		mData.put("gcd", AppConfig.Gcd);
		mData.put("cmd", SelterixServerCommand.GetUserInfo.name());
		
		mData.put("muid", sMuid);
        mData.put("key", sKey);

		getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void AddUserInfo(Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.AddUserInfo.name());
    	
    	// AddUserInfo는 UDID로 전송하기 때문에 muid를 삭제한 후 전송
    	mData.remove("muid");
        // Removing an absent entry does nothing, so this works whether or not getDefaultMap added
        // the pair.
        mData.remove("key");
    	
    	mData.put("id", UserUDID());	// 디바이스 아이디
    	// The current timestamp is sent as the value that goes with the device id.
    	mData.put("value", Util.getTimeStamp());			// 현재시간 정보
    	    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }

    private String UserUDID() {
    	// Reads the system services from AppConfig.MainActivity, so it must be set before
    	// AddUserInfo or ClientLog runs.
    	TelephonyManager mng = (TelephonyManager)AppConfig.MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String udid = mng.getDeviceId();
        if (Util.isNull(udid)) {
        	WifiManager wMng = (WifiManager)AppConfig.MainActivity.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo info = wMng.getConnectionInfo();
        	// With Wi-Fi off the MAC address can be null; the id is then empty before padding.
        	String mac = info.getMacAddress();
        	// Removing the colons turns a 17-character MAC such as aa:bb:cc:dd:ee:ff into the
        	// 12-character form that addString pads.
        	udid = mac == null ? "" : mac.replaceAll(":", "");
        }
        
        // The result is always prefixed by addString, so the server gets the marker digit even
        // when the id itself is empty.
        return addString(udid);
    }
    
    /**
     * Pads the id to 39 characters with a prefix of the fixed string, then adds a leading marker:
     * 1 if a telephony id exists, 2 if not. For example, a 12-character MAC gets 27 characters
     * appended (39), then the marker (40). The fixed string has 27 characters, so an input
     * shorter than 12 gets all of it, and one longer than 39 gets none.
     */
    private String addString(String add) {
    	
    	int length = add.length();
    	String s = "b12at3d9e1f5i2lg39j0z4c7q1e";
    	
    	// For example, a 15-character id gives 39 - 15 = 24 and min(27, 24) = 24, so 24 characters
    	// are appended for a total of 39. Math.max keeps the end index at 0 for inputs over 39
    	// characters, so substring never gets a negative bound.
    	String sub = s.substring(0, Math.min(s.length(), Math.max(0, 39 - length)));
    	add = add + sub;
    	
    	// The telephony id is queried again here, so the marker reflects whether that id is
    	// present now rather than which source UserUDID used.
    	TelephonyManager mng = (TelephonyManager)AppConfig.MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	if (Util.isNull(mng.getDeviceId())){
    		add = "2" + add;
    	} else {
    		add = "1" + add;
    	}
    	
    	return add;
    }
    
    public void ClientLog(String sLog, Listener<String> listener, ErrorListener errorListener) {
    	// The command name is a literal rather than an enum constant, and the request goes to the
    	// log endpoint instead of the SDK one.
    	Map<String, String> mData = getDefaultMap("ClientLog");
    	
    	mData.put("brand", android.os.Build.BRAND);
		mData.put("pdt", android.os.Build.MODEL);	
		// Device details go in the body as well as in the headers that getResult adds, so the log
		// record carries them under its own field names.
		mData.put("ip_address", Util.getLocalIpAddress());	
		mData.put("device_id", UserUDID());	
		mData.put("os_name", "Android");	
		mData.put("os_ver", android.os.Build.VERSION.RELEASE);	
		mData.put("app_id", AppConfig.getAppCode());	
		mData.put("app_ver", AppConfig.getAppVersion());	
		mData.put("lang", AppConfig.getLanguage());	
		// The body's platform field is "none", while the request header still sends platform
		// "Android".
		mData.put("platform", "none");	
		mData.put("log", sLog);	
    	
    	getResult(ServerUrl.URL_LOG.url(), mData, listener, errorListener);
    }
    
    public void UpdUserNickName(String nickname, Listener<String> listener, ErrorListener errorListener)
    {
    	// The nickname goes in the generic data field; the server tells fields apart by cmd.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.UpdUserNickName.name());

    	mData.put("data", nickname);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    /************************************************
     * 로그인
     ************************************************/
    public void Login(Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.Login.name());
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void ChkUserAuthTypeInfo(UserAuthMode mode, String id, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.ChkUserAuthTypeInfo.name());
    	
    	// The auth mode is sent as its number from getNum, not as its enum name.
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("id", id);
    	mData.put("app_id", AppConfig.FacebookAppId);
    	
    	// The stored FbIds preference is sent as extras, with "" passed as the default value when
    	// it is absent.
    	mData.put("extras", Util.getAppPreferencesString(AppConfig.MainActivity, "FbIds", ""));
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void AddSNSUserInfo(UserAuthMode mode, String sns_id, String id, String data1, String data2, Listener<String> listener, ErrorListener errorListener)
    {
    	// Sign-up request: sns_id and id identify the account on the auth side, and data1 and
    	// data2 map to data and data2.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.AddSNSUserInfo.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	
    	mData.put("sns_id", sns_id);
    	mData.put("id", id);
    	mData.put("data", data1);
    	mData.put("data2", data2);
    	mData.put("app_id", AppConfig.FacebookAppId);
    	
    	mData.put("extras", Util.getAppPreferencesString(AppConfig.MainActivity, "FbIds", ""));
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void ChkUserAuth(UserAuthMode mode, String id, String value, String data, Listener<String> listener, ErrorListener errorListener)
    {
    	// Same auth fields as UserLogin plus data, along with the Facebook app id and stored
    	// FbIds.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.ChkUserAuth.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("id", id);
    	mData.put("value", value);
    	mData.put("data", data);
    	mData.put("app_id", AppConfig.FacebookAppId);
    	
    	mData.put("extras", Util.getAppPreferencesString(AppConfig.MainActivity, "FbIds", ""));
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void UserLogin(UserAuthMode mode, String id, String value, Listener<String> listener, ErrorListener errorListener)
    {
    	// The Facebook app id is sent for every mode, not only when the mode is Facebook.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.UserLogin.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("id", id);
    	mData.put("value", value);
    	mData.put("app_id", AppConfig.FacebookAppId);
    	
    	mData.put("extras", Util.getAppPreferencesString(AppConfig.MainActivity, "FbIds", ""));

    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    public void GetUserAuthOtp(UserAuthMode mode, String id, Listener<String> listener, ErrorListener errorListener)
    {
    	// Unlike the other auth calls, the OTP requests send neither app_id nor extras.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetUserAuthOtp.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("id", id);
 
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void ChkUserAuthOtp(UserAuthMode mode, String id, String value, String data, Listener<String> listener, ErrorListener errorListener)
    {
    	// The value and data fields carry the caller's strings unchanged; the server reads them
    	// according to mode.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.ChkUserAuthOtp.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("id", id);
    	mData.put("value", value);
    	mData.put("data", data);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    

    /************************************************
     * 인박스
     ************************************************/
    public void UpdUserTalk(String data, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.UpdUserTalk.name());
    	
    	mData.put("data", data);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    
    /************************************************
     * 친구초대 Page
     ************************************************/
    public void AddUserContact(UserAuthMode mode, String data, Listener<String> listener, ErrorListener errorListener)
    {
    	// The contact list is sent as one string in data, formatted by the caller.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.AddUserContact.name());
    	
    	mData.put("mode", Integer.toString(mode.getNum()));
    	mData.put("data", data);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void GetUserFriend(FriendState data, String sAddMuid, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetUserFriend.name());
    	
    	// The enum name, not its ordinal, is the value sent; renaming a FriendState constant
    	// changes what the server receives.
    	mData.put("data", data.name());
    	
    	// add_muid is optional here and is left out of the body when the caller passes no target.
    	if (sAddMuid != "")
    		mData.put("add_muid", sAddMuid);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void AddUserFriend(String add_muid, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.AddUserFriend.name());
    	// The target user goes in add_muid, while muid stays the requesting user from
    	// getDefaultMap.
    	mData.put("add_muid", add_muid);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void UpdUserFriend(String add_muid, FriendState data, FriendState data2, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.UpdUserFriend.name());
    	mData.put("add_muid", add_muid);
    	// Both states are sent as enum names in data and data2.
    	mData.put("data", data.name());
    	mData.put("data2", data2.name());
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void FindSelterixUser(String data, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.FindSelterixUser.name());

    	mData.put("data", data);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, listener, errorListener);
    }
    
    public void InviteFriend(String sns_id, UserAuthMode nSNSType, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.InviteFriend.name());
    	// Adding the checksum before type and data is fine because it covers only cmd, gcd, muid,
    	// key and the timestamp.
    	addGDKParams(mData);
    	
    	mData.put("type", Integer.toString(nSNSType.getNum()));
    	mData.put("data", sns_id);
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void GetInviteEventInfo(Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetInviteEventInfo.name());
    	// GDK endpoint requests carry the timestamp and checksum, and no extra fields are needed
    	// here.
    	addGDKParams(mData);
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    
    /************************************************
     * 이벤트 Page
     ************************************************/
    public void GetGameBannerList(Listener<String> listener, ErrorListener errorListener)
    {
    	// Unlike the other GDK calls, this one sends no timestamp or checksum.
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetGameBannerList.name());
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void AddCoupon(String sCode, Listener<String> listener, ErrorListener errorListener)
    {
    	DebugM.i("NetworkManager - AddCoupon : " + mAccount.getUserMuid());
    	
    	// The map is built by hand rather than with getDefaultMap, so muid and key are always
    	// present, even when getDefaultMap would have left them out.
    	Map<String, String> mData = new HashMap<String, String>();
    	
    	mData.put("gcd", AppConfig.Gcd);
    	mData.put("muid", mAccount.getUserMuid());
    	mData.put("key", mAccount.getUserKey());
    	mData.put("cmd", SelterixServerCommand.AddCoupon.name());
    	
    	String sTimeStamp = Util.getTimeStamp();
    	// Same checksum inputs and order as addGDKParams, computed inline.
    	String sCheckSum = Util.getCheckSum(mData.get("cmd"), mData.get("gcd"), mData.get("muid"), mData.get("key"), sTimeStamp);
    	
    	mData.put("timestamp", sTimeStamp);
    	mData.put("checksum", sCheckSum);
    	
    	mData.put("code", sCode);
    	// The language field is fixed to "en" instead of being taken from AppConfig.getLanguage().
    	mData.put("data", "en");
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void GetGameReview(Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetGameReview.name());
    	// data is also fixed to "en" here, after the checksum, which does not cover it.
    	addGDKParams(mData);
    	
    	mData.put("data", "en");
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void GetGameUserNotiList(Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetGameUserNotiList.name());
    	addGDKParams(mData);
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void DelGameUserNotiList(int nLastNotiNo, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.DelGameUserNotiList.name());
    	addGDKParams(mData);
    	
    	// The last notification number is sent as a decimal string, for example 42 becomes "42";
    	// data "Y" goes with it as a fixed flag.
    	mData.put("point", String.valueOf(nLastNotiNo));
    	mData.put("data", "Y");
    	
    	getResult(ServerUrl.URL_GDK.url(), mData, listener, errorListener);
    }
    
    public void GetLoginOtp(String sMode, String sId, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetLoginOtp.name());
    	// The muid and key entries are written again, so they are present even when getDefaultMap
    	// left them out.
    	mData.put("muid", mAccount.getUserMuid());
    	mData.put("key", mAccount.getUserKey());
    	mData.put("mode", sMode);
    	mData.put("id", sId);
    	
    	// A retry count of 0 means a failed or timed-out OTP request is not resent, and the error
    	// goes to the error listener after one attempt.
    	getResult(ServerUrl.URL_SDK.url(), mData, 0, 0, listener, errorListener);
    }
    
    public void GetJoinOtp(String sMode, String sId, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.GetJoinOtp.name());
    	mData.put("muid", mAccount.getUserMuid());
    	mData.put("key", mAccount.getUserKey());
    	mData.put("mode", sMode);
    	mData.put("id", sId);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, 0, 0, listener, errorListener);
    }
    
    public void CheckLoginOtp(String sMode, String sId, String sCode, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.CheckLoginOtp.name());
    	mData.put("muid", mAccount.getUserMuid());
    	mData.put("key", mAccount.getUserKey());
    	mData.put("mode", sMode);
    	mData.put("id", sId);
    	mData.put("data", sCode);
    	
    	// The OTP check calls use the same retry policy as the OTP requests, so a code is never
    	// submitted twice by Volley.
    	getResult(ServerUrl.URL_SDK.url(), mData, 0, 0, listener, errorListener);
    }
    
    public void CheckJoinOtp(String sMode, String sId, String sCode, Listener<String> listener, ErrorListener errorListener)
    {
    	Map<String, String> mData = getDefaultMap(SelterixServerCommand.CheckJoinOtp.name());
    	mData.put("muid", mAccount.getUserMuid());
    	mData.put("key", mAccount.getUserKey());
    	mData.put("mode", sMode);
    	mData.put("id", sId);
    	mData.put("data", sCode);
    	
    	getResult(ServerUrl.URL_SDK.url(), mData, 0, 0, listener, errorListener);
    }
}
