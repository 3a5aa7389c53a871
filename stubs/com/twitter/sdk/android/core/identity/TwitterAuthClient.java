// Stand-in for TwitterAuthClient (Twitter Kit). It does no real Twitter sign-in: authorize signs
// in the one stand-in account set through setStandInAccount.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

	private static TwitterSession mAccount;

	/** Sets the account authorize signs in; null: no account, authorize fails. */
	public static void setStandInAccount(TwitterSession session) {
		mAccount = session;
	}

	public TwitterAuthClient() {
	}

	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		// The activity is ignored; Twitter Kit rejects a null one.
		if (mAccount == null) {
			callback.failure(new TwitterException("Authorize failed: no stand-in account"));
		} else {
			callback.success(new Result<TwitterSession>(mAccount));
		}
	}

	/** The stand-in opens no Twitter screen, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
