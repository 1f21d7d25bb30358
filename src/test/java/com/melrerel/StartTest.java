/*
 * Tests the start path: initAsync storing the keys and reading the server configuration, GCM
 * answers registering the device, re-registration, activation reports from onStart and onStop, the
 * configuration refresh interval, and a wrong key. Each test checks both the SDK's stored state,
 * through shared preferences and MelrerelManager getters, and the device state on the server. The
 * JSON objects read from the server are its live state, so arrays grow without being fetched
 * again.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrerel.asyncs.ReportApplicationActiveAsync;
import com.melrerel.asyncs.initAsync;
import com.melrerel.gcm.GCMIntentService;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, registration, activation and the server configuration. */
public class StartTest extends SdkTestCase {

	@Test
	public void initAsyncStoresKeysReadsConfigurationAndAsksGcmForAToken() throws Exception {
		String token = startSdk().getStringExtra("registration_id");

		SharedPreferences keys = app.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		assertEquals(SDK_KEY, keys.getString("mSetAppSDKKey", null));
		assertEquals(DEFAULT_ACTIVITY, keys.getString("mSetAppDefaultActivityClass", null));
		assertEquals(SDK_KEY, Configuration.GetAppSDKKey());
		// These values come from the app configuration the server sends.
		assertEquals("23", MelrerelManager.getAppVersion());
		assertEquals(4242L, (long) MelrerelManager.getAppId_V3());
		assertEquals("100200300400", MelrerelManager.getSenderId());
		assertEquals("Demo Inbox", MelrerelManager.getInboxTitle_V3());
		assertTrue(token.startsWith("gcm-"));
		// GCM's registration intent was started but not handled, so the device isn't ready yet.
		assertFalse("not registered before GCM answers", Melrerel.isReady());

		// a second start in the same process leaves Setup as it ran
		new initAsync(app, SDK_KEY, "demo-secret", DEFAULT_ACTIVITY, true).execute();
		idle();
		// No second registration service intent is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void gcmTokenRegistersTheDeviceAndCallsTheObserver() throws Exception {
		String token = registerDevice();

		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		assertTrue(prefs.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false));
		assertTrue(prefs.getBoolean("pushEnabled", false));
		assertTrue(Melrerel.getInboxEnableValue());
		assertEquals(Arrays.asList("registered"), observed);
		JSONObject attributes = serverAttributes();
		assertEquals(token, attributes.getString("pushToken"));
		assertEquals(Locale.getDefault().toString(), attributes.getString("locale"));
		assertEquals(4242, attributes.getInt("appID"));

