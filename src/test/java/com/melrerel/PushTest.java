/*
 * Tests how the SDK turns GCM pushes into notifications, fills placeholders in push text, acts on
 * opened pushes and schedules the CoPPA notice. Each push goes in through receive(), which runs
 * the GCM intent service on a RECEIVE intent. Each posted notification is read back from the
 * shadow NotificationManager, and text() inflates its big view to read the text. The CoPPA tests
 * pick a listed zone at a chosen hour with zoneAtHour and set it as the default zone, and
 * restoreZone undoes that after each test. The day state goes through coppaFile.bin, which
 * writeCoppaFile fills in the same "Old=...,New=..." form that the SDK writes.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrerel.activities.Feedback;
import com.melrerel.activities.InboxMessage;
import com.melrerel.gcm.GCMIntentService;
import com.melrerel.listeners.OnCoppaReciever;
import com.melrerel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Pushes, push opens and the CoPPA notice. */
public class PushTest extends SdkTestCase {

	/**
	 * Passed to showCoppa and shouldShowCoppaNextDay as the screen, and expected back both in the
	 * alarm's coppa_screen extra and as the target of a rich push's open intent.
	 */
	private static final String INBOX_MESSAGE = "com.melrerel.activities.InboxMessage";
	/** Some of the time zones that Melrerel.showCoppa lists. */
	private static final String[] COPPA_ZONES = { "UTC", "Etc/GMT-3", "Etc/GMT-4", "Etc/GMT-5", "Etc/GMT-6", "Etc/GMT-7",
			"Etc/GMT-8", "Etc/GMT-9", "Etc/GMT-10", "America/New_York", "America/Chicago", "America/Denver",
			"America/Los_Angeles", "America/Anchorage", "America/Adak", "America/Virgin", "America/Thule", "Pacific/Honolulu",
			"US/Samoa" };
	/**
	 * Captured when JUnit builds the test instance, before the test body can change the default
	 * zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// TimeZone.setDefault is JVM-wide, so without this a later test would run in the zone a
		// CoPPA test picked.
		TimeZone.setDefault(zone);
	}

	/** A listed time zone whose hour now is in [from, to), the earliest such hour. */
	private static TimeZone zoneAtHour(int from, int to) {
		// Keeps the listed zone with the lowest current hour h where from <= h < to. foundHour
		// starts at the bound, so each new match must be strictly lower and ties keep the earlier
		// zone in the array. Taking the lowest hour leaves the most time before the upper bound.
		// Example at 14:00 UTC with zoneAtHour(20, 24): Etc/GMT-6 reads 20 and Etc/GMT-7 reads 21,
		// so Etc/GMT-6 wins.
		TimeZone found = null;
		int foundHour = to;
		for (String id : COPPA_ZONES) {
			int hour = Calendar.getInstance(TimeZone.getTimeZone(id)).get(Calendar.HOUR_OF_DAY);
			if (hour >= from && hour < foundHour) {
				found = TimeZone.getTimeZone(id);
				foundHour = hour;
			}
		}
		// When no listed zone is in range at this moment, the test fails here instead of running
		// at the wrong hour.
		if (found == null)
			throw new IllegalStateException("no listed zone between " + from + " and " + to + " now");
		return found;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void receive(Bundle extras) {
		// The base service's onHandleIntent hands a RECEIVE intent to onMessage, and handleIntent
		// runs it synchronously, so the notification is posted when this returns.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
		Robolectric.buildIntentService(GCMIntentService.class, push).handleIntent();
	}

	private static String text(Notification notification, String name) {
		// Inflates the RemoteViews of the big layout and looks up the TextView by the resource
		// name that the SDK registered.
		View view = notification.bigContentView.apply(MelrerelManager.getContext(), null);
		return ((TextView) view.findViewById(MelrerelManager.getResourceId(name))).getText().toString();
	}

	@Test
	public void aRichPushPostsACustomNotificationThatOpensTheMessage() {
		// Here the apbcd value 102 becomes both the notification id and the message id. The test
		// stores no first_name, yet the placeholder still expands, with caps, to Friend.
		registerDevice();
		Bundle extras = new Bundle();
		extras.putString("apbcd", "102");
		extras.putString("push_description", "Hello {first_name-caps}");
		extras.putString("alert", "New message");
		receive(extras);

		Notification notification = shadowOf(notifications()).getNotification(102);
		assertEquals("Hello Friend", text(notification, "push_message"));
		// Reads the intent wrapped in the notification's PendingIntent, which is what tapping the
		// notification would start.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(INBOX_MESSAGE, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("hasMessage", false));
		assertEquals(102L, open.getLongExtra("messageId", 0));
		assertTrue(open.getBooleanExtra("OPENED_FROM_NOTIFICATION", false));
	}

	@Test
	public void aPlainPushOpensTheDefaultActivityAndACustomOneShowsItsPayload() {
		registerDevice();
		// Set before the pushes arrive, because the SDK fills the placeholders when the push is
		// handled: ann becomes ANN under upper, and 4321 becomes 4,321 under comma.
		MelrerelManager.setConfiguration("first_name", "ann");
		assertTrue(Melrerel.setCustomField("points", 4321));
		Bundle plain = new Bundle();
		plain.putString("p", "555");
		plain.putString("push_description", "Plain news");
		receive(plain);

		// A push keyed by p with no rich payload gets id 555 and opens the app's default activity.
		Notification notification = shadowOf(notifications()).getNotification(555);
		assertEquals("Plain news", text(notification, "push_message"));
		assertEquals(DEFAULT_ACTIVITY, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		Bundle custom = new Bundle();
		custom.putString("apbcd", "103");
		// The apx_rp JSON gives the subject, the description and a background colour. The
		// six-digit colour #336699 is expected back opaque, as 0xFF336699.
		custom.putString("apx_rp", "{\"Subject\":{\"text\":\"Hi {first_name-upper}\"},\"Desc\":{\"text\":\"{points-comma} points\"},\"background\":\"#336699\"}");
		receive(custom);

		notification = shadowOf(notifications()).getNotification(103);
		assertEquals("Hi ANN", text(notification, "push_subject"));
		assertEquals("4,321 points", text(notification, "push_message"));
		View views = notification.bigContentView.apply(app, null);
		assertEquals(0xFF336699, ((ColorDrawable) views.findViewById(MelrerelManager.getResourceId("push_image")).getBackground()).getColor());
	}

	@Test
	public void dynamicTextTakesTheCacheOrTheDefaultValuesInEachFormat() {
		// Needed because this test registers no device, and the placeholder lookups read the
		// configuration through this context.
		MelrerelManager.setmContext(app);
		// Formatted two days before now, in the same local pattern the server uses for time, so
		// days_ago yields 2.
		String joined = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 2 * Utils.MILLIS_IN_DAY));
		MelrerelManager.setConfiguration("default_values",
				"{\"name\":\"ann lee\",\"points\":\"1200\",\"joined\":\"" + joined + "\",\"city\":\"paris\"}");
		// A stored value overrides the default value: city reads rome, not paris.
		MelrerelManager.setConfiguration("city", "rome");

		// caps capitalises each word, firstCap only the first letter, upper and lower change the
		// whole value, comma groups thousands, and currency adds $ after the grouping. An unknown
		// field leaves its placeholder as it was.
		assertEquals("Ann Lee/Ann lee/ANN LEE/ann lee", Utils.checkForDynamicText("{name-caps}/{name-firstCap}/{name-upper}/{name-lower}"));
		assertEquals("1,200 or 1,200$", Utils.checkForDynamicText("{points-comma} or {points-currency}"));
		assertEquals("2 days ago", Utils.checkForDynamicText("{joined-days_ago}"));
		assertEquals("ROME", Utils.checkForDynamicText("{city-upper}"));
		assertEquals("{unknown-caps}", Utils.checkForDynamicText("{unknown-caps}"));
	}

