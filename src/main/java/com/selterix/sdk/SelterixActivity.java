package com.selterix.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The Selterix screen: the friends page with the hidden sub page stacked over it.
 */
public class SelterixActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared in onDestroy; the controller's Facebook invite opens on this activity.
		AppConfig.SelterixActivity = this;

		FriendsFragment friendsFragment = new FriendsFragment();
		// Set before the commit, because the friends page's finish listener reaches this fragment
		// through the controller.
		SelterixController.getInstance().mFriendsFragment = friendsFragment;
		// SubPageFragment is added last, so it sits over the friends page.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, friendsFragment)
				.add(android.R.id.content, new SubPageFragment()).commit();

		// The friends list goes to the friends page once loaded.
		SelterixManager manager = SelterixManager.getInstance();
		manager.isShowSelterixFriend = true;
		manager.updateFriendList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SelterixController.getInstance().setPictureResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppConfig.SelterixActivity = null;
		SelterixController.getInstance().mFriendsFragment = null;
		// With the flag off, a friends list that arrives later is not sent to a page.
		SelterixManager.getInstance().isShowSelterixFriend = false; // no page for a late friends list
	}
}