		// a new token for the registered device reaches the server
		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "token-2")).handleIntent();
		// No idle() call is needed, because the new token is sent inline while the service handles
		// the intent.
		assertEquals("token-2", serverAttributes().getString("pushToken"));
	}

	@Test
	public void gcmErrorRegistersWithoutAToken() throws Exception {
		// An error extra goes to onError, yet the device still registers, with an empty push
		// token.
		startSdk();
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE");
		Robolectric.buildIntentService(GCMIntentService.class, error).handleIntent();

		assertTrue(MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false));
		assertTrue(Melrerel.isReady());
		assertEquals("", serverAttributes().getString("pushToken"));
	}

	@Test
	public void reRegisterDeviceSendsTheRegistrationAgainOnlyWhenAStoredValueChanged() throws Exception {
		registerDevice();
		// Writes directly into the server's stored attributes. If the SDK sent a registration,
		// this value would be overwritten, so its survival shows that nothing was sent.
		serverAttributes().put("locale", "xx_XX");
		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals("nothing changed, nothing sent", "xx_XX", serverAttributes().getString("locale"));

		// Makes the stored locale differ from the current one, which triggers a resend that
		// updates both the preference and the server.
		MelrerelManager.setConfiguration("registration_values_cl", "xx_XX");

		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals(Locale.getDefault().toString(), MelrerelManager.getSharedPreferences().getString("registration_values_cl", ""));
		assertEquals(Locale.getDefault().toString(), serverAttributes().getString("locale"));
	}

	@Test
	public void onStartReportsTheAppActiveAndOnStopTheTimeSpent() throws Exception {
		registerDevice();
		// Clearing readiness makes onStart go through the whole start path again.
		MelrerelManager.setReady(false);

		Melrerel.onStart();
		idle();
		assertTrue(Melrerel.isReady());
		JSONArray activations = serverDevice().getJSONArray("activation");
		assertEquals(1, activations.length());
		// The first activation carries timeSpent as the string "1". The one from onStop carries
		// the elapsed seconds as a number.
		assertEquals("1", activations.getJSONObject(0).getString("timeSpent"));

		// the last start was stamped five seconds ago
		MelrerelManager.setConfiguration("TimeInAppT0", new Date().getTime() - 5000);
		Melrerel.onStop();
		idle();
		assertEquals(2, activations.length());
		assertEquals(5, activations.getJSONObject(1).getLong("timeSpent"));

		// a failed push registration still reports the app active
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, GCMIntentService.class));
		MelrerelManager.setReady(false);
		Melrerel.onStart();
		idle();
		assertTrue(Melrerel.isReady());
		assertEquals(3, activations.length());
	}

	@Test
	public void onStopReportsNothingWhenNoTimeWasSpent() throws Exception {
		registerDevice();
		Melrerel.onStart();
		idle();
		// A start time five seconds in the future makes the time spent negative, so the only
		// activation is the one from onStart.
		MelrerelManager.setConfiguration("TimeInAppT0", new Date().getTime() + 5000);

		Melrerel.onStop();
		idle();
		assertEquals(1, serverDevice().getJSONArray("activation").length());
	}

	@Test
	public void reportApplicationActiveRefusesBeforeRegistrationAndReportsAfterIt() throws Exception {
		startSdk();
		// Before any token arrives, the report is skipped.
		new ReportApplicationActiveAsync().execute(); // skipped, without throwing out of the task
		idle();
		assertEquals(0, serverDevice().getJSONArray("activation").length());

		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "token-1")).handleIntent();
		new ReportApplicationActiveAsync().execute();
		idle();
		assertEquals(1, serverDevice().getJSONArray("activation").length());
		// Reporting also stamps the start time that onStop later measures from.
		assertTrue(MelrerelManager.getSharedPreferences().getLong("TimeInAppT0", 0) > 0);
	}

	@Test
	public void configurationIsDueAfterThreeDays() {
		MelrerelManager.setmContext(app);
		long now = new Date().getTime();
		// 259200000 ms is 3 × 86,400,000, which is three days. One minute short of that is not
		// due, and one minute past it is due.
		MelrerelManager.setConfiguration("configuration_values_timestamp", now - 259200000L + 60000);
		assertFalse(MelrerelManager.timeToUpdateConfiguration());
		MelrerelManager.setConfiguration("configuration_values_timestamp", now - 259200000L - 60000);
		assertTrue(MelrerelManager.timeToUpdateConfiguration());
	}

	@Test
	public void serverApplicationConfigurationStoresTheAppConfValues() throws Exception {
		startSdk();
		MelrerelManager.setConfiguration("mailboxTitle", "old");
		MelrerelManager.setConfiguration("inbox", false);
		// a deleted app still fetches its configuration, which says whether it still is
		MelrerelManager.setConfiguration("deleted", "true");

		assertTrue(MelrerelManager.getServerApplicationConfiguration());
		assertEquals("Demo Inbox", MelrerelManager.getInboxTitle_V3());
		assertTrue(MelrerelManager.getSharedPreferences().getBoolean("inbox", false));
		assertEquals("100200300400", MelrerelManager.getSenderId());
		// Each value set above has been replaced with what the server sent.
		assertEquals("false", MelrerelManager.getSharedPreferences().getString("deleted", ""));

		// the V3 variant reads the fields at the top of the payload, where the server has none
		assertFalse(MelrerelManager.getServerApplicationConfiguration_V3());
	}

	@Test
	public void aWrongSdkKeyIsRefused() throws Exception {
		startSdk();
		// The client now sends this key in X_KEY. The server answers "unknown SDK key", and the
		// client returns null.
		Configuration.SetAppSDKKey("another-key");
		assertEquals(null, MelrerelManager.getClient().getApplicationConfiguration_V3());
	}
}
