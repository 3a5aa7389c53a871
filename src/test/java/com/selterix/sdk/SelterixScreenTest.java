/*
 * Opens the SDK's own screen as a game would and drives its two web pages, the friends side page
 * and the sub page, through their script-facing methods, checking what each page was last given
 * and what the server then holds. open() signs a guest in, adds five friends in states N, N, H, H
 * and B, sends ShowSelterix and builds SelterixActivity from the intent the host started, so each
 * test begins there. Pages react only once loaded, so loaded() fires onPageFinished by hand and
 * settle() lets server calls finish before the assertions.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selterix.stubs.SelterixServer;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 7 and the screen's part of issue 8: ShowSelterix, the friends page and the sub page. */
public class SelterixScreenTest extends SdkCase {
    /**
     * Muids of the signed-in user and of the friends open() adds, in states N, N, H, H and B.
     */
    private String mMuid, mN, mN2, mH, mH2, mB;
    private SelterixActivity mScreen;
    private FriendsFragment mFriends;
    private SubPageFragment mSub;

    // A signed-in user with friends in each state, and the screen as ShowSelterix opens it
    private void open() throws Exception {
        mMuid = ready();
        mN = friend("Nari", "N");
        // A nickname holding double quotes; side() must still list this friend's muid.
        mN2 = friend("Nemo \"2\"", "N");
        mH = friend("Hana", "H");
        mH2 = friend("Hugo", "H");
        mB = friend("Bora", "B");
        send("ShowSelterix", "{\"obj\":\"Sdk\",\"method\":\"OnShow\"}");
        // ShowSelterix only starts an activity from the host; the test builds and sets up that
        // activity from the recorded intent.
        mScreen = Robolectric.buildActivity(SelterixActivity.class, shadowOf(host).getNextStartedActivity()).setup()
                .get();
        // The friends page is taken from the controller's field, the sub page as the fragment in
        // the content area.
        mFriends = SelterixController.getInstance().mFriendsFragment;
        mSub = (SubPageFragment) mScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Lets the requests the screen starts on opening finish before any test looks.
        settle();
    }

    private String friend(String sNick, String sState) {
        String sMuid = SelterixServer.addUser(sNick);
        // Adds a friendship from the signed-in user in the given state; it needs mMuid set, so
        // open() calls it only after ready().
        SelterixServer.addFriend(mMuid, sMuid, sState);
        return sMuid;
    }

    private WebView sideWeb() { // the support library wraps a fragment's view
        return (WebView) ((ViewGroup) mFriends.getView()).getChildAt(0);
    }

    private WebView subWeb() {
        return (WebView) mSub.getView().findViewById(R.id.selterixSingleWebViewActionbar);
    }

    // What each page was given last
    private String side() {
        return shadowOf(sideWeb()).getLastLoadedUrl();
    }

    private String sub() {
        return shadowOf(subWeb()).getLastLoadedUrl();
    }

    private void loaded(WebView web) throws Exception {
        // Reports the last URL as finished, since no page really loads under Robolectric, then
        // lets the requests this starts complete.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        settle();
    }

    // A sub page opened from the friends page
    private void subPage(String sName) throws Exception {
        page(mFriends, "showSubPage", sName);
        loaded(subWeb());
    }

    /**
     * Reads the friendship state from the server after pending requests finish, so it reflects
     * what the page call did.
     */
    private String state(String sFriend) throws Exception {
        settle();
        return SelterixServer.friendState(mMuid, sFriend);
    }

