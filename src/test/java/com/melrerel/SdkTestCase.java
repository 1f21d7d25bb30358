/*
 * Base for SDK tests under Robolectric. They share one MelrerelServer per JVM, started in the
 * static block, and the SDK is pointed at it through the melrerel.server property. Before each
 * test, freshDevice clears the SDK's static fields by reflection, makes AsyncTasks run inline and
 * gives the device a new ANDROID_ID. The server keys device state by that id, so tests don't see
 * each other's data. startSdk and registerDevice drive start and registration, and serverDevice
 * and serverAttributes return the server's live JSON for this device.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.melrerel.asyncs.Setup;
import com.melrerel.asyncs.initAsync;
import com.melrerel.gcm.GCMIntentService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.MelrerelServer;

/**
 * Runs the SDK against one stand-in server, as a fresh device in every test: the SDK's static
 * state is cleared, AsyncTasks run inline and each test has its own ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	static final String SDK_KEY = "demo-sdk-key";
	static final String DEFAULT_ACTIVITY = "com.example.app.MainActivity";
	static final MelrerelServer SERVER;
	/**
	 * Counts across every test in the JVM, giving device-1, device-2 and so on. The server is
	 * never reset, so each test needs its own key.
	 */
	private static final AtomicInteger devices = new AtomicInteger();

	static {
		try {
			// Port 0 lets the OS pick a free port, and url() reports the port it chose.
			SERVER = MelrerelServer.start(0, "stubs/standin/app.json");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Set before any test runs, so the SDK sees this server's URL when it first reads the
		// property.
		System.setProperty("melrerel.server", SERVER.url());
	}

	protected Application app;
	protected String deviceId;
	protected final List<String> observed = new ArrayList<String>();
	/**
	 * Records each callback in order, so tests can compare observed with an exact list.
	 */
	protected final MelrerelObserver observer = new MelrerelObserver() {
		@Override
		public void onRegistrationCompleted() {
			observed.add("registered");
		}

		@Override
		public void onMessagesUpdateCompleted() {
			observed.add("messages");
		}
	};

	@Before
	public void freshDevice() throws Exception {
		// The previous test's database helper is released before its field is cleared below.
		if (get(MelrerelManager.class, "databaseHelper") != null)
			OpenHelperManager.releaseHelper();
		for (String name : new String[] { "mContext", "melrerelConfiguration", "melrerelRestClient", "databaseHelper" })
			set(MelrerelManager.class, name, null);
		set(MelrerelManager.class, "mReady", false);
		set(MelrerelManager.class, "activityCounter", 0);
		MelrerelManager.layoutResources.clear();
		set(Melrerel.class, "melrerelRestClient", null);
		set(Configuration.class, "AppVersion", null);
		Constructor<Setup> setup = Setup.class.getDeclaredConstructor();
		setup.setAccessible(true);
		set(Setup.class, "singleton", setup.newInstance());

		// Runnable::run runs each AsyncTask body on the calling thread. Work the task posts to the
		// main looper still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		deviceId = "device-" + devices.incrementAndGet();
		// serverDevice looks up the server state under this same id, which the SDK sends as the
		// device key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// the installed app's icon, which Robolectric's package manager doesn't look up by name
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
	}

	/** Starts the SDK as an app does; returns the intent the GCM stand-in sent. */
	protected Intent startSdk() {
		// initAsync leads to GCMRegistrar.register, which starts the app's GCM service with a
		// token. That service intent is taken here instead of being run.
		new initAsync(app, SDK_KEY, "demo-secret", DEFAULT_ACTIVITY, true, observer).execute();
		idle();
		Intent registration = shadowOf(app).getNextStartedService();
		assertNotNull("GCM was asked for a token", registration);
		return registration;
	}

	/** Starts the SDK and does Android's part of the GCM registration. */
	protected String registerDevice() {
		Intent registration = startSdk();
		// Running the service stores the token and calls onRegistered. idle() then lets the
		// registration finish before readiness is checked.
		Robolectric.buildIntentService(GCMIntentService.class, registration).handleIntent();
		idle();
		assertEquals(true, Melrerel.isReady());
		return registration.getStringExtra("registration_id");
	}

	protected JSONObject serverDevice() throws Exception {
		return SERVER.device(deviceId);
	}

	protected JSONObject serverAttributes() throws Exception {
		return serverDevice().getJSONObject("attributes");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object get(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A null receiver works only for static fields, and every field set here is static.
		return field.get(null);
	}

	static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
