/*
 * Runs the inbox end to end under Robolectric: Update and Delete tasks against the test server and
 * the ORMLite message table, the Inbox list, InboxMessage opened from a notification or from the
 * list, and the Feedback screen. Tests read rows through messages(), which uses the same DAO as
 * the SDK, and read broadcasts and started activities from the shadows. The server supplies
 * messages 101 "Welcome", 102 "Weekly news" and 103 "Sale", with 103 the newest.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.activities.Feedback;
import com.melrerel.activities.Inbox;
import com.melrerel.activities.InboxMessage;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.j256.ormlite.dao.Dao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The inbox, its screens and the feedback screen. */
public class InboxTest extends SdkTestCase {

	/**
	 * This is the same helper and DAO the screens query, so rows written here are what Inbox and
	 * InboxMessage see.
	 */
	private Dao<Message, Long> messages() throws Exception {
		return MelrerelManager.getHelper().getMessageDao();
	}

	/**
	 * Update runs as an AsyncTask. Without idle() the rows would be checked before the task stores
	 * them and broadcasts.
	 */
	private void syncInbox() {
		registerDevice();
		new Update().execute(MelrerelManager.getLastMessageID_V3());
		idle();
	}

	/**
	 * Takes the most recent broadcast, and fails with an index error if none was sent.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void updateStoresTheServerMessagesOnceAndBroadcasts() throws Exception {
		syncInbox();

		// All three messages are stored once. The last id moves to the highest, "103", and
		// observed shows registration completed before the messages update.
		assertEquals(3, messages().countOf());
		assertEquals("Weekly news", messages().queryForId(102L).getTitle());
		assertEquals(MelrerelManager.INBOX_UPDATED, lastBroadcast().getAction());
		assertEquals(3, lastBroadcast().getIntExtra("numberOfMessage", 0));
		assertEquals("103", MelrerelManager.getLastMessageID_V3());
		assertEquals(Arrays.asList("registered", "messages"), observed);

		// Called directly, an update from "103" finds nothing new, returns 0 and sends no
		// broadcast.
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		assertEquals(0, (int) new Update().LoadDeviceMessages_V3(MelrerelManager.getLastMessageID_V3()));
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void updateReplacesAReadMessageOnlyWithANewerOne() throws Exception {
		registerDevice();
		// Three local rows face the server's 101 to 103. Read 101 is dated 2026-11-01 and gets
		// replaced, becoming unread with the server title. Read 102, dated 2027-01-01, keeps its
		// local title and read flag. Unread 103 is replaced whatever its date.
		Message older = Message.FromJson_V3(new JSONObject(
				"{id:101,title:'local',description:'d',link:'l',postDate:'2026-11-01T09:00:00'}"));
		older.setRead(true);
		Message newer = Message.FromJson_V3(new JSONObject(
				"{id:102,title:'local',description:'d',link:'l',postDate:'2027-01-01T09:00:00'}"));
		newer.setRead(true);
		Message unread = Message.FromJson_V3(new JSONObject(
				"{id:103,title:'local',description:'d',link:'l',postDate:'2027-01-01T09:00:00'}"));
		messages().create(older);
		messages().create(newer);
		messages().create(unread);

		// "0" makes every server message a candidate. The direct call runs synchronously, so no
		// idle is needed.
		new Update().LoadDeviceMessages_V3("0");

		assertEquals("Welcome", messages().queryForId(101L).getTitle());
		assertFalse(messages().queryForId(101L).isRead());
		assertEquals("local", messages().queryForId(102L).getTitle());
		assertTrue(messages().queryForId(102L).isRead());
		assertEquals("Sale", messages().queryForId(103L).getTitle());
	}

	@Test
	public void readAndUnreadMessagesAreCountedFromTheDatabase() throws Exception {
		syncInbox();
		// Both counts come from the read flags in the table. Marking 101 read moves it across, so
		// 3/0 becomes 2/1.
		assertEquals(3, Melrerel.getUnreadMessages());
		assertEquals(0, Melrerel.getReadMessages());

		Message message = messages().queryForId(101L);
		message.setRead(true);
		messages().update(message);
		assertEquals(2, Melrerel.getUnreadMessages());
		assertEquals(1, Melrerel.getReadMessages());
	}

	@Test
	public void deleteMarksMessagesDeletedAndReadAndCancelsTheirNotifications() throws Exception {
		syncInbox();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the message id, so Delete can cancel it by that same
		// id.
		notifications.notify(102, new Notification());

		// get() blocks until the task ends. For one id, the task's result is 1.
		assertEquals(1, (int) new Delete().execute(102).get());

		Message deleted = messages().queryForId(102L);
		// A deleted message is also marked read, so it leaves the unread count.
		assertTrue(deleted.isDeleted());
		assertTrue(deleted.isRead());
		assertNull(shadowOf(notifications).getNotification(102));
		assertEquals(MelrerelManager.INBOX_UPDATED, lastBroadcast().getAction());
	}

	@Test
	public void showInboxListsTheMessagesOpensOneAndDeletesOne() throws Exception {
		syncInbox();
		Melrerel.ShowInbox();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Inbox.class.getName(), started.getComponent().getClassName());

		// setup() runs onCreate through onResume, so the receiver is registered and loadMessages
		// has filled the list.
		Inbox inbox = Robolectric.buildActivity(Inbox.class, started).setup().get();
		TextView title = inbox.findViewById(MelrerelManager.getResourceId("inbox_title"));
		assertEquals("Demo Inbox", title.getText().toString());
		ListView list = inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
		assertEquals(3, list.getAdapter().getCount());
		// Position 0 is the newest, 103 "Sale", and it is still unread, so it uses the unread
		// title colour.
		View newest = list.getAdapter().getView(0, null, list);
		TextView newestTitle = newest.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
		assertEquals("Sale", newestTitle.getText().toString());
		assertEquals(app.getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")), newestTitle.getCurrentTextColor());

		// The row click passes id 103 as a long extra, together with both flags.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromInbox", false));
		assertTrue(open.getBooleanExtra("hasMessage", false));
		assertEquals(103L, open.getLongExtra("messageId", 0));

		// The click starts Delete. idle() lets the task finish and its broadcast reach the
		// registered receiver, which reloads the list to 2 rows.
		newest.findViewById(MelrerelManager.getResourceId("delete_button")).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(messages().queryForId(103L).isDeleted());
	}

	@Test
	public void inboxShowsItsEmptyViewAndShowInboxNeedsTheInboxEnabled() throws Exception {
		registerDevice();
		// No sync ran, so the table is empty and the list shows its empty view.
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		assertEquals(View.VISIBLE, inbox.findViewById(MelrerelManager.getResourceId("empty_inbox")).getVisibility());

		// With inboxEnabled false, ShowInbox starts no activity.
		MelrerelManager.setConfiguration("inboxEnabled", false);
		Melrerel.ShowInbox();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void messageOpenedFromANotificationLoadsItsLinkAndIsReported() throws Exception {
		syncInbox();
		// A message opened from a notification counts as a push open at once, before any content
		// loads.
		Intent fromNotification = new Intent(app, InboxMessage.class).putExtra("OPENED_FROM_NOTIFICATION", true)
				.putExtra("hasMessage", true).putExtra("messageId", 102L);

		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, fromNotification).setup().get();
		assertEquals("[102]", serverDevice().getJSONArray("push_open").toString());
		// no inbox update arrives, so the timeout fallback opens the stored message
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MelrerelManager.getAppInboxMessageTimeout()));
		// idle() finishes the work that the timeout fallback started.
		idle();

		WebView webView = screen.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		// The WebView loads the link the server gave for 102, reports a rich open and marks the
		// stored row read.
		assertEquals("http://127.0.0.1/messages/102", shadowOf(webView).getLastLoadedUrl());
		assertEquals("[102]", serverDevice().getJSONArray("rich_open").toString());
		assertTrue(messages().queryForId(102L).isRead());

		// Closing a message opened from a notification starts the app's default activity, not
		// Inbox.
		screen.close(null);
		assertEquals(DEFAULT_ACTIVITY, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messageOpenedFromTheInboxIsNotReportedAsAPushOpenAndClosesToTheInbox() throws Exception {
		syncInbox();
		Intent fromInbox = new Intent(app, InboxMessage.class).putExtra("fromInbox", true)
				.putExtra("hasMessage", true).putExtra("messageId", 101L);

		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, fromInbox).setup().get();
		// An INBOX_UPDATED broadcast lets a message opened from the list load its stored row
		// without waiting for the timeout. push_open stays empty.
		app.sendBroadcast(new Intent(MelrerelManager.INBOX_UPDATED));
		idle();

		WebView webView = screen.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		assertEquals("http://127.0.0.1/messages/101", shadowOf(webView).getLastLoadedUrl());
		assertEquals("[101]", serverDevice().getJSONArray("rich_open").toString());
		assertEquals("[]", serverDevice().getJSONArray("push_open").toString());

		// a store link in the page opens the store and leaves the message shown
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
		// true means the WebView does not load the market link itself. An activity is started with
		// the link as its data, and the message stays visible.
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals("market://details?id=com.example.game", shadowOf(screen).getNextStartedActivity().getDataString());

		// With fromInbox set, the close icon returns to Inbox.
		screen.findViewById(MelrerelManager.getResourceId("inbox_message_close_icon")).performClick();
		assertEquals(Inbox.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anInboxUpdateBeforeTheMessageIsStoredLeavesTheMainThreadFree() throws Exception {
		registerDevice();
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask runnables are queued in this list instead of running. Message 102 is not
		// stored yet, so any waiting for its row has to happen in those queued runnables.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Intent fromInbox = new Intent(app, InboxMessage.class).putExtra("fromInbox", true)
				.putExtra("hasMessage", true).putExtra("messageId", 102L);
		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, fromInbox).setup().get();

		long start = System.nanoTime();
		app.sendBroadcast(new Intent(MelrerelManager.INBOX_UPDATED));
		idle();
		// The most the row polling could take, tries times wait in milliseconds. It is turned into
		// nanoseconds by multiplying by 1000000 below, and the broadcast's main-thread work must
		// finish in less than that.
		long pollingMillis = MelrerelManager.getMessageLoadTries() * MelrerelManager.getMessageLoadWait();
		assertTrue("the main thread waited for the row", System.nanoTime() - start < pollingMillis * 1000000L);

		// Runs the queued tasks in order, idling after each so its result reaches the main thread.
		// Tasks they queue in turn are run as well.
		while (!background.isEmpty()) {
			background.remove(0).run();
			idle();
		}
		WebView webView = screen.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		assertEquals("http://127.0.0.1/messages/102", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void showFeedbackLoadsTheFeedbackPage() throws Exception {
		// Feedback needs only startSdk, not a registered device.
		startSdk();
		Melrerel.ShowFeedback();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Feedback.class.getName(), started.getComponent().getClassName());

		Feedback feedback = Robolectric.buildActivity(Feedback.class, started).setup().get();
		WebView webView = feedback.findViewById(MelrerelManager.getResourceId("feedback_webview"));
		assertEquals(MelrerelManager.getFeedbackUrl(), shadowOf(webView).getLastLoadedUrl());
		// The feedback page is served from the test server's base URL.
		assertTrue(MelrerelManager.getFeedbackUrl().startsWith(SERVER.url()));
	}
}
