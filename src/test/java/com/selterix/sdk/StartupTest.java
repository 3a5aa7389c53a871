/*
 * Drives the SDK's start-up and account commands through send, the way Unity calls them, and
 * checks what each one produces: dialogs, started activities, saved preferences, scheduled alarms
 * and replies. Each test sets the server's state through SelterixServer before the command. Most
 * tests begin with ready(), whose result is the current user's muid and is compared later. Dialogs
 * are looked up as the latest AlertDialog Robolectric has recorded, so every check reads whichever
 * dialog was shown last. Each click is followed by idle() before the asserts read the outcome.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.selterix.stubs.SelterixServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up and the account (issue 5): InitializeCheck, Initialize, Login, Logout, RestartApp, ShowExitDialog. */
public class StartupTest extends SdkCase {
    /**
     * Receiver JSON passed as the command's argument; obj and method name where the reply goes, as
     * the entries in replies show.
     */
    private static final String UNITY = "{\"obj\":\"Sdk\",\"method\":\"On\"}";

    /**
     * This is null until some AlertDialog has been shown, which is why tests poll it with waitFor
     * before message() or click() use it.
     */
    private AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        // AlertDialog puts its message in the platform's android.R.id.message view, so this reads
        // the text the user sees.
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int nButton) {
        alert().getButton(nButton).performClick();
        idle();
    }

    private String muid(String sReply) throws Exception {
        // Expects a reply shaped like {"data":{"muid":...}}. If either key is missing, a
        // JSONException is thrown and the test fails.
        return new JSONObject(sReply).getJSONObject("data").getString("muid");
    }

    @Test
    public void initializeCheckRetriesWithoutNetwork() throws Exception {
        send("InitSDK", "{\"gcd\":\"G1\"}");
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the check cannot go on and offers a retry. The original info is
        // kept so it can be restored before the retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        send("InitializeCheck", UNITY);
        assertEquals(host.getString(R.string.str_retry), message());
        // The network is restored before the click, so the retry behind the positive button finds
        // it and ends with an empty reply.
        shadowOf(cm).setActiveNetworkInfo(info);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", reply());
    }

    @Test
    public void maintenanceShowsTheNoticeAndQuits() throws Exception {
        SelterixServer.game().put("maintenance", "Y");
        SelterixServer.game().put("notice", "Back at noon");
        SelterixServer.game().put("link", "http://notice");
        send("InitSDK", "{\"gcd\":\"G1\"}");
        // With the ignore flag set, the same maintenance state passes the check silently. With the
        // flag cleared, the notice dialog appears instead.
        Selterix.setIgnoreMantenance(true);
        send("InitializeCheck", UNITY);
        assertEquals("", reply());
        Selterix.setIgnoreMantenance(false);
        send("InitializeCheck", UNITY);
        waitFor(() -> alert() != null);
        assertEquals("Back at noon", message());
        // The negative button opens the notice link and finishes the host activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://notice", shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void olderVersionOpensTheUpdate() throws Exception {
        SelterixServer.game().put("version", "1.2.0");
        SelterixServer.game().put("update_url", "market://up");
        send("InitSDK", "{\"gcd\":\"G1\"}");
        // As with maintenance, the ignore flag lets the check pass despite the server's version
        // and update link. Clearing it brings up the update prompt.
        Selterix.setIgnoreUpdate(true);
        send("InitializeCheck", UNITY);
        assertEquals("", reply());
        Selterix.setIgnoreUpdate(false);
        send("InitializeCheck", UNITY);
        waitFor(() -> alert() != null);
        assertEquals(host.getString(R.string.str_update_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://up", shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void termsAgreeFromThePageGoesOnOnTheMainThread() throws Exception {
        TermsDialog terms = new TermsDialog();
        // A one-slot array lets the lambda record which looper ran the agree listener.
        final Looper[] told = new Looper[1];
        terms.setAgreeListener(dialog -> told[0] = Looper.myLooper());
        terms.show();
        // TermsAgree is called off the main thread here. join() waits for that thread, and idle()
        // then runs whatever it posted, so the listener must have been moved onto the main looper
        // for the assert to hold.
        Thread bridge = new Thread(terms::TermsAgree); // the page's bridge thread
        bridge.start();
        bridge.join();
        idle();
        assertEquals(Looper.getMainLooper(), told[0]);
        assertFalse(terms.isShowing());
    }

    @Test
    public void savedUserSkipsTermsAndQuickJoin() throws Exception {
        String sMuid = ready();
        Account.getInstance().ClearUser(); // as after a new start: only the saved login is left
        send("Initialize", UNITY);
        waitFor(() -> GuestLoginDialog.getInstance().isShowing());
        // Closing the quick-join page still replies empty and leaves the saved user as the current
        // one.
        page(GuestLoginDialog.getInstance(), "ClosePopup");
        assertEquals("", reply());
        assertEquals(sMuid, Selterix.getMuid());
    }

    @Test
    public void blockedUserGetsSupport() throws Exception {
        SelterixServer.block(ready());
        send("Initialize", UNITY);
        waitFor(() -> alert() != null);
        assertEquals(host.getString(R.string.str_user_block), message());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button on the block notice opens the support page at URL_MAIN_MANTOMAN.
        assertEquals(ServerUrl.URL_MAIN_MANTOMAN.url(), shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("", reply());
    }

    @Test
    public void refusedSavedLoginRepliesEmpty() throws Exception {
        ready();
        // Overwriting the saved login key with a value the server does not know makes Initialize
        // fail, and it replies empty.
        Util.setAppPreferences(host, "loginkey", "stale");
        send("Initialize", UNITY);
        assertEquals("", reply());
    }

    @Test
    public void loginDialogGoesOnClosesOrSwitchesUser() throws Exception {
        String sMuid = ready();
        send("Login", UNITY);
        // A guest login keeps the current user, so its reply carries the same muid.
        page(GuestLoginDialog.getInstance(), "GuestLogin");
        assertEquals(sMuid, muid(reply()));
        send("Login", UNITY);
        page(GuestLoginDialog.getInstance(), "ClosePopup");
        assertEquals("", reply());
        String sOther = SelterixServer.addUser("Ann");
        SelterixServer.addSnsIdentity(2, "ann@x.io", "pw", sOther);
        send("Login", UNITY);
        page(GuestLoginDialog.getInstance(), "Login", "ann@x.io", "bad");
        // settle() lets the refused login finish before checking that the current user is
        // unchanged.
        settle();
        assertEquals(sMuid, Selterix.getMuid());
        page(GuestLoginDialog.getInstance(), "Login", "ann@x.io", "pw");
        assertEquals(sOther, muid(reply()));
        assertFalse(GuestLoginDialog.getInstance().isShowing());
        // A successful switch is saved as loginmuid and puts the account in email mode.
        assertEquals(sOther, Util.getAppPreferencesString(host, "loginmuid", ""));
        assertEquals(UserAuthMode.email.getNum(), Account.getInstance().getUserMode());
        waitFor(() -> "Ann".equals(Account.getInstance().getUserNick())); // the server's user info
        assertEquals(SelterixServer.user(sOther).get("mucd"), Account.getInstance().getUserMucd());
        assertEquals(4, replies.size()); // the listener did not reply again
    }

    @Test
    public void logoutClearsTheUserAndRestarts() throws Exception {
        ready();
        send("Logout", UNITY);
        // The default "x" shows that an empty string was actually stored, rather than the key
        // being absent.
        assertEquals("", Util.getAppPreferencesString(host, "loginmuid", "x"));
        assertEquals("N", Util.getAppPreferencesString(host, "Terms", ""));
        assertTrue(host.isFinishing());
        AlarmManager am = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);
        // Logout both finishes the host and schedules an alarm, which is how the restart is
        // checked.
        assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
    }

    @Test
    public void restartAppSchedulesTheHost() throws Exception {
        send("RestartApp", UNITY);
        AlarmManager am = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getNextScheduledAlarm() != null);
        assertTrue(host.isFinishing());
    }

    @Test
    public void exitDialogQuitsOnYesOnly() throws Exception {
        send("ShowExitDialog", UNITY);
        // The negative button replies empty and leaves the host running; only the positive button
        // finishes it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", reply());
        assertFalse(host.isFinishing());
        send("ShowExitDialog", UNITY);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }
}