	@Test
	public void parseExtraFieldsReportsThePushOpenAndStartsWhatThePushAsks() throws Exception {
		// Each call carries one extra, so getNextStartedActivity takes the one activity that call
		// started.
		registerDevice();
		Bundle opened = new Bundle();
		opened.putString("collapse_key", "102");
		Melrerel.parseExtraFields(opened);
		// The server stores the open as a number taken from the id the SDK sent, so the string 102
		// shows up as [102].
		assertEquals("[102]", serverDevice().getJSONArray("push_open").toString());

		Bundle activity = new Bundle();
		activity.putString("apx_vc", "Feedback");
		Melrerel.parseExtraFields(activity);
		assertEquals(Feedback.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Bundle store = new Bundle();
		store.putString("apx_aid", "com.example.game");
		Melrerel.parseExtraFields(store);
		assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());

		Bundle deepLink = new Bundle();
		deepLink.putString("apx_dpl", "exampleapp://deal/7");
		Melrerel.parseExtraFields(deepLink);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("exampleapp://deal/7", link.getDataString());
	}

	@Test
	public void coppaBeforeEightPmSchedulesTheNoticeThatTheReceiverPosts() {
		// An upper bound of 19 rather than 20 keeps at least an hour before 20:00, so the test
		// can't cross that boundary while it runs. The zone must be set before registration,
		// because the configuration fetch is what triggers the notice.
		TimeZone.setDefault(zoneAtHour(0, 19));
		Calendar now = Calendar.getInstance();
		registerDevice(); // the configuration fetch shows CoPPA

		assertEquals(1, MelrerelManager.getCoppaShown());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar eightPm = Calendar.getInstance();
		eightPm.setTimeInMillis(alarm.triggerAtTime);
		// Expects the alarm at 20:00 on the same calendar day as the start, with the coppa_screen
		// extra naming the screen to open.
		assertEquals(20, eightPm.get(Calendar.HOUR_OF_DAY));
		assertEquals(now.get(Calendar.DAY_OF_YEAR), eightPm.get(Calendar.DAY_OF_YEAR));
		Intent notice = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(INBOX_MESSAGE, notice.getStringExtra("coppa_screen"));

		// The receiver is called directly with the alarm's intent, as the alarm would deliver it.
		// It posts notification 0, which opens InboxMessage.
		new OnCoppaReciever().onReceive(app, notice);
		Notification posted = shadowOf(notifications()).getNotification(0);
		assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Multiple messaging service"));
		assertEquals(InboxMessage.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void coppaAtEightPmIsLeftForTheNextDayWhichShowsItOnce() throws Exception {
		MelrerelManager.setmContext(app);
		File file = app.getFileStreamPath("coppaFile.bin");
		// The zone's hour is between 20:00 and 23:59, so showCoppa leaves the notice for the next
		// day instead of scheduling it.
		TimeZone evening = zoneAtHour(20, 24);
		Set<Integer> days = new HashSet<Integer>();
		// the device's calendar moved on by whole days, in a zone of the same name, for every weekday
		for (int shift = 0; shift < 7; shift++) {
			// Adding whole days to the offset keeps the local hour but moves the local date
			// forward by shift days. Across the seven passes every weekday comes up at the same
			// evening hour. Example: Tuesday 21:00 with shift 1 is Wednesday 21:00, so the
			// expected file reads Old=4,New=5.
			TimeZone.setDefault(new SimpleTimeZone(evening.getOffset(new Date().getTime()) + shift * (int) Utils.MILLIS_IN_DAY, evening.getID()));
			Melrerel.showCoppa(INBOX_MESSAGE, "");

			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so Saturday wraps to Sunday.
			int tomorrow = today == Calendar.SATURDAY ? Calendar.SUNDAY : today + 1;
			assertEquals("Old=" + today + ",New=" + tomorrow, new String(Files.readAllBytes(file.toPath())));
			days.add(today);
		}
		assertEquals(7, days.size());
		// Deferring the notice never marks it as shown.
		assertEquals(0, MelrerelManager.getCoppaShown());

		// on its day after 20:00 it is left for the next day again
		int storedDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// The default zone is still the last shifted evening zone. The stored day is today, but
		// the time is after 20:00, so the file moves on to the next day. storedDay % 7 + 1 maps 7
		// to 1, as at 206.
		writeCoppaFile(storedDay);
		Melrerel.shouldShowCoppaNextDay(INBOX_MESSAGE, "");
		assertEquals("Old=" + storedDay + ",New=" + (storedDay % 7 + 1), new String(Files.readAllBytes(file.toPath())));

		// on another day the file waits; on its day the notice is scheduled and the file goes
		TimeZone.setDefault(zoneAtHour(0, 19));
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// The next weekday is not today, so the file has to stay and nothing is shown.
		writeCoppaFile(day % 7 + 1);
		Melrerel.shouldShowCoppaNextDay(INBOX_MESSAGE, "");
		assertTrue(file.exists());
		assertEquals(0, MelrerelManager.getCoppaShown());
		writeCoppaFile(day);
		Melrerel.shouldShowCoppaNextDay(INBOX_MESSAGE, "");
		assertFalse(file.exists());
		assertEquals(1, MelrerelManager.getCoppaShown());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void onStartShowsTheCoppaNoticeLeftForToday() {
		TimeZone.setDefault(zoneAtHour(0, 19));
		registerDevice();
		// Registration in this zone has already shown the notice and set an alarm. Resetting the
		// flag and clearing the alarms ensures that the alarm found later can only come from
		// onStart reading the file.
		MelrerelManager.setConfiguration("coppa_shown", 0);
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
		writeCoppaFile(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

		Melrerel.onStart();
		// Runs the work that onStart posted to the main looper.
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(INBOX_MESSAGE, shadowOf(alarm.operation).getSavedIntent().getStringExtra("coppa_screen"));
	}

	private void writeCoppaFile(int day) {
		// Mode 0 is MODE_PRIVATE, which replaces the file's content. Old is always 0, and only New
		// carries the day the tests check.
		try (FileOutputStream out = app.openFileOutput("coppaFile.bin", 0)) {
			out.write(("Old=0,New=" + day).getBytes());
		} catch (Exception e) {
			// Rethrown unchecked so that tests without a throws clause can call this helper.
			throw new IllegalStateException(e);
		}
	}
}
