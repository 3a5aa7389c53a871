/*
 * Signs in through the login dialog's SNS button with accounts set on SimpleFacebook and
 * TwitterAuthClient, then checks the reply Unity gets, the user the server holds and the Account
 * state. facebookAccount() sets the account Fay with friends Ann and Ben; snsLogin sends Login,
 * presses the button and lets requests finish. Later tests reuse that login to check which friends
 * GetGameUserFriend offers for inviting and that InviteFriend leaves one out.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selterix.stubs.SelterixServer;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 8: Facebook and Twitter, SNS login from the login dialog, invitable friends, invites. */
public class SnsTest extends SdkCase {
    /**
     * Fay's Facebook profile; its id fb1 and email are what a server identity must match in
     * knownIdentityLogsIn.
     */
    private static final Profile FAY = new Profile("fb1", "Fay", "fay@x.com", "f.png");

    private void facebookAccount() {
        Selterix.initFacebook("app1", "ns");
        // Ben's name holds double quotes; the invitable list must still contain him.
        SimpleFacebook.setStandInAccount(FAY,
                Arrays.asList(new Profile("a1", "Ann", null, ""), new Profile("b1", "Ben \"B\"", null, "")));
    }

    // The login dialog's SNS button
    private void snsLogin(String sTarget) throws Exception {
        send("Login", "{\"obj\":\"Sdk\",\"method\":\"OnLogin\"}");
        page(GuestLoginDialog.getInstance(), "snsLogin", sTarget);
        settle();
    }

    private String muidOf(String sReply) throws Exception {
        return new JSONObject(sReply).getJSONObject("data").getString("muid");
    }

    private String invitable() throws Exception {
        send("GetGameUserFriend", "{\"obj\":\"Sdk\",\"method\":\"OnFriends\",\"data\":\"auth\"}");
        return reply();
    }

    @Test
    public void initFacebookThenNewIdentityJoins() throws Exception {
        ready();
        facebookAccount();
        // With the configuration cleared, the no-argument initFacebook must restore the app id and
        // namespace given earlier for the login to work.
        SimpleFacebook.setConfiguration(null);
        Selterix.initFacebook(); // the last settings again
        snsLogin("facebook");
        String sNew = muidOf(reply());
        assertEquals(sNew, Selterix.getMuid());
        // A new Facebook identity creates a user with auth_type 3 and the profile's name, signs it
        // in and closes the dialog.
        assertEquals("3", SelterixServer.user(sNew).get("auth_type"));
        assertEquals("Fay", SelterixServer.user(sNew).get("nickname"));
        assertEquals(UserAuthMode.facebook, Account.getInstance().getUserAuthMode());
        assertFalse(GuestLoginDialog.getInstance().isShowing());
    }

    @Test
    public void knownIdentityLogsIn() throws Exception {
        ready();
        String sOld = SelterixServer.addUser("Old");
        // Registers fb1 with Fay's email under an existing user, so the login returns that user
        // and takes its key instead of creating one.
        SelterixServer.addSnsIdentity(3, "fb1", "fay@x.com", sOld);
        facebookAccount();
        snsLogin("facebook");
        assertEquals(sOld, muidOf(reply()));
        assertEquals(SelterixServer.user(sOld).get("key"), Account.getInstance().getUserKey());
        assertFalse(GuestLoginDialog.getInstance().isShowing());
    }

    @Test
    public void initTwitterThenTwitterLogin() throws Exception {
        ready();
        Selterix.initTwitter("key", "secret");
        // initTwitter registers the Twitter kit with Fabric.
        assertNotNull(Fabric.getKit(Twitter.class));
        TwitterAuthClient.setStandInAccount(new TwitterSession(42L, "tweety"));
        snsLogin("twitter");
        String sNew = muidOf(reply());
        // Twitter users get auth_type 4 and the session's user name as nickname.
        assertEquals("4", SelterixServer.user(sNew).get("auth_type"));
        assertEquals("tweety", SelterixServer.user(sNew).get("nickname"));
    }

    @Test
    public void noStandInAccountLeavesAccount() throws Exception {
        String sMuid = ready();
        int nReplies = replies.size();
        // With no account set for either service, both logins change nothing: same muid, no new
        // reply and the dialog still open.
        Selterix.initFacebook("app1", "ns");
        SimpleFacebook.setStandInAccount(null, null);
        TwitterAuthClient.setStandInAccount(null);
        snsLogin("facebook");
        snsLogin("twitter");
        assertEquals(sMuid, Selterix.getMuid());
        assertEquals(nReplies, replies.size());
        assertTrue(GuestLoginDialog.getInstance().isShowing());
        final String[] sFail = new String[1];
        // Called directly, Login reports the failure to onFail with a reason.
        FaceBookInstance.getInstance().Login(new OnProfileListener() {
            @Override
            public void onFail(String reason) {
                sFail[0] = reason;
            }
        });
        assertNotNull(sFail[0]); // the caller hears of the failed login
    }

    @Test
    public void onActivtyResultClosesLoginDialog() throws Exception {
        ready();
        send("Login", "{\"obj\":\"Sdk\",\"method\":\"OnLogin\"}");
        // A cancelled result leaves the login dialog open; RESULT_OK closes it.
        Selterix.onActivtyResult(host, 1, Activity.RESULT_CANCELED, null);
        assertTrue(GuestLoginDialog.getInstance().isShowing());
        Selterix.onActivtyResult(host, 1, Activity.RESULT_OK, null);
        assertFalse(GuestLoginDialog.getInstance().isShowing());
    }

    @Test
    public void gameUserFriendAuthIsInvitableForFacebookUser() throws Exception {
        String sMuid = ready();
        String sPal = SelterixServer.addUser("Pal");
        SelterixServer.addFriend(sMuid, sPal, "N");
        // For a guest the list holds the server friend; once signed in with Facebook it holds just
        // the two Facebook friends.
        assertTrue(invitable().contains(sPal)); // not a Facebook user
        facebookAccount();
        snsLogin("facebook");
        reply();
        JSONArray list = new JSONObject(invitable()).getJSONArray("data");
        assertEquals(2, list.length());
        assertTrue(list.toString().contains("Ann") && list.toString().contains("Ben"));
    }

    @Test
    public void inviteFriendIsRecordedAndLeftOut() throws Exception {
        ready();
        facebookAccount();
        snsLogin("facebook");
        String sMuid = muidOf(reply());
        invitable();
        // Inviting a1 passes the id to SimpleFacebook, records Ann on the server, and a fresh list
        // no longer offers her.
        send("InviteFriend", "{\"obj\":\"Sdk\",\"method\":\"OnInvite\",\"type\":\"facebook\",\"id\":\"a1\"}");
        assertEquals(1, new JSONObject(reply()).getInt("result"));
        assertEquals(Arrays.asList("a1"), SimpleFacebook.getStandInInvites());
        assertEquals(Arrays.asList("Ann"), SelterixServer.invites(sMuid));
        String sList = invitable();
        assertTrue(sList.contains("Ben") && !sList.contains("Ann"));
    }
}