    @Test
    public void screenShowsFriendsAndOpensPages() throws Exception {
        open();
        // The side page lists only friends in state N, two of them, and getJSONfromFriends agrees.
        assertTrue(side().contains(mN2) && !side().contains(mH));
        assertEquals(2, new JSONArray(Account.getInstance().getJSONfromFriends(FriendState.N)).length());
        loaded(sideWeb());
        // Once loaded, the side page is sent the user's profile by script.
        assertTrue(side().startsWith("javascript:setUserProfile("));
        subPage("URL_REDEEM");
        // The sub page's action bar shows the title for the page it opened.
        assertEquals("Redeem coupon", ((TextView) mSub.getView().findViewById(R.id.actionbar_textView)).getText());
        page(mFriends, "showFriend", mN);
        loaded(subWeb());
        // showFriend fills the sub page with that friend's profile, nickname first.
        assertTrue(sub().startsWith("javascript:setProfile('Nari'"));
        page(mFriends, "closeSelterix");
        // closeSelterix finishes the screen's activity.
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void hiddenAndBlockedListsChange() throws Exception {
        open();
        subPage("URL_FRIEND_FRIENDHIDELIST");
        // The hidden list holds both H friends; unhiding one and blocking the other removes both
        // from it.
        assertTrue(sub().contains(mH) && sub().contains(mH2));
        page(mSub, "RemoveFriendHide", mH);
        page(mSub, "SetFriendBlock", mH2);
        assertFalse(sub().contains(mH) || sub().contains(mH2));
        subPage("URL_FRIEND_FRIENDBLOCKLIST");
        // The block list then holds the original B friend and the newly blocked one; unblocking B
        // removes it.
        assertTrue(sub().contains(mB) && sub().contains(mH2));
        page(mSub, "RemoveFriendBlock", mB);
        assertFalse(sub().contains(mB));
        // On the server, unhidden and unblocked friends are back at N and the blocked one is at B.
        assertEquals("N", state(mH));
        assertEquals("B", state(mH2));
        assertEquals("N", state(mB));
    }

    @Test
    public void refusedStateChangeIsRolledBack() throws Exception {
        open();
        // Sets the friend to N on the server alone, so the SetFriendBlock that follows is refused.
        SelterixServer.addFriend(mMuid, mH, "N"); // changed elsewhere
        subPage("URL_FRIEND_FRIENDHIDELIST");
        page(mSub, "SetFriendBlock", mH);
        // The refused block leaves the server at N, and after a reload the hide list shows the
        // friend again.
        assertEquals("N", state(mH));
        loaded(subWeb());
        assertTrue(sub().contains(mH));
    }

    @Test
    public void friendProfileHidesAndBlocks() throws Exception {
        open();
        page(mFriends, "showFriend", mN);
        page(mSub, "hideFriend");
        // hideFriend from a profile hides the sub page and drops the friend from the side page.
        assertTrue(mSub.isHidden() && !side().contains(mN));
        page(mFriends, "showFriend", mN2);
        page(mSub, "blockFriend");
        // The first friend ends hidden and the second blocked on the server.
        assertEquals("H", state(mN));
        assertEquals("B", state(mN2));
    }

    @Test
    public void findShowsMatchesAndAddSearchesAgain() throws Exception {
        open();
        // A user who is not a friend yet; the search ze finds Zed, so matching ignores case.
        String sZed = SelterixServer.addUser("Zed");
        page(mFriends, "findFriend", "ze");
        settle();
        loaded(subWeb());
        assertTrue(sub().contains(sZed));
        page(mSub, "AddUserFriend", sZed);
        // AddUserFriend asks first; pressing the dialog's positive button sends the request,
        // making Zed a friend in state N.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("N", state(sZed));
        // After the add the search page reloads and still lists Zed.
        loaded(subWeb());
        assertTrue(sub().contains(sZed));
        page(mFriends, "findFriend", ""); // an empty search finds no one
        settle();
        loaded(subWeb());
        // The list reaches the page as a JSON string with its brackets written as unicode escapes,
        // so an empty result reads as below.
        assertTrue(sub().startsWith("javascript:setInviteList(JSON.parse('\\u005b\\u005d')"));
    }

    @Test
    public void redeemCouponShowsResultAndClosePopupHides() throws Exception {
        open();
        SelterixServer.addCoupon("C1");
        subPage("URL_REDEEM");
        page(mSub, "RedeemCoupon", "C1");
        settle();
        // The first redeem of C1 passes 1 to setText; a second redeem of the same code gets -2.
        assertEquals("javascript:setText(1)", sub());
        page(mSub, "RedeemCoupon", "C1");
        settle();
        assertEquals("javascript:setText(-2)", sub());
        // ClosePopup hides the sub page.
        page(mSub, "ClosePopup");
        assertTrue(mSub.isHidden());
    }

    @Test
    public void updateMyProfileSavesNickOrTalk() throws Exception {
        open();
        subPage("URL_SIDE_MYPROFILE");
        // A non-empty nick updates both pages at once.
        page(mSub, "updateMyProfile", "Neo", "x");
        assertTrue(sub().startsWith("javascript:setUserProfileAll('Neo'"));
        assertTrue(side().startsWith("javascript:setUserProfile('Neo'"));
        // An empty nick keeps Neo and saves only the talk, as the server's record shows.
        page(mSub, "updateMyProfile", "", "hi");
        settle();
        assertEquals("Neo", SelterixServer.user(mMuid).get("nickname"));
        assertEquals("hi", SelterixServer.user(mMuid).get("talk"));
    }

    @Test
    public void editProfileImageTakesPickedImage() throws Exception {
        open();
        subPage("URL_SIDE_MYPROFILE");
        page(mSub, "EditProfileImage");
        // The dialog's second item starts the camera, the first a gallery pick, whose content URI
        // then reaches both pages.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(mScreen).getNextStartedActivity().getAction());
        page(mSub, "EditProfileImage");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(mScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://i/7")));
        assertTrue(sub().contains("content://i/7") && side().contains("content"));
    }

    @Test
    public void authCheckNumMakesEmailOrPhoneUserAndAuthCloseHides() throws Exception {
        open();
        subPage("URL_MEMBER_CERTIFY");
        // An email check sends a code; a wrong code makes setUserProfile2 get -1 and an empty
        // address.
        page(mSub, "EmailAuthCheck", "me@x.com");
        settle();
        page(mSub, "AuthCheckNum", "wrong", "pw");
        settle();
        assertEquals("javascript:setUserProfile2(-1,'')", sub());
        // The server's last code for the address makes the user an email user, auth_type 2.
        page(mSub, "AuthCheckNum", SelterixServer.lastOtp("me@x.com"), "pw");
        settle();
        assertEquals("javascript:setUserProfile2(2,'me@x.com')", sub());
        assertEquals("2", SelterixServer.user(mMuid).get("auth_type"));
        page(mSub, "PhoneAuthCheck", "+82", "10123");
        settle();
        // For a phone check the code is looked up by the country code without + and the number
        // joined by a hyphen; it makes auth_type 1.
        page(mSub, "AuthCheckNum", SelterixServer.lastOtp("82-10123"), "pw");
        settle();
        assertEquals("1", SelterixServer.user(mMuid).get("auth_type"));
        page(mSub, "authClose");
        assertTrue(mSub.isHidden());
    }

    @Test
    public void inviteAndSnsLoginOnScreen() throws Exception {
        // Facebook is set up with an account and two friends before open(), so the invite search
        // lists both.
        Selterix.initFacebook("app1", "ns");
        SimpleFacebook.setStandInAccount(new Profile("fb1", "Fay", "fay@x.com", "p.png"),
                Arrays.asList(new Profile("a1", "Ann", null, ""), new Profile("b1", "Ben", null, "")));
        open();
        subPage("URL_FRIEND_FRIENDSEARCHRESULT");
        assertTrue(sub().contains("Ann") && sub().contains("Ben"));
        // Inviting a1 records Ann on the server and drops her from the list.
        page(mSub, "InviteFriend", "a1");
        settle();
        assertEquals(Arrays.asList("Ann"), SelterixServer.invites(mMuid));
        assertFalse(sub().contains("Ann"));
        // snsLogin from the screen signs in a new Facebook user and replies to Unity; the side
        // page then reloads with that user's empty friend list and the sub page gets the server's
        // profile.
        page(mSub, "snsLogin", "facebook");
        String sNew = new JSONObject(reply()).getJSONObject("data").getString("muid");
        Map<String, String> user = SelterixServer.user(sNew);
        assertEquals("Fay", user.get("nickname"));
        // the new user's friends, then the server's profile
        waitFor(() -> side().equals("javascript:loadFriendList(" + SubPageFragment.jsonArg("[]") + ")"));
        assertEquals("javascript:setUserProfileAll('Fay','" + user.get("talk") + "','" + user.get("profile_image")
                + "', '" + user.get("mucd") + "')", sub());
    }
}
