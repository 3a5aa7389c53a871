/*
 * Drives the SDK through Selterix.SendMsg as Unity would, and checks the JSON replies the host
 * activity records, what the local server then holds and the static settings in AppConfig. Several
 * tests start from ready(), which leaves a guest signed in; the data helper sends one command,
 * takes the next unread reply and asserts its result is 1. Other tests call the networking,
 * version and JSON helpers directly to pin their edge cases: a refused key or checksum, malformed
 * versions and bodies that are not JSON.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.selterix.stubs.SelterixServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Issue 3: the pass-through commands, the commands on the value types and helpers, and their rules. */
public class SelterixCommandsTest extends SdkCase {
    /**
     * The muid the server puts in a reply when a command arrives without a user's muid and key, as
     * the GetGameCashItemList check shows.
     */
    private static final String DUMMY = "DUMMYDUMMYDUMMYDUMMYDUMMYDUMMYDU";

    /**
     * Sends a command, reads the next reply that reaches Unity and fails unless its result is 1,
     * with the whole reply as the message; returns the data object, or null when data is missing
     * or not an object.
     */
    private JSONObject data(String sCmd, String sJson) throws Exception {
        send(sCmd, sJson);
        JSONObject reply = new JSONObject(reply());
        assertEquals(reply.toString(), 1, reply.getInt("result"));
        return reply.optJSONObject("data");
    }

    @Test
    public void passThroughGroupsReachTheirAddressesAndReceivers() throws Exception {
        String sMuid = ready();
        // SendMessage replies to the obj and method named in its own JSON, so the last reply's
        // receiver must be Game, and its data carries the signed-in muid, the data that was sent
        // and the game code set by InitSDK.
        JSONObject sent = data("SendMessage", "{\"obj\":\"Game\",\"method\":\"OnSend\",\"data\":\"hi\"}");
        assertEquals("Game", replies.get(replies.size() - 1)[0]);
        assertEquals(sMuid, sent.getString("muid"));
        assertEquals("hi", sent.getString("data"));
        assertEquals("G1", sent.getString("gcd"));
        // An unknown command still gets result 1, with the command's name echoed back in data.cmd.
        assertEquals("NoSuchCommand", data("NoSuchCommand", "{}").getString("cmd"));
        // Without muid and key the reply carries DUMMY; with the signed-in user's muid and current
        // key it carries that muid.
        assertEquals(DUMMY, data("GetGameCashItemList", "{}").getString("muid"));
        assertEquals(sMuid, data("GetGameCashItemList", "{\"muid\":\"" + sMuid + "\",\"key\":\""
                + Account.getInstance().getUserKey() + "\"}").getString("muid"));
        // Only the result of AddPurchaseProcessLog is checked, by data() itself.
        data("AddPurchaseProcessLog", "{\"data\":\"p1\"}");
        // AddReward's reply data is en, not the x that was sent.
        assertEquals("en", data("AddReward", "{\"data\":\"x\"}").getString("data"));
    }

