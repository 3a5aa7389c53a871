/*
 * Checks the views and notifications Unity can open through send: a plain web view, event pages,
 * the banner queue, review prompts, friend adds and posted notifications. Event pages are found
 * through ShadowDialog's latest dialog, and the WebView is taken as the first child of its content
 * root. page(dialog, "ClosePopup") acts as the page's own close call. Server state is set and read
 * through SelterixServer. Where the SDK finishes its work later, tests wait with waitFor or settle
 * before asserting.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selterix.stubs.SelterixServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Unity's views and notifications (issue 6). */
public class ViewsTest extends SdkCase {
    /**
     * Server address prefixed to the event pages the SDK builds itself, such as the banner and
     * invite pages.
     */
    private static final String DEV = SelterixServerType.dev.getAddress();

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    // The page the event view on top shows.
    private String eventUrl() {
        // Assumes the event dialog's content holds the WebView as its first child. If another
        // dialog is on top, the cast here fails.
        ViewGroup content = (ViewGroup) dialog().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private void click(int nButton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(nButton).performClick();
        idle();
    }

    @Test
    public void webViewClosesByItsBackImage() throws Exception {
        send("ShowWebView", "{\"obj\":\"V\",\"method\":\"On\",\"data\":\"http://page\"}");
        WebView web = (WebView) dialog().findViewById(R.id.selterixSingleWebViewActionbar);
        assertEquals("http://page", shadowOf(web).getLastLoadedUrl());
        // The action bar's left image closes the web view, and the close replies empty.
        dialog().findViewById(R.id.actionbar_left).performClick();
        idle();
        assertEquals("", reply());
    }

    @Test
    public void simpleEventClosesByItsPage() throws Exception {
        send("ShowSimpleEvent", "{\"obj\":\"V\",\"method\":\"On\",\"data\":\"http://event\"}");
        assertEquals("http://event", eventUrl());
        page(dialog(), "ClosePopup");
        assertEquals("", reply());
    }

    @Test
    public void bannersShowOneAfterAnother() throws Exception {
        ready();
        // A second banner is queued after the server's first, so closing the first must load this
        // one in the same dialog.
        SelterixServer.banners().add("http://b2");
        send("ShowGameBanner", "{\"obj\":\"V\",\"method\":\"On\"}");
        waitFor(() -> dialog() instanceof UnityController.EventDialog);
        assertEquals(DEV + "/page/event/banner1.html", eventUrl());
        page(dialog(), "ClosePopup");
        assertEquals("http://b2", eventUrl());
        // Only one reply so far, even though a banner has closed: while another banner remains,
        // ShowGameBanner does not reply.
        assertEquals(1, replies.size());
        page(dialog(), "ClosePopup");
        assertEquals("", reply());
    }

    @Test
    public void noBannersReplyAtOnce() throws Exception {
        ready();
        // With an empty banner list the command replies empty at once and opens no event dialog.
        SelterixServer.banners().clear();
        send("ShowGameBanner", "{\"obj\":\"V\",\"method\":\"On\"}");
        assertEquals("", reply());
        assertFalse(dialog() instanceof UnityController.EventDialog);
    }

    @Test
    public void inviteEventShowsItsPage() throws Exception {
        ready();
        send("ShowInviteEvent", "{\"obj\":\"V\",\"method\":\"On\"}");
        waitFor(() -> dialog() instanceof UnityController.EventDialog);
        assertEquals(DEV + "/page/event/invite.html", eventUrl());
        page(dialog(), "ClosePopup");
        assertEquals("", reply());
    }

    @Test
    public void reviewYesOpensTheStoreAndRecordsIt() throws Exception {
        String sMuid = ready();
        // This URL is what the positive review button opens.
        Selterix.setUpdateURL("market://game");
        send("ShowReview", "{\"obj\":\"V\",\"method\":\"On\"}");
        // Declining replies empty and records nothing on the server.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", reply());
        assertFalse(SelterixServer.reviewed(sMuid));
        send("ShowReview", "{\"obj\":\"V\",\"method\":\"On\"}");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", reply());
        assertEquals("market://game", shadowOf(host).getNextStartedActivity().getDataString());
        // The server record is written after the click returns, so the test polls for it.
        waitFor(() -> SelterixServer.reviewed(sMuid));
    }

    @Test
    public void gameReviewAsksUntilDeclined() throws Exception {
        ready();
        send("SetGameEnvironment", "{\"obj\":\"Env\",\"method\":\"OnEnv2\",\"type\":\"dev\"}");
        send("GetGameReview", "{\"obj\":\"V\",\"method\":\"On\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", reply());
        // The reply goes to the GetGameReview receiver (V, On), not the one SetGameEnvironment was
        // given.
        assertArrayEquals(new String[] { "V", "On", "" }, replies.get(replies.size() - 1)); // its own receiver
        send("GetGameReview", "{\"obj\":\"V\",\"method\":\"On\"}");
        settle();
        // After a decline, asking again shows no new prompt, so the latest dialog is still the
        // first one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, host.getSharedPreferences(host.getPackageName(), 0).getInt("reviewdate", 0));
    }

    @Test
    public void gameReviewSilentWhenReviewed() throws Exception {
        String sMuid = ready();
        // Marking the review done first means GetGameReview finds the user reviewed and shows no
        // prompt.
        SelterixManager.getInstance().setReview();
        waitFor(() -> SelterixServer.reviewed(sMuid));
        send("GetGameReview", "{\"obj\":\"V\",\"method\":\"On\"}");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addUserFriendFetchesTheFriend() throws Exception {
        String sMuid = ready();
        String sBob = SelterixServer.addUser("Bob");
        // The friend to add is named by add_muid in the command's JSON.
        send("AddUserFriend", "{\"obj\":\"V\",\"method\":\"On\",\"add_muid\":\"" + sBob + "\"}");
        waitFor(() -> Account.getInstance().getFriend(sBob) != null);
        assertEquals("Bob", Account.getInstance().getFriend(sBob).mNickname);
        // Along with fetching the friend's details, the add leaves the pair in state "N" on the
        // server.
        assertEquals("N", SelterixServer.friendState(sMuid, sBob));
    }

    @Test
    public void notificationsPostedDeletedAndCancelled() throws Exception {
        String sMuid = ready();
        SelterixManager.getInstance().SendGameUserNoti(sMuid, "T1", "M1");
        SelterixManager.getInstance().SendGameUserNoti(sMuid, "T2", "M2");
        waitFor(() -> SelterixServer.notiCount(sMuid) == 2);
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        Selterix.StartNotification(android.R.drawable.ic_dialog_info);
        // Starting notifications posts both server messages and removes them from the server, so
        // both counts are checked together.
        waitFor(() -> shadowOf(nm).size() == 2 && SelterixServer.notiCount(sMuid) == 0);
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
        // Stopping cancels every notification it posted.
        Selterix.StopNotification();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationsOffShowNothing() throws Exception {
        String sMuid = ready();
        SelterixManager.getInstance().SendGameUserNoti(sMuid, "T1", "M1");
        waitFor(() -> SelterixServer.notiCount(sMuid) == 1);
        // Receiving is turned off before start, so nothing is posted and the server's message
        // stays queued.
        send("SetReceiveNoti", "{\"data\":\"N\"}");
        Selterix.StartNotification(android.R.drawable.ic_dialog_info);
        settle();
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, SelterixServer.notiCount(sMuid));
    }
}
