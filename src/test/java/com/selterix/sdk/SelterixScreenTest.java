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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selterix.stubs.SelterixServer;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 7 (and the screen's part of issue 8): ShowSelterix, the friends page and the sub page's calls. */
public class SelterixScreenTest extends SdkCase {
    private String mMuid, mN, mN2, mH, mH2, mB;
    private SelterixActivity mScreen;
    private FriendsFragment mFriends;
    private SubPageFragment mSub;

    // A signed-in user with friends in each state, and the screen as ShowSelterix opens it
    private void open() throws Exception {
        mMuid = ready();
        mN = friend("Nari", "N");
        mN2 = friend("Nemo", "N");
        mH = friend("Hana", "H");
        mH2 = friend("Hugo", "H");
        mB = friend("Bora", "B");
        send("ShowSelterix", "{\"obj\":\"Sdk\",\"method\":\"OnShow\"}");
        mScreen = Robolectric.buildActivity(SelterixActivity.class, shadowOf(host).getNextStartedActivity()).setup()
                .get();
        mFriends = SelterixController.getInstance().mFriendsFragment;
        mSub = (SubPageFragment) mScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        settle();
    }

    private String friend(String sNick, String sState) {
        String sMuid = SelterixServer.addUser(sNick);
        SelterixServer.addFriend(mMuid, sMuid, sState);
        return sMuid;
    }

    private WebView friendsWeb() {
        View v = mFriends.getView();
        return (WebView) (v instanceof WebView ? v : ((ViewGroup) v).getChildAt(0));
    }

    private WebView subWeb() {
        return (WebView) mSub.getView().findViewById(R.id.selterixSingleWebViewActionbar);
    }

    private String last(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    // The sub page opened from the friends page, and loaded
    private void subPage(String sName) throws Exception {
        page(mFriends, "showSubPage", sName);
        loaded(subWeb());
    }

    private void loaded(WebView web) throws Exception {
        shadowOf(web).getWebViewClient().onPageFinished(web, last(web));
        settle();
    }

    @Test
    public void screenShowsFriendsAndProfileAndOpensPages() throws Exception {
        open();
        assertTrue(last(friendsWeb()).contains(mN2));
        assertFalse(last(friendsWeb()).contains(mH));
        loaded(friendsWeb());
        assertTrue(last(friendsWeb()).startsWith("javascript:setUserProfile("));
        subPage("URL_REDEEM");
        assertEquals(ServerUrl.URL_REDEEM.url(), last(subWeb()));
        assertEquals("Redeem coupon", ((TextView) mSub.getView().findViewById(R.id.actionbar_textView)).getText());
        assertFalse(mSub.isHidden());
        page(mFriends, "showFriend", mN);
        assertEquals("Nari", SelterixController.getInstance().mFriend.mNickname);
        loaded(subWeb());
        assertTrue(last(subWeb()).startsWith("javascript:setProfile('Nari'"));
        page(mFriends, "closeSelterix");
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void hiddenAndBlockedListsChangeServerAndList() throws Exception {
        open();
        subPage("URL_FRIEND_FRIENDHIDELIST");
        assertTrue(last(subWeb()).contains(mH) && last(subWeb()).contains(mH2));
        page(mSub, "RemoveFriendHide", mH);
        assertFalse(last(subWeb()).contains(mH));
        page(mSub, "SetFriendBlock", mH2);
        assertFalse(last(subWeb()).contains(mH2));
        subPage("URL_FRIEND_FRIENDBLOCKLIST");
        assertTrue(last(subWeb()).contains(mB) && last(subWeb()).contains(mH2));
        page(mSub, "RemoveFriendBlock", mB);
        assertFalse(last(subWeb()).contains(mB));
        settle();
        assertEquals("N", SelterixServer.friendState(mMuid, mH));
        assertEquals("B", SelterixServer.friendState(mMuid, mH2));
        assertEquals("N", SelterixServer.friendState(mMuid, mB));
    }

    @Test
    public void refusedStateChangeIsRolledBack() throws Exception {
        open();
        SelterixServer.addFriend(mMuid, mH, "N"); // changed elsewhere
        subPage("URL_FRIEND_FRIENDHIDELIST");
        page(mSub, "SetFriendBlock", mH);
        settle();
        loaded(subWeb());
        assertTrue(last(subWeb()).contains(mH));
        assertEquals("N", SelterixServer.friendState(mMuid, mH));
    }

    @Test
    public void friendProfileHidesAndBlocks() throws Exception {
        open();
        page(mFriends, "showFriend", mN);
        page(mSub, "hideFriend");
        assertTrue(mSub.isHidden());
        assertFalse(last(friendsWeb()).contains(mN));
        page(mFriends, "showFriend", mN2);
        page(mSub, "blockFriend");
        settle();
        assertEquals("H", SelterixServer.friendState(mMuid, mN));
        assertEquals("B", SelterixServer.friendState(mMuid, mN2));
    }

    @Test
    public void findShowsMatchesAndAddAsksAddsAndSearchesAgain() throws Exception {
        open();
        String sZed = SelterixServer.addUser("Zed");
        page(mFriends, "findFriend", "ze");
        settle();
        assertEquals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url(), last(subWeb()));
        loaded(subWeb());
        assertTrue(last(subWeb()).contains(sZed));
        page(mSub, "AddUserFriend", sZed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("N", SelterixServer.friendState(mMuid, sZed));
        loaded(subWeb());
        assertTrue(last(subWeb()).contains(sZed));
        page(mFriends, "findFriend", ""); // an empty search finds no one
        settle();
        loaded(subWeb());
        assertTrue(last(subWeb()).startsWith("javascript:setInviteList(JSON.parse('\\u005b\\u005d')"));
    }

    @Test
    public void redeemCouponShowsServerResult() throws Exception {
        open();
        SelterixServer.addCoupon("C1");
        subPage("URL_REDEEM");
        page(mSub, "RedeemCoupon", "C1");
        settle();
        assertEquals("javascript:setText(1)", last(subWeb()));
        page(mSub, "RedeemCoupon", "C1");
        settle();
        assertEquals("javascript:setText(-2)", last(subWeb()));
    }

    @Test
    public void updateMyProfileSavesNickOrTalkAndShowsBoth() throws Exception {
        open();
        subPage("URL_SIDE_MYPROFILE");
        page(mSub, "updateMyProfile", "Neo", "x");
        settle();
        assertTrue(last(subWeb()).startsWith("javascript:setUserProfileAll('Neo'"));
        assertTrue(last(friendsWeb()).startsWith("javascript:setUserProfile('Neo'"));
        page(mSub, "updateMyProfile", "", "hi there");
        settle();
        assertEquals("Neo", SelterixServer.user(mMuid).get("nickname"));
        assertEquals("hi there", SelterixServer.user(mMuid).get("talk"));
    }

    @Test
    public void editProfileImageTakesPickedImage() throws Exception {
        open();
        subPage("URL_SIDE_MYPROFILE");
        page(mSub, "EditProfileImage");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(mScreen).getNextStartedActivity().getAction());
        page(mSub, "EditProfileImage");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(mScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://img/7")));
        assertEquals("content://img/7", Account.getInstance().getUserImage());
        assertTrue(last(subWeb()).contains("content://img/7"));
        assertTrue(last(friendsWeb()).contains("img"));
    }

    @Test
    public void authCheckNumMakesEmailOrPhoneAccount() throws Exception {
        open();
        subPage("URL_MEMBER_CERTIFY");
        page(mSub, "EmailAuthCheck", "me@x.com");
        settle();
        page(mSub, "AuthCheckNum", "wrong", "pw");
        settle();
        assertEquals("javascript:setUserProfile2(-1,'')", last(subWeb()));
        page(mSub, "AuthCheckNum", SelterixServer.lastOtp("me@x.com"), "pw");
        settle();
        assertEquals("javascript:setUserProfile2(2,'me@x.com')", last(subWeb()));
        assertEquals("2", SelterixServer.user(mMuid).get("auth_type"));
        page(mSub, "PhoneAuthCheck", "+82", "1012345678");
        settle();
        page(mSub, "AuthCheckNum", SelterixServer.lastOtp("82-1012345678"), "pw");
        settle();
        assertEquals("1", SelterixServer.user(mMuid).get("auth_type"));
        assertEquals(UserAuthMode.phone, Account.getInstance().getUserAuthMode());
    }

    @Test
    public void authCloseAndClosePopupHideSubPage() throws Exception {
        open();
        subPage("URL_MEMBER_CERTIFY");
        page(mSub, "authClose");
        assertTrue(mSub.isHidden());
        subPage("URL_REDEEM");
        page(mSub, "ClosePopup");
        assertTrue(mSub.isHidden());
    }

    @Test
    public void snsLoginAndInviteOnScreen() throws Exception {
        Selterix.initFacebook("app1", "ns");
        SimpleFacebook.setStandInAccount(new Profile("fb1", "Fay", "fay@x.com", "p.png"),
                Arrays.asList(new Profile("a1", "Ann", null, ""), new Profile("b1", "Ben", null, "")));
        open();
        subPage("URL_FRIEND_FRIENDSEARCHRESULT");
        assertTrue(last(subWeb()).contains("Ann") && last(subWeb()).contains("Ben"));
        page(mSub, "InviteFriend", "a1");
        settle();
        assertEquals(Arrays.asList("Ann"), SelterixServer.invites(mMuid));
        assertFalse(last(subWeb()).contains("Ann"));
        subPage("URL_SIDE_MYPROFILE");
        page(mSub, "snsLogin", "facebook");
        String sNew = new JSONObject(reply()).getJSONObject("data").getString("muid");
        assertEquals("Fay", SelterixServer.user(sNew).get("nickname"));
        assertTrue(last(subWeb()).startsWith("javascript:setUserProfileAll('Fay'"));
        assertTrue(last(friendsWeb()).startsWith("javascript:setUserProfile('Fay'"));
    }
}
