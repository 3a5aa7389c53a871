/*
 * Bridges a Unity game to the native SDK. Unity calls SendMsg with a command name and a JSON
 * parameter string, which is parsed into a map, tagged with the command and sent either straight
 * to SelterixManager by the command's numeric type or through a per-command switch. Commands that
 * open UI post a numbered empty message to the static Handler, which then calls UnityController;
 * the URL, SNS id or friend muid those screens need wait in static fields between the post and the
 * handling. Setup calls store shared configuration in AppConfig and static fields, and purchase
 * payloads saved to preferences are later replayed as coupon commands.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point that routes string commands from the Unity side to SelterixManager and
 * UnityController. All state is static, so initSelterix must run before any other call, or
 * mSelterixManager and mUnityController are still null.
 */
public class Selterix {

    /**
     * Created in initSelterix from the activity; every command path dereferences it, so calls made
     * before that throw NullPointerException.
     */
    private static SelterixManager mSelterixManager;
    
    private static UnityController mUnityController;
    /**
     * Last connectivity state reported to Unity; starting at true means an initial "connected"
     * event produces no message.
     */
    private static boolean mIsConnect = true;
    
    /**
     * Kept so the no-argument initFacebook can rebuild the same configuration later.
     */
    private static String appId;
    private static Permission[] permissions;
    private static String appNameSpace;
    // Runs UI-related commands on the handler's thread
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each code matches the one SendMsg posts for a command. Codes 8, 9, 12 and 13 read a
            // static field written just before the post, so if two such commands arrive before the
            // first is handled, both handlers see the later value.
            switch(msg.what) {
                case 1:
                    mSelterixManager.InitializeCheck();
                    break;
                case 2:
                    mSelterixManager.Initialize();
                    break;
                case 3:
                    mUnityController.ShowLoginDialog();
                    break;
                case 4:
                    mUnityController.logout();
                    break;
                case 5:
                    mUnityController.ShowSelterix();
                    break;
                case 6:
                    mUnityController.ShowExitDialog();
                    break;
                case 7:
                    mUnityController.ShowInviteEvent();
                    break;
                case 8:
                    mUnityController.ShowSimpleWebView(simpleUrl);
                    break;
                case 9:
                    mUnityController.ShowSimpleEventView(simpleUrl);
                    break;
                case 10:
                    mUnityController.showEventView();
                    break;
                case 11:
                    mUnityController.ShowReviewDialog();
                    break;
                case 12:
                    mUnityController.showInviteDialog(inviteSNSId);
                    break;
                case 13:
                    mUnityController.addFriend(addFriendMuid);
                    break;
                case 15:
                    mSelterixManager.getGameUserFriend();
                    break;
            }
        }
    };
    
    /**
     * Stores the id both here and in AppConfig.FacebookAppId, then installs a global
     * SimpleFacebook configuration with the namespace and a fixed set of four permissions.
     */
    public static void initFacebook (String sAppId, String sNameSpace) {
        appId = sAppId;
        AppConfig.FacebookAppId = sAppId;
        appNameSpace = sNameSpace;
        
        // Set permissions
        permissions = new Permission[] { Permission.USER_PHOTOS, Permission.EMAIL,
                Permission.PUBLIC_PROFILE, Permission.USER_FRIENDS };
        
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
        .setAppId(appId)
        .setNamespace(appNameSpace)
        .setPermissions(permissions)
        .build();
        
        SimpleFacebook.setConfiguration(configuration);
        
    }
    
    /**
     * Reapplies the last configuration, and does nothing if the two-argument form has never run,
     * because appId is still null.
     */
    public static void initFacebook () {
        if(appId!= null) {
            initFacebook(appId, appNameSpace);
        }
    }
    
    public static void initTwitter (String sTwitterKey, String sTwitterSecret) {
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(sTwitterKey, sTwitterSecret);
        // Uses AppConfig.MainActivity, so initSelterix must come first or Fabric gets a null
        // context.
        Fabric.with(AppConfig.MainActivity, new Twitter(authConfig));
    }
    
    /**
     * Sets the activity that later preference, notification and Fabric calls use; the cast throws
     * ClassCastException unless the activity implements UnityMessageListener.
     */
    public static void initSelterix (Activity activity) {
        AppConfig.MainActivity = activity;
        mSelterixManager = SelterixManager.getInstance((UnityMessageListener) activity);
        mUnityController = UnityController.getInstance();
    }
    
    public static void setServerMode (SelterixServerType mode) {
        AppConfig.SERVER_MODE = mode;
    }
    
    public static void setUpdateURL (String url) {
        AppConfig.defaultUpdateUrl = url;
    }
    /**
     * Parses the parameters, attaches the command, extracts gcd, then chooses a route from the
     * command's type, and only for types other than 0, 1, 2 and 6 from the command itself.
     */
    public static void SendMsg (String sCmd, String sParams){
        DebugM.Log("명령 : ", sCmd, "파라미터 : ", sParams);
        Map<String, String> mData;
        mData = JSONHelper.getMapFromString(sParams);

        
        // The command name travels inside the same map, so whatever receives the map also sees
        // which command it came from.
        mData.put("cmd", sCmd);
        
        // gcd is kept globally in AppConfig.Gcd and removed so it is not forwarded with the other
        // parameters.
        if(mData.containsKey("gcd")) {
            AppConfig.Gcd = mData.get("gcd");
            mData.remove("gcd");
        }
        
        SelterixServerCommand cmdSelterix = SelterixServerCommand.getCommand(sCmd);
        
        // For example, a command of type 2 goes to sendGDKMsgWithMuid, type 6 to sendLogMsg, and
        // types 0 and 1 both to sendGDKMsg; a command of any other type reaches the switch below.
        int nCmdType = SelterixServerCommand.getType(cmdSelterix);
        
        
        
        if(nCmdType == 0) {
            mSelterixManager.sendGDKMsg(mData);
        } else if(nCmdType == 1) {
            mSelterixManager.sendGDKMsg(mData);
        } else if(nCmdType == 2) {
            mSelterixManager.sendGDKMsgWithMuid(mData);
        } else if(nCmdType == 6) {
            mSelterixManager.sendLogMsg(mData);
        }else {
            
            // Most cases first hand the map to setMsgData so the later handler or manager call can
            // read it; AddCoupon, CheckGameStatus, AddReward and ShowNotiList do not.
            switch(cmdSelterix) {
            
            case InitSDK:
                mSelterixManager.setMsgData(mData);
                break;
            case InitializeCheck:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(1);
                break;
            case Initialize:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(2);
                break;
            case GetGameEnvironment:
                mSelterixManager.setMsgData(mData);
        
                
                // obj and method name the Unity target of the reply; they are copied into final
                // locals for the listener and removed from the map before the request is made.
                final String sEnvironmentObj = mData.get("obj");
                final String sEnvironmentMethod = mData.get("method");
                
                mData.remove("obj");
                mData.remove("method");
                
                Response.Listener<String> getGameEnvironmentListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        
                        mSelterixManager.sendUnityMsg(sEnvironmentObj, sEnvironmentMethod, response);
                        
                    }
            
                };
                
                mSelterixManager.GetGameEnvironment(getGameEnvironmentListener);
                
                break;
            case Login:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(3);
                break;
            case Logout:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(4);
                break;
            case ShowSelterix:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(5);
                break;
            case ShowExitDialog:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(6);
                break;
            case ShowInviteEvent:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(7);
                break;
            case ShowWebView:
                mSelterixManager.setMsgData(mData);
                
                // Read by handler code 8 when it runs, not at post time.
                simpleUrl = mData.get("data");
                mHandler.sendEmptyMessage(8);
                
                break;
            case InviteFriend:
                mSelterixManager.setMsgData(mData);
                UserAuthMode.getMode(mData.get("type"));
                inviteSNSId = mData.get("id");
                // The invite dialog is posted only when the current user mode equals the facebook
                // mode number; in any other mode the command ends here with no reply.
                if (mSelterixManager.getUserMode() == UserAuthMode.facebook.getNum()) {
                    DebugM.i("UserAuthMode.facebook");
                    mHandler.sendEmptyMessage(12);
                }
                break;
            case ShowGameBanner:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(10);
                break;
            case GetGameUserFriend:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(15);
                break;
            case AddUserFriend:
                mSelterixManager.setMsgData(mData);
                // Read by handler code 13 when that message is processed.
                addFriendMuid = mData.get("add_muid");
                mHandler.sendEmptyMessage(13);
                break;
            case ShowReview:
                mSelterixManager.setMsgData(mData);
                mHandler.sendEmptyMessage(11);
                break;
            case ShowSimpleEvent:
                mSelterixManager.setMsgData(mData);
                simpleUrl = mData.get("data");
                mHandler.sendEmptyMessage(9);
                break;
            case RestartApp:
                mSelterixManager.setMsgData(mData);                
                mSelterixManager.restartApp();
                break;
            case SetGameEnvironment:
                mSelterixManager.setMsgData(mData);
                // The server mode is always replaced, while the update URL changes only when the
                // key is present.
                AppConfig.SERVER_MODE = SelterixServerType.getType(mData.get("type"));
                
                if(mData.containsKey("update_url"))
                    AppConfig.defaultUpdateUrl = mData.get("update_url");
                
                // Once IGNORE_MAINTENANCE is true, this command cannot set it back to false: with
                // the flag false, "1" sets it true and any other value leaves it false; with the
                // flag true, the value is ignored.
                if(mData.containsKey("ignore_maintenance")) {
                    if(!AppConfig.IGNORE_MAINTENANCE) {
                        if(mData.get("ignore_maintenance").equals("1")) {
                            AppConfig.IGNORE_MAINTENANCE = true;                        
                        } else {
                            AppConfig.IGNORE_MAINTENANCE = false;
                        }
                    }
                } 
                
                // Unlike the maintenance flag, this one follows every message: "1" sets true and
                // any other value sets false.
                if(mData.containsKey("ignore_update")) {
                    if(mData.get("ignore_update").equals("1")) {
                        AppConfig.IGNORE_UPDATE = true;                        
                    } else {
                        AppConfig.IGNORE_UPDATE = false;
                    }
                }
                
                // An empty reply tells Unity the settings have been applied.
                mSelterixManager.sendUnityMsg("");
                
                
                break;
            case SetNetworkListener:
                mSelterixManager.setMsgData(mData);
                
                // Registers the Unity target for SendConnectMsg; until obj is set, connectivity
                // changes are neither reported nor recorded.
                mConObj = mData.get("obj");
                mConMethod = mData.get("method");
                
                break;
                
            case CheckGameStatus:
                
                // No setMsgData call here; the reply target comes only from these two captured
                // values.
                final String sStatusObj = mData.get("obj");
                final String sStatusMethod = mData.get("method");
                
                mData.remove("obj");
                mData.remove("method");
                
                Response.Listener<String> checkGameStatusListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        
                        Map<String, String> mResult;
                        mResult = JSONHelper.getMapFromResponse(response);
                        // Reply codes: "0" when the response can't be parsed into a map or the app
                        // is current, "1" under maintenance (plus the examine dialog), "2" when an
                        // update is needed (plus the update dialog).
                        if(mResult == null) {
                            DebugM.Log("널값임");
                            mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "0");
                        } else {
                            if(mResult.get("maintenance").equals("Y")) {
                                DebugM.Log("점검중임");
                                mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "1");
                                
                                mUnityController.ShowExamineDialog();
                                
                            } else {
                                DebugM.Log("request update url : " + mResult.get("update_url"));
                                // An empty update_url keeps the current default URL instead of
                                // clearing it.
                                if(!mResult.get("update_url").equals(""))
                                    AppConfig.defaultUpdateUrl = mResult.get("update_url");
                                
                                // Must be set before CompareAppVersion runs, since a negative
                                // result there is what marks the app as older and triggers code
                                // "2".
                                AppConfig.ServerVersion = mResult.get("version");
                                
                                if(AppConfig.CompareAppVersion()< 0) {
                                    DebugM.Log("업데이트 필요" + AppConfig.ServerVersion + ", " + AppConfig.getAppVersion());
                                    mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "2");
                                    
                                    mUnityController.ShowUpdateDialog();                                    
                                    
                                } else {
                                    
                                    mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "0");
                                }
                                
                            }
                        }
                                                
                        }
            
                    };
                    
                    mSelterixManager.GetGameInfo(checkGameStatusListener);
                    
                    break;
                    
            case SetReceiveNoti:
                mSelterixManager.setMsgData(mData);
                
                // "Y" stores true and any other value stores false under the same "noti" key that
                // GetReceiveNoti reads.
                Util.setAppPreferencesBoolean(AppConfig.MainActivity, "noti", mData.get("data").equals("Y"));
                
                break;
            case AddCoupon:
                DebugM.i("AddCoupon");
                // Only the coupon code is passed; the rest of the map is not stored or sent.
                mSelterixManager.addCoupon(mData.get("code"));
                
                break;
                
            case GetGameReview:
                mSelterixManager.setMsgData(mData);
                // Receives the whole map directly as well as through setMsgData.
                mSelterixManager.getGameReview(mData);
                break;
                
            case AddReward:
                // Overwrites any "data" parameter with "en" and sends the map straight to the
                // manager, whatever type the command has.
                mData.put("data", "en");
                mSelterixManager.sendGDKMsg(mData);
                break;
                
            case ShowNotiList:
                mSelterixManager.showNotiList();
                break;
                
            default:
                break;
            }
        }
    }
        
    /**
     * Forwards the result to the manager, which must already exist from initSelterix.
     */
    public static void onActivtyResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mSelterixManager.setActivityResult(activity, requestCode, resultCode, data);
    }
    
    public static String GetAppVersion() {
        return AppConfig.getAppVersion();
    }
    
    public static void UpdGameUserNotiId(String reg_id) {

        mSelterixManager.UpdGameUserNotiId(reg_id);
            
    }
    
    public static void addNoti(int nTime, String sTitle, String sMsg) {
        
        Bundle bData = new Bundle();
        bData.putInt("time", nTime);
        bData.putString("title", sTitle);
        bData.putString("msg", sMsg);
        
    }
    
    /**
     * Starts notifications only while the "noti" preference is enabled, which it is by default.
     */
    public static void StartNotification(int icon) {
        if(GetReceiveNoti(AppConfig.MainActivity)) {
            mUnityController.startNotification(icon);
        }
    }
    
    public static void StopNotification() {
        mUnityController.stopNotification();
    }
    
    public static boolean GetReceiveNoti(Activity activity) {
        // Returns true when the preference has never been stored, so notifications are on until
        // SetReceiveNoti turns them off.
        return Util.getAppPreferencesBoolean(activity, "noti", true);
    
    }
    
    public static String getMuid() {
        return mSelterixManager.getUserMuid();
    }
    
    public static String getGameCode() {
        return mSelterixManager.getGameCode();
    }
    
    
    private static String mConObj;
    private static String mConMethod;
    
    /**
     * Reports only changes of state. With mIsConnect true, a call with false sends "off" and
     * records false, a second false sends nothing, and a later true sends "on".
     */
    public static void SendConnectMsg(boolean isConnect) {
        if(!Util.isNull(mConObj)) {
            
            if(isConnect != mIsConnect) {
        
                if(isConnect) {
                    mSelterixManager.sendUnityMsg(mConObj, mConMethod, "on");
                } else {
                    mSelterixManager.sendUnityMsg(mConObj, mConMethod, "off");
                }
            }
            
            mIsConnect = isConnect;
        }
    }
    
    private static String addFriendMuid;
    private static String inviteSNSId;
    private static String simpleUrl;
    private static NetworkReceiver mNetworkReceiver;
    private static IntentFilter mIntentFilter;
    
    public static void setIgnoreMantenance(boolean isIgnore) {
        AppConfig.IGNORE_MAINTENANCE = isIgnore;
    }
    
    /**
     * Created once and then reused, so registering and unregistering the receiver act on the same
     * object.
     */
    public static NetworkReceiver getNetworkReceiver() {
        if(mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();        
        }
        return mNetworkReceiver;
    }
    
    public static IntentFilter getIntentFilter() {
        
        if(mIntentFilter == null) {
            // Matches the system broadcast sent when network connectivity changes.
            mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        return mIntentFilter;
    }
    public static void setDisableLog(boolean isDisable) {
        AppConfig.IGNORE_LOG = isDisable;
    }
    public static void setIgnoreUpdate(boolean isUpdate) {
        AppConfig.IGNORE_UPDATE = isUpdate;
    }    
    
    /**
     * Appends to the stored list: an empty payload is ignored, the first one is stored as is, and
     * a later one is joined with a backquote, so saving "A" then "B" leaves "A`B".
     */
    public static void savePayload(String sPayload) {
        
        if(!sPayload.equals("")) {
            
            String sSavedPayload = Util.getAppPreferencesString(AppConfig.MainActivity, "payload", "");
            if(sSavedPayload.equals("")) {
                Util.setAppPreferences(AppConfig.MainActivity, "payload", sPayload);
            } else {
                sSavedPayload += "`" + sPayload;
                
                Util.setAppPreferences(AppConfig.MainActivity, "payload", sSavedPayload);
            }            
            // `로 구분
        }
        
    }
    
    public static void processPayload() {
        
        
         
         String sSavedPayload = Util.getAppPreferencesString(AppConfig.MainActivity, "payload", "");
         if(!sSavedPayload.equals("")) {
             
             // Each piece is replayed through SendMsg as an AddCoupon command whose parameters are
             // {"code": piece}, so "A`B" gives two commands, with codes "A" and "B".
             String[] payloads = sSavedPayload.split("`");
             
             for(int i = 0; i < payloads.length; i++) {
                 Map<String, String> params = new HashMap<String, String>();
                 params.put("code", payloads[i]);
                 SendMsg("AddCoupon", JSONHelper.getStringFromMap(params));
             }
             
             // Cleared only after every piece has been passed to SendMsg, so the same payloads are
             // not replayed on the next call.
             Util.setAppPreferences(AppConfig.MainActivity, "payload", "");
          // `로 구분
         }
         
     }
}