    @Test
    public void serverRefusesAWrongKeyOrChecksum() throws Exception {
        ready();
        // Only the key held in Account changes, so the next command goes out with a key the server
        // refuses, answered with result -2.
        Account.getInstance().setUserKey("wrong");
        send("SendMessage", "{}");
        assertEquals(-2, new JSONObject(reply()).getInt("result"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "GetGamePlayPoint");
        params.put("gcd", "G1");
        params.put("timestamp", Util.getTimeStamp());
        // The checksum is built over G2 while the request says gcd G1, so the checksum the server
        // computes cannot match and it answers -4.
        params.put("checksum", Util.getCheckSum("GetGamePlayPoint", "G2", "null", "null", params.get("timestamp")));
        final String[] answer = new String[1];
        // Calls NetworkManager directly rather than through SendMsg, so the response text lands in
        // answer[0]; waitFor pumps the main looper until it arrives.
        NetworkManager.getInstance().getResult(ServerUrl.URL_GDK.url(), params, r -> answer[0] = r, Util.commonErrorListener);
        waitFor(() -> answer[0] != null);
        assertEquals(-4, JSONHelper.getIntFromJSONString(answer[0], "result"));
    }

    @Test
    public void initSdkAndEnvironment() throws Exception {
        // InitSDK only records the game code; nobody is signed in yet, so getMuid is null.
        send("InitSDK", "{\"gcd\":\"G7\"}");
        assertEquals("G7", Selterix.getGameCode());
        assertNull(Selterix.getMuid());
        // Starting from live shows that the type dev sent in SetGameEnvironment takes effect.
        Selterix.setServerMode(SelterixServerType.live);
        send("SetGameEnvironment", "{\"obj\":\"Sdk\",\"method\":\"OnEnv\",\"type\":\"dev\",\"update_url\":\"market://x\","
                + "\"ignore_maintenance\":\"1\",\"ignore_update\":\"1\"}");
        // SetGameEnvironment answers with an empty message.
        assertEquals("", reply());
        assertEquals(SelterixServerType.dev, AppConfig.SERVER_MODE);
        assertEquals("market://x", AppConfig.defaultUpdateUrl);
        assertTrue(AppConfig.IGNORE_MAINTENANCE && AppConfig.IGNORE_UPDATE);
        // Only setIgnoreMantenance clears the maintenance latch.
        send("SetGameEnvironment", "{\"type\":\"dev\",\"ignore_maintenance\":\"0\",\"ignore_update\":\"0\"}");
        reply();
        assertTrue(AppConfig.IGNORE_MAINTENANCE);
        assertFalse(AppConfig.IGNORE_UPDATE);
        // These setters change the flags directly, with no command and no reply.
        Selterix.setIgnoreMantenance(false);
        Selterix.setIgnoreUpdate(true);
        assertFalse(AppConfig.IGNORE_MAINTENANCE);
        assertTrue(AppConfig.IGNORE_UPDATE);
        Selterix.setUpdateURL("market://y");
        assertEquals("market://y", AppConfig.defaultUpdateUrl);
        // GetAppVersion and the code in GetGameEnvironment both report the app's version, 1.0.0
        // here.
        assertEquals("1.0.0", Selterix.GetAppVersion());
        assertEquals("1.0.0", data("GetGameEnvironment", "{}").getString("code"));
    }

    @Test
    public void checkGameStatusRepliesAndOpensTheDialog() throws Exception {
        send("InitSDK", "{\"gcd\":\"G1\"}");
        // With the server's version equal to the app's and no maintenance, the status is 0.
        assertEquals("{\"result\":\"1\",\"message\":\"success\",\"data\":\"0\"}", status());
        // A newer server version yields 2, opens the update dialog and takes the server's
        // update_url as the default.
        SelterixServer.game().put("version", "1.0.1");
        SelterixServer.game().put("update_url", "market://new");
        assertTrue(status().contains("\"data\":\"2\""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("market://new", AppConfig.defaultUpdateUrl);
        // Dismissed so that the next isShowing check can only pass for a newly opened dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // Maintenance Y yields 1 although the server version is still newer, so maintenance wins
        // over the update.
        SelterixServer.game().put("maintenance", "Y");
        assertTrue(status().contains("\"data\":\"1\""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sends CheckGameStatus and returns the whole reply text, not just its data.
     */
    private String status() throws Exception {
        send("CheckGameStatus", "{\"obj\":\"Sdk\",\"method\":\"OnStatus\"}");
        return reply();
    }

    @Test
    public void couponsRewardsNotificationSettingsAndPayloads() throws Exception {
        String sMuid = ready();
        // Three coupons reach the server by two routes: C1 by command, C2 and C3 saved as payloads
        // and then processed.
        SelterixServer.addCoupon("C1");
        SelterixServer.addCoupon("C2");
        SelterixServer.addCoupon("C3");
        send("AddCoupon", "{\"code\":\"C1\"}");
        // savePayload joins codes with a backtick and skips an empty one, giving C2`C3.
        Selterix.savePayload("C2");
        Selterix.savePayload("");
        Selterix.savePayload("C3");
        assertEquals("C2`C3", Util.getAppPreferencesString(host, "payload", ""));
        // processPayload sends each saved code and clears the preference at once.
        Selterix.processPayload();
        assertEquals("", Util.getAppPreferencesString(host, "payload", ""));
        Selterix.UpdGameUserNotiId("reg-1");
        // The requests run asynchronously, so waitFor pumps the looper until all three coupons
        // show as used by this muid and the notification id is stored.
        waitFor(() -> SelterixServer.couponUsed("C1", sMuid) && SelterixServer.couponUsed("C3", sMuid)
                && SelterixServer.couponUsed("C2", sMuid) && "reg-1".equals(SelterixServer.user(sMuid).get("noti_id")));
        // Notifications default to on; SetReceiveNoti with N turns them off.
        assertTrue(Selterix.GetReceiveNoti(host));
        send("SetReceiveNoti", "{\"data\":\"N\"}");
        assertFalse(Selterix.GetReceiveNoti(host));
        // ShowNotiList must only complete without throwing; nothing it shows is checked.
        send("ShowNotiList", "{}");
    }

    @Test
    public void networkListenerHearsChangesOnly() throws Exception {
        send("InitSDK", "{\"gcd\":\"G1\"}");
        // The receiver is called directly with a connectivity intent instead of a system
        // broadcast.
        NetworkReceiver receiver = Selterix.getNetworkReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(host, change);
        send("SetNetworkListener", "{\"obj\":\"Net\",\"method\":\"OnNet\"}");
        // A change before SetNetworkListener, and one that leaves connectivity as it was, both
        // send nothing to Unity.
        receiver.onReceive(host, change);
        assertTrue(replies.isEmpty());
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network reads as off; a connected Wi-Fi network then reads as on.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(host, change);
        assertEquals("off", reply());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(host, change);
        assertEquals("on", reply());
    }

    @Test
    public void disabledLogWritesNothing() throws Exception {
        // With logging disabled before InitSDK, nothing is written under the SDK's debug tag.
        Selterix.setDisableLog(true);
        ShadowLog.clear();
        send("InitSDK", "{\"gcd\":\"G1\"}");
        assertTrue(ShadowLog.getLogsForTag(AppConfig.DEBUG_TAG).isEmpty());
    }

    @Test
    public void compareAppVersion() {
        // CompareAppVersion gives -1 when the server's version is newer than GAME_VERSION, 1 when
        // equal and 2 when older.
        AppConfig.GAME_VERSION = "1.2.3";
        String[][] cases = { { "1.2.4", "-1" }, { "1.2.3", "1" }, { "1.1.9", "2" } };
        for (String[] c : cases) {
            AppConfig.ServerVersion = c[0];
            assertEquals(c[0], Integer.parseInt(c[1]), AppConfig.CompareAppVersion());
        }
        // A four-part game version counts as newer than three-part 1.2.3, giving 2; a non-numeric
        // part, or two-part versions on both sides, give -99.
        AppConfig.GAME_VERSION = "1.2.3.1";
        AppConfig.ServerVersion = "1.2.3";
        assertEquals(2, AppConfig.CompareAppVersion());
        AppConfig.ServerVersion = "1.2.x";
        assertEquals(-99, AppConfig.CompareAppVersion());
        AppConfig.GAME_VERSION = "1.2";
        AppConfig.ServerVersion = "1.2";
        assertEquals(-99, AppConfig.CompareAppVersion());
    }

    @Test
    public void envelopeParsing() {
        // A result other than 1 makes getMapFromResponse return null even when data is present.
        assertNull(JSONHelper.getMapFromResponse("{\"result\":-1,\"message\":\"no\",\"data\":{\"a\":\"b\"}}"));
        assertEquals("b", JSONHelper.getMapFromResponse("{\"result\":1,\"data\":{\"a\":\"b\"}}").get("a"));
        // Each object of the data array becomes a map of string values, so the number 2 reads as
        // "2"; data that is not an array gives null.
        assertEquals("2", JSONHelper.getListFromResponse("{\"result\":1,\"data\":[{\"a\":1},{\"a\":2}]}").get(1).get("a"));
        assertNull(JSONHelper.getListFromResponse("{\"result\":1,\"data\":\"x\"}"));
        // Unparseable text gives null, an empty string an empty map, and getIntFromJSONString
        // answers 0 for a body that is not JSON.
        assertNull(JSONHelper.getMapFromString("not json"));
        assertTrue(JSONHelper.getMapFromString("").isEmpty());
        assertEquals(0, JSONHelper.getIntFromJSONString("<html>", "result"));
    }

    @Test
    public void quickJoinSendsA40CharacterDeviceId() throws Exception {
        // The guest join stores the device id as the user's id; with a MAC address present it is
        // 40 characters long.
        String sId = SelterixServer.user(ready()).get("id");
        assertEquals("2020000000000b12at3d9e1f5i2lg39j0z4c7q1e", sId);
    }

    @Test
    public void deviceIdWithoutMacOrShortStillSends() throws Exception {
        // Without a MAC address the id is shorter, 28 characters, and the join still goes through.
        WifiManager wm = (WifiManager) host.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setMacAddress(null); // Wi-Fi off
        shadowOf(wm).setConnectionInfo(info);
        String sMuid = ready();
        assertEquals("2b12at3d9e1f5i2lg39j0z4c7q1e", SelterixServer.user(sMuid).get("id"));
        // A device id of A1000 and an unsent log are set before the second Initialize; waitFor
        // passes once that Initialize has sent the log and emptied the preference.
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000");
        Util.setAppPreferences(host, "log", "unsent");
        send("Initialize", "{\"obj\":\"Sdk\",\"method\":\"OnInit\"}"); // the saved login sends the log
        waitFor(() -> Util.getAppPreferencesString(host, "log", "").isEmpty());
    }
}
