package com.selterix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.android.volley.Response.Listener;
import com.sromku.simple.fb.listeners.OnInviteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The dialogs and views Unity's commands open on the main activity. Closing one replies "" to
 * Unity through the message data of the command that opened it.
 */
class UnityController {
	private static UnityController mUnityController;

	private Activity mActivity;
	private SelterixManager mSelterixManager;

	/**
	 * Needs initSelterix first: the activity and the manager are taken once, here.
	 */
	public static UnityController getInstance() {
		if (mUnityController == null)
			mUnityController = new UnityController();
		return mUnityController;
	}

	private UnityController() {
		// The activity is taken once, so a later main activity is not seen here.
		mActivity = AppConfig.MainActivity;
		mSelterixManager = SelterixManager.getInstance();
	}

	// Start-up dialogs

	public void ShowConnectDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.str_selterix)
				.setMessage(R.string.str_retry)
				.setPositiveButton(R.string.str_button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog cannot be cancelled, so the retry is the only way out and it
						// runs the init check again.
						mSelterixManager.InitializeCheck();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Both buttons quit the game; the detail button, shown when the server gave a link, opens it
	 * first.
	 */
	public void ShowExamineDialog() {
		// An empty notice falls back to the default string.
		String sNotice = Util.isNull(AppConfig.NoticeMessage) ? mActivity.getString(R.string.str_examine_message) : AppConfig.NoticeMessage;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.str_selterix)
				.setMessage(sNotice)
				.setPositiveButton(R.string.str_button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelterixManager.QuitApp();
					}
				}).setCancelable(false);
		// The detail button is shown only when the server gave a link.
		if (!Util.isNull(AppConfig.DetailLink)) {
			builder.setNegativeButton(R.string.str_detail, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openUrl(AppConfig.DetailLink);
					// The app quits right after the link is opened.
					mSelterixManager.QuitApp();
				}
			});
		}
		builder.show();
	}

	public void ShowUpdateDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.str_selterix)
				.setMessage(R.string.str_update_message)
				.setPositiveButton(R.string.str_button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openUrl(AppConfig.defaultUpdateUrl);
						mSelterixManager.QuitApp();
					}
				}).setCancelable(false).show();
	}

	// Account

	/**
	 * Going on as a guest sends the muid, closing sends the empty reply. An id and password login
	 * sends the muid itself (GuestLoginDialog.Login).
	 */
	public void ShowLoginDialog() {
		GuestLoginDialog dialog = GuestLoginDialog.getInstance();
		// The dialog is one for the process, so its listener is replaced on every show.
		dialog.setFinishedListener(new GuestLoginDialog.FinishedListener() {

			@Override
			public void OnFinished(GuestLoginDialog dialog) {
				// State 1, a guest, sends the muid; any other state sends "".
				if (dialog.getFinishState() == 1)
					mSelterixManager.sendMsgMuid();
				else
					mSelterixManager.sendUnityMsg("");
			}
		});
		dialog.show();
		// Comes after show(), which creates the dialog's web view.
		dialog.loadUrl(ServerUrl.URL_LOGIN_LOGIN.url());
	}

	public void CloseLoginDialog() {
		// dismiss() does not run the finished listener, so this sends nothing to Unity; the SNS
		// login sends the muid itself.
		GuestLoginDialog.getInstance().dismiss();
	}

	public void logout() {
		mSelterixManager.restartAppClearUser();
	}

	public void ShowSelterix() {
		mActivity.startActivity(new Intent(mActivity, SelterixActivity.class));
	}

	public void ShowExitDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.str_selterix)
				.setMessage(R.string.str_exit_message)
				.setPositiveButton(R.string.str_positive_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelterixManager.QuitApp();
					}
				})
				.setNegativeButton(R.string.str_negaitive_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelterixManager.sendUnityMsg("");
					}
				}).setCancelable(false).show();
	}

	// Views

	/**
	 * The page of the invite event; no event info, and Unity gets "" at once.
	 */
	public void ShowInviteEvent() {
		mSelterixManager.GetInviteEventInfo(new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				// A failed reply or a missing url replies "" at once.
				if (mData == null || Util.isNull(mData.get("url")))
					mSelterixManager.sendUnityMsg("");
				else
					ShowSimpleEventView(pageUrl(mData.get("url")));
			}
		});
	}

	/**
	 * A full-screen page under the action bar; its back image, or the back key, closes it.
	 */
	public void ShowSimpleWebView(String sUrl) {
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_NoTitleBar_Fullscreen);
		LinearLayout ll = (LinearLayout) View.inflate(mActivity, R.layout.webview_actionbar, null);
		ll.findViewById(R.id.actionbar_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The back image and the back key both end here, so Unity gets one reply.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				mSelterixManager.sendUnityMsg("");
			}
		});
		dialog.setContentView(ll);
		dialog.show();
		((CustomWebView) ll.findViewById(R.id.selterixSingleWebViewActionbar)).loadUrl(sUrl);
	}

	public void ShowSimpleEventView(String sUrl) {
		List<String> lUrls = new ArrayList<String>();
		lUrls.add(sUrl);
		// A one-url list, so closing that view replies "".
		showEvent(lUrls, 0);
	}

	/**
	 * The game's banners one after another; none, and Unity gets "" at once.
	 */
	public void showEventView() {
		mSelterixManager.getGameBannerList(new Listener<String>() {

			@Override
			public void onResponse(String response) {
				List<Map<String, String>> lBanners = JSONHelper.getListFromResponse(response);
				List<String> lUrls = new ArrayList<String>();
				if (lBanners != null) {
					for (Map<String, String> mBanner : lBanners)
						lUrls.add(pageUrl(mBanner.get("url")));
				}
				// A failed reply and an empty list both reply "".
				if (lUrls.size() == 0)
					mSelterixManager.sendUnityMsg("");
				else
					showEvent(lUrls, 0);
			}
		});
	}

	// Shows the event view of lUrls[nIdx]; closing it shows the next one, the last replies "".
	private void showEvent(final List<String> lUrls, final int nIdx) {
		EventDialog dialog = new EventDialog(lUrls.get(nIdx));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				// With three banners, closing index 0 shows index 1, and closing index 2 sends "";
				// Unity gets one reply for the whole run.
				if (nIdx + 1 < lUrls.size())
					showEvent(lUrls, nIdx + 1);
				else
					mSelterixManager.sendUnityMsg("");
			}
		});
		dialog.show();
	}

	/**
	 * The event view: a full-screen page that its script closes (App.ClosePopup).
	 */
	static class EventDialog extends Dialog {

		EventDialog(String sUrl) {
			// Built on AppConfig.MainActivity as it is when the dialog is created.
			super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			CustomWebView webView = new CustomWebView(getContext());
			webView.addJavascriptInterface(this, "App");
			setContentView(webView);
			webView.loadUrl(sUrl);
		}

		@JavascriptInterface
		public void ClosePopup() {
			dismiss();
		}
	}

	// A path from the server is made a url on the current server's address.
	private String pageUrl(String sUrl) {
		// Anything starting with "http", https included, is kept as it is; "/event/1.html" gets
		// the server's address in front.
		if (sUrl.startsWith("http"))
			return sUrl;
		// The same rule as ServerUrl.url(): no mode set means live.
		SelterixServerType type = AppConfig.SERVER_MODE == null ? SelterixServerType.live : AppConfig.SERVER_MODE;
		return type.getAddress() + sUrl;
	}

	private void openUrl(String sUrl) {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
	}

	public void ShowReviewDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Review the game!")
				.setMessage(R.string.str_review_content)
				.setPositiveButton(R.string.str_review_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openUrl(AppConfig.defaultUpdateUrl);
						// Yes opens the store link, records the review, and then replies "".
						mSelterixManager.setReview();
						mSelterixManager.sendUnityMsg("");
					}
				})
				.setNegativeButton(R.string.str_review_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelterixManager.sendUnityMsg("");
					}
				}).setCancelable(false).show();
	}

	// Friends

	/**
	 * The Facebook invite; once sent, the server records it and its reply goes to Unity. A cancel
	 * or failure replies "".
	 */
	public void showInviteDialog(final String sId) {
		mSelterixManager.showInviteDialog(mActivity, sId, new OnInviteListener() {

			@Override
			public void onComplete(List<String> invitedFriends, String requestId) {
				mSelterixManager.InviteFriend(new Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Unity gets the server's raw reply, whether it succeeded or not.
						mSelterixManager.sendUnityMsg(response);
					}
				}, sId, UserAuthMode.facebook);
			}

			@Override
			public void onCancel() {
				mSelterixManager.sendUnityMsg("");
			}

			@Override
			public void onException(Throwable throwable) {
				mSelterixManager.sendUnityMsg("");
			}

			@Override
			public void onFail(String reason) {
				mSelterixManager.sendUnityMsg("");
			}
		});
	}

	public void addFriend(String sMuid) {
		mSelterixManager.addFriend(sMuid);
	}

	// Notifications

	/**
	 * Posts the user's notifications from the server (id noti_no) with the given icon, then
	 * deletes them on the server up to the last one.
	 */
	public void startNotification(final int nIcon) {
		NetworkManager.getInstance().GetGameUserNotiList(new Listener<String>() {

			@Override
			public void onResponse(String response) {
				List<Map<String, String>> lNotis = JSONHelper.getListFromResponse(response);
				// A failed reply or an empty list posts nothing and deletes nothing.
				if (lNotis == null || lNotis.size() == 0)
					return;
				NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// One pending intent serves every notification and opens the main activity's
				// class.
				PendingIntent pi = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()), 0);
				int nLastNo = 0;
				for (Map<String, String> mNoti : lNotis) {
					// noti_no must be integer text, and it is the notification id, so a repeated
					// number replaces the earlier notification; the delete gets the last number in
					// list order.
					nLastNo = Integer.parseInt(mNoti.get("noti_no"));
					Notification noti = new Notification.Builder(mActivity)
							.setSmallIcon(nIcon)
							.setContentTitle(mNoti.get("title"))
							.setContentText(mNoti.get("msg"))
							.setContentIntent(pi)
							.setAutoCancel(true)
							.build();
					nm.notify(nLastNo, noti);
				}
				// The server deletes up to nLastNo, as the last element in list order.
				NetworkManager.getInstance().DelGameUserNotiList(nLastNo, Util.commonListener, Util.commonErrorListener);
			}
		}, Util.commonErrorListener);
	}

	/**
	 * Cancels every notification of the app, not only the ones posted here.
	 */
	public void stopNotification() {
		((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
