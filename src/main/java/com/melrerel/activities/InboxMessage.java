/*
 * Shows one inbox message's link in a WebView, whether the screen was opened from a push
 * notification or from the inbox list. onCreate reads the intent extras and the keys saved in
 * melrerel_pref, may run SDK init again, and builds the web view only when the intent says there
 * is a message. onResume reports the push open, may hand off to a configured push-open activity,
 * and otherwise registers for INBOX_UPDATED and schedules a fallback broadcast so the receiver
 * runs even if no update arrives. The receiver looks the message up, loads its link, and marks it
 * read. The fields messageId, hasMessage, fromInbox, mOpenedFromNotification and broadcastReceived
 * carry that state between these callbacks.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.Configuration;
import com.melrerel.asyncs.initAsync;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.listeners.OnTaskCompleted;
import com.melrerel.utils.ReachabilityTest;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the setJavaScriptEnabled(true) call that onCreate makes on the
 * message WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends MelrerelBaseActivity implements OnTaskCompleted {

	/**
	 * Runs a database lookup for messageId off the main thread and stores the row in the shared
	 * message field. The WebView is only touched through runOnUiThread, because it must be used on
	 * the UI thread. A null or deleted row shows the error view instead. Unlike openInboxMessage,
	 * it neither polls nor marks the message read.
	 */
	private class OpenInboxMsg extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the link so the UI-thread Runnable can read it after doInBackground assigns it.
		 */
		String url = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				if ((message != null) && (!message.isDeleted())) {
					url = message.getLink();
					Utils.Debug("OpenInboxMsg: open url = " + url);
					if ((url != null) && (url.length() > 0)) {
						runOnUiThread(new Runnable() {

							public void run() {
								webView.loadUrl(url);

							}
						});
					}
				} else if ((message == null) || (message.isDeleted())) {
					Utils.Debug("OpenInboxMsg: message " + messageId + " not opened because it is Null or Deleted");
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorMessage();
						};
					});
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * Prefix of store links, which are handed to the system as an ACTION_VIEW intent instead of
	 * being loaded in the WebView.
	 */
	protected static final String MARKET_URL = "market://";

	ProgressBar progressBar = null;
	RelativeLayout errorMessage = null;
	WebView webView = null;
	ImageView closeBtn = null;
	/**
	 * Set from the intent and forced to true when fromInbox is set, so onResume shows the message
	 * instead of closing; cleared before handing off to the push-open activity.
	 */
	private boolean mOpenedFromNotification = false;
	private Message message;
	private long messageId;
	/**
	 * When false, no web view is set up and no receiver is registered, so onResume either
	 * redirects or closes.
	 */
	private boolean hasMessage = false;
	/**
	 * Set by the receiver and read by the delayed fallback in onResume, so the fallback broadcast
	 * is sent only when nothing arrived in time.
	 */
	protected boolean broadcastReceived = false;
	private boolean fromInbox = false;
	/**
	 * Written only by markMessageAsRead, when the row for messageId is missing.
	 */
	private boolean isMessageNull = false;
	ImageView poweredImage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Utils.Debug("InboxMessage onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The application context is handed over before any MelrerelManager lookups below use it.
		MelrerelManager.setmContext(getApplicationContext());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean and getLong return false and 0 for missing keys, so a bare intent gives
			// messageId 0, which the receiver treats as "nothing to open".
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
			messageId = extras.getLong("messageId");
			hasMessage = extras.getBoolean("hasMessage");
			fromInbox = extras.getBoolean("fromInbox");
			Utils.Debug("InboxMessage fromInbox = "+fromInbox+" , fromPushNotification = "+mOpenedFromNotification);
			if (fromInbox){
				// An open from the inbox list takes the same display path in onResume as a
				// notification open, while fromInbox still skips reportDevicePushOpen.
				mOpenedFromNotification = fromInbox;
			}
		}

		// open Melrerel or Restore from local file
		SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		String mSetAppSDKKey = pref.getString("mSetAppSDKKey", null);
		String mSetAppSecretKey = pref.getString("mSetAppSecretKey", null);
		String mSetAppDefaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
		// A missing preference counts as inbox enabled.
		Boolean mInboxEnabled = pref.getBoolean("mInboxEnabled", true);
		MelrerelManager.isAirVersion = pref.getBoolean("isAirVersion", false);
		// When launched from a notification, the SDK may not be initialised yet. In that case the
		// keys saved in melrerel_pref are used to run init again.
		if (!fromInbox && MelrerelManager.melrerelConfiguration == null) {
			new initAsync(getApplicationContext(), mSetAppSDKKey, mSetAppSecretKey, 
					mSetAppDefaultActivityClass, mInboxEnabled).execute();
		}
		LayoutInflater mInflater = getLayoutInflater();
		RelativeLayout inboxMessageLayout = (RelativeLayout) mInflater
				.inflate(MelrerelManager.getResourceId("inbox_message"), null);

		// If the layout or its WebView is missing, or hasMessage is false, setContentView is never
		// called and the activity shows no layout of its own.
		if (inboxMessageLayout != null) {
			webView = (WebView) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		}

		if ((webView != null) && (hasMessage)) {
			progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
			errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager
					.getResourceId("inbox_message_error_message"));

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.setWebChromeClient(new WebChromeClient() {
			});
			// Back walks the WebView history first. At the first page it calls finish() directly
			// and consumes the key, so this path does not go through onBackPressed or close().
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					WebView mWebView = (WebView) v;
					// Check if the key event was the Back button and if there's history
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								if (mWebView.canGoBack()) {
									mWebView.goBack();
								} else {
									finish();
								}
								return true;
						}

					}
					// If it wasn't the Back key or there's no web page history, bubble up to the default
					// system behavior (probably exit the activity)
					return false;
				}
			});



			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from trying to load the market scheme
					// itself.
					if (url.startsWith(MARKET_URL)) { //$NON-NLS-1$
						loadMarketUrl(url);
						return true;
					}
					// Other links hide the view and load explicitly; onPageFinished makes it
					// visible again once the page is done.
					webView.setVisibility(View.INVISIBLE);
					webView.loadUrl(url);
					return false;

				}

				private void loadMarketUrl(String url) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Utils.DebugException(e);

					}
				}

				@Override
				public void onPageFinished(android.webkit.WebView view, String url) {
					super.onPageFinished(view, url);
					// The progress bar is hidden when the first page finishes and is not shown
					// again for later navigations.
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (webView.getVisibility() == View.INVISIBLE) {
						webView.setVisibility(View.VISIBLE);
					}
					Utils.Debug("InboxMessage Finished Loading");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Load errors on store links leave the current page in place instead of
					// showing the error view.
					if (failingUrl.startsWith(MARKET_URL)) {
					} else {
						Utils.Debug("InboxMessage error, error code:" + errorCode);
						showErrorMessage();
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				};

			});

			// Starts a fetch of messages newer than the last known ID, so that a message just
			// pushed is in the local database when the receiver looks it up.
			if (mOpenedFromNotification) {
				// launch the message data load
				Utils.Debug("Launch message data load for push inbox messasge");
				new Update().execute(MelrerelManager.getLastMessageID_V3());
			}
			setContentView(inboxMessageLayout);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.Debug("InboxMessage onPause");

		try {
			if (hasMessage) {
				// Registration happens only in onResume and only when hasMessage is set.
				// unregisterReceiver throws IllegalArgumentException for a receiver that was never
				// registered, and that is caught and logged here.
				unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			Utils.DebugException(e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		Utils.Debug("InboxMessage onResume : Flags : mOpenedFromNotification=" + mOpenedFromNotification + "MessageId = "
				+ messageId);
		// Decision order: report the open unless the screen came from the inbox list; with no
		// message, try the configured push-open activity; with a message, wait for an inbox
		// update; otherwise close.
		if (mOpenedFromNotification) {
			if (!fromInbox){
				reportDevicePushOpen(messageId);
			}

			if (!hasMessage) {
				SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
				String pushOpenActivity = pref.getString("mPushOpenActivity", null);
				// Hand-off path: the original extras are copied over. The flag is cleared before
				// starting, so the next onResume of this activity falls through to close(null).
				if (pushOpenActivity != null)
					try {
						Utils.Debug("InboxMessage onResume starting overriden activity ");
						Intent intent = new Intent();
						intent.setClassName(this, pushOpenActivity);
						intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
						intent.putExtra("BOOM", true);
						// NEW_TASK together with MULTIPLE_TASK starts the target in a task of its
						// own instead of on top of this one.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						Bundle bundle = getIntent().getExtras();
						if (bundle != null) {
							intent.putExtras(bundle);
						}
						mOpenedFromNotification = false;
						startActivity(intent);
						return;
					} catch (Exception e) {
						Utils.DebugException(e);
						// OK will continue
					}
			} else if (!mOpenedFromNotification) {
				Utils.Debug("InboxMessage onResume ELSE OF FIRST CONDITION, Should Finish()");
				finish();
				return;
			}

			Utils.Debug("InboxMessage onResume skipped overriden activity ");
			// no push open activity so just register for inbox updates and show the message
			if (hasMessage) {
				try {
					// Registered before the delayed post, so the fallback broadcast sent by the
					// Runnable reaches this activity's receiver.
					registerReceiver(broadcastReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
					Handler handler = new Handler();
					// After getAppInboxMessageTimeout() ms, a missing update is replaced by a
					// synthetic INBOX_UPDATED with numberOfMessage 0. The message is then opened
					// from whatever is already stored.
					handler.postDelayed(new Runnable() {
						public void run() {
							if (!broadcastReceived) {
								Intent mIntent = new Intent(MelrerelManager.INBOX_UPDATED);
								mIntent.putExtra("numberOfMessage", 0);
								MelrerelManager.getContext().sendBroadcast(mIntent);
							}
						}
					}, MelrerelManager.getAppInboxMessageTimeout());
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			} else { // no message to open so finish here. 
				// Reached when there is no message to show. The finally block runs even after the
				// return statements, so close(null) follows here whether or not the push-open
				// activity was started.
				try {
					Utils.Debug("InboxMessage onResume: message not opened id=" + messageId + " hasMessage=" + hasMessage);
					if (hasMessage) {
						return;
					}
					SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
					String pushOpenActivity = pref.getString("mPushOpenActivity", null);
					if (pushOpenActivity == null) {
						return;
					}
					try {
						Utils.Debug("InboxMessage onResume starting not opened secondary step activity ");
						Intent intent = new Intent();
						intent.setClassName(this, pushOpenActivity);
						intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
						intent.putExtra("BOOM", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						Bundle bundle = getIntent().getExtras();
						if (bundle != null) {
							intent.putExtras(bundle);
						}
						startActivity(intent);
						return;
					} catch (Exception e) {
						Utils.DebugException(e);
					}
				} catch (Exception e) {
					Utils.DebugException(e);
				} finally {
					close(null);
				}
			}
		} else {
			Utils.Debug("InboxMessage OnResume - ELSE");
			// Not a notification or inbox open, so the user is routed straight to wherever close()
			// sends them.
			close(null);
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Set first so the delayed fallback in onResume sees it and does not send a second
			// broadcast.
			broadcastReceived = true;
			if ((hasMessage) && (messageId != 0)) {
				// The local lookup polls the database, so it runs off the main thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// False means no loadable link was found locally, so newer messages are
						// fetched. The result of that fetch is not awaited.
						if (!openInboxMessage()) {
							// if inbox update was not received, update in the back ground
							try {
								String lastID = MelrerelManager.getLastMessageID_V3();
								Utils.Debug("InboxMessage onReceive:Calling Update().execute(" + lastID + ")");
								new Update().execute(lastID);

							} catch (Exception e) {
								Utils.DebugException(e);
							}
						}
						Utils.Debug("InboxMessage onReceive: Calling OpenInboxMsg().execute()");
						// OpenInboxMsg is started whatever openInboxMessage returned; for a null
						// or deleted row it switches to the error view.
						new OpenInboxMsg().execute();
						return null;
					}
				}.execute();
			} else {
				// no message to open so finish here.
				Utils.Debug("InboxMessage onReceive: message not opened because id=" + messageId + " hasMessage=" + hasMessage);
				try {
					close(null);
				} catch (Exception e) {
					Utils.DebugException(e);
				}

			}
		}
	};

	/**
	 * Looks up messageId, polling when it is absent, and starts loading its link only after a
	 * reachability check against the production host. It returns true as soon as a non-deleted
	 * message with a non-empty link is found, before the check completes, so true does not mean
	 * the page loaded.
	 */
	private boolean openInboxMessage() {
		String url = null;
		boolean result = false;
		int tryCounter = 0;
		Utils.Debug("InboxMessage: openning using message ID " + messageId);
		try {
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (webView != null) {
				// This polls the DAO up to getMessageLoadTries() times, sleeping
				// getMessageLoadWait() ms between tries, on the calling thread (a background one,
				// from onReceive). For example, 3 tries at 500 ms can block for 1.5 s.
				while ((message == null) && (tryCounter < MelrerelManager.getMessageLoadTries())) {
					try {
						Thread.sleep(MelrerelManager.getMessageLoadWait());
					} catch (InterruptedException e) {
						Utils.Debug("openInboxMessage error: failed to sleep while waiting to isReady()");
						Utils.DebugException(e);
					}
					tryCounter++;
					Utils.Debug("InboxMessage openInboxMessage: retry count = " + tryCounter);
					message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				}
				if ((message != null) && (!message.isDeleted())) {
					url = message.getLink();
					Utils.Debug("InboxMessage openInboxMessage: open url = " + url);
					if ((url != null) && (url.length() > 0)) {
						final String linkUrl = url;
						result = true;
						// check network connectivity before loading the message
						Uri server = Uri.parse(MelrerelManager.GetUrlProd());
						new ReachabilityTest(this, server.getHost(), server.getPort() == -1 ? 80 : server.getPort(), new ReachabilityTest.Callback() { 
							@Override 
							public boolean onReachabilityTestPassed() {
								Log.i("MelrerelSDK", "Loading Message("+messageId+")");
								webView.loadUrl(linkUrl);
								// The message is marked read only after the server host answered
								// on its port and the load started.
								markMessageAsReadWrap();
								return true;
							}
							@Override
							public boolean onReachabilityTestFailed() {
								// On failure the page is not loaded and the message stays unread.
								Log.e("MelrerelSDK", "Cannot Reach Melrerel Server in Order to load Message("+messageId+")");
								return false;
							}
						}).execute();
					}
				} else if (message == null) {
					Utils.Debug("InboxMessage openInboxMessage: message " + messageId + " not opened because it is null");
				} else {
					Utils.Debug("InboxMessage openInboxMessage: message " + messageId + " not opened because it is deleted");
				}
			}
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
		return result;
	}

	/**
	 * Swaps the web view and progress bar for the error layout. It touches views, so callers
	 * invoke it on the UI thread, as OpenInboxMsg does through runOnUiThread.
	 */
	protected void showErrorMessage() {
		Utils.Debug("showErrorMessage: launched");
		errorMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
	}

	/**
	 * Reports the open only for messages that are neither read nor deleted, so opening the same
	 * message twice reports it once. The V3 call is a fallback used only when the SQS call returns
	 * false. A missing row surfaces as an exception and is logged by the general catch.
	 */
	private void reportDevicePushOpen(final long messageId) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
					if (!message.isRead() && !message.isDeleted()) {
						Utils.Debug("InboxMessage.reportDevicePushOpen(" + messageId + ") Executing");
						boolean res = MelrerelManager.getClient().reportDevicePushOpen_SQS(messageId);
						if (!res) {
							MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);
						}
					}
				} catch (MelrerelClientException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				} catch (JSONException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				} catch (Exception generalException) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(generalException);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Does the read reporting and database update off the main thread, then cancels the
	 * notification whose ID is messageId cast to int; an ID such as 4294967297 casts to 1.
	 */
	private void markMessageAsReadWrap() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Utils.Debug("markMessageAsReadWrap doInBackground");
				markMessageAsRead();

				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.cancel((int) messageId);

				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Utils.Debug("markMessageAsReadWrap onPostExecute");
			}

		}.execute();

	}

	/**
	 * IDs of zero or below, including the 0 from a missing extra, are rejected before any lookup.
	 */
	private void markMessageAsRead() {
		if (messageId <= 0) {
			Utils.Debug("InboxMessage : markMessageAsRead: invalid messageID " + messageId);
			return;
		}
		try {
			Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (message != null) {
				if (!message.isRead()) {
					Utils.Debug("InboxMessage : markMessageAsRead: Reading messageID " + messageId);
					// The read flag follows the reports: SQS success marks the message read;
					// otherwise the V3 result decides. A message whose reports both failed is
					// stored as unread, so a later open reports it again.
					boolean res = MelrerelManager.getClient().reportDeviceMessageActionOpen_SQS(messageId);
					if (!res){
						res = MelrerelManager.getClient().reportDeviceMessageActionOpen_V3(messageId);
						if (res){
							Utils.Debug("InboxMessage : Marking as Read -> messageID " + messageId);
							message.setRead(true);
						}
						else{
							Utils.Debug("InboxMessage : Marking as UnRead -> messageID " + messageId);
							message.setRead(false);
						}
					}
					else{
						message.setRead(true);
					}
					
					
					// Writes back the read flag chosen above to the message row.
					MelrerelManager.getHelper().getMessageDao().update(message);
				} else {
					Utils.Debug("InboxMessage : markMessageAsRead: messageID " + messageId + " Was Read??");
				}
			} else {
				Utils.Debug("InboxMessage : markMessageAsRead: aborted for null messageID " + messageId);
				isMessageNull = true;
			}
		} catch (Exception e) {
			Utils.Debug("InboxMessage : markMessageAsRead: problem marking message as read " + messageId);
			Utils.DebugException(e);
		}
	}

	/**
	 * Routes Back through close() instead of the default finish, so the user lands on the inbox or
	 * the default activity.
	 */
	@Override
	public void onBackPressed() {
		try {
			close(null);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}

	/**
	 * Chooses a destination in order. With no inbox and a default class, that class is started
	 * with CLEAR_TOP. With no inbox and no default class, this activity finishes. Opened from the
	 * inbox list, the Inbox activity is brought back. Otherwise the default class is started. Only
	 * the second case calls finish() here.
	 */
	public void close(View view) {
		// close this activity
		if ((Configuration.GetAppNoInbox()) && (Configuration.GetAppDefaultActivityClass() != null)) {
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning " + Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);

			Intent backIntent = new Intent();
			backIntent.setClassName(InboxMessage.this, Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		} else if (Configuration.GetAppNoInbox()) {
			Utils.Debug("InboxMessage close: closing, NoInbox is true, but no default no inbox class, so closing");
			finish();
		} else if (fromInbox){
			Utils.Debug("InboxMessage close: closing, Inbox was in background");
			Intent backIntent = new Intent(InboxMessage.this, Inbox.class);
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		}else {
			Utils.Debug("InboxMessage close: closing, Inbox was not in background");
			Intent backIntent = new Intent();
			backIntent.setClassName(InboxMessage.this, Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		}
	}

	@Override
	public void onTaskCompleted() {
	}

	/**
	 * Sends a POST with no body to url, reads the whole response as UTF-8 lines joined with "\n",
	 * and parses it as one JSON object. A failure at any of the three stages returns null instead
	 * of throwing.
	 */
	public JSONObject getJson(String url) {

		InputStream is = null;
		String result = "";
		JSONObject json = null;

		// http post
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			is = entity.getContent();
		} catch (Exception e) {
			return null;
		}

		// convert response to string
		try {
			// The 8-character buffer only limits how much is read at a time; readLine still
			// returns whole lines.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			return null;
		}

		// try parse the string to a JSON object
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			return null;
		}

		return json;
	}

}
