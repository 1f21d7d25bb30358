/*
 * Runs the SDK once, as an app would, and prints each API result without asserting anything. It
 * starts its own server and makes AsyncTasks inline, then runs initAsync and hands GCM's answer to
 * the service. After that it starts the app and sets and reads an alias and tags. Finally it
 * updates messages from the last known id and opens the inbox. Unlike SdkTestCase, it clears no
 * static SDK state and sets no ANDROID_ID.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.asyncs.initAsync;
import com.melrerel.gcm.GCMIntentService;
import com.melrerel.inbox.Update;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.MelrerelServer;

/**
 * An app using the SDK, under Robolectric, against the stand-in server that it starts. Not part of
 * the default test run; run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		MelrerelServer server = MelrerelServer.start(0, "stubs/standin/app.json");
		// Set before initAsync, so the SDK uses this server's URL.
		System.setProperty("melrerel.server", server.url());
		// AsyncTasks run one after another on this thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();

		new initAsync(app, "demo-sdk-key", "demo-secret", "com.example.app.MainActivity", true, new MelrerelObserver() {
			@Override
			public void onRegistrationCompleted() {
				print("observer", "registration completed");
			}

			@Override
			public void onMessagesUpdateCompleted() {
				print("observer", "messages updated");
			}
		}).execute();
		idle();
		// Android's part: GCM's answer reaches the SDK's service
		Intent gcmAnswer = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, gcmAnswer).handleIntent();
		idle();
		print("isReady", Melrerel.isReady());

		Melrerel.onStart();
		idle();
		print("setDeviceAlias", Melrerel.setDeviceAlias("example-user"));
		Melrerel.cleanAliasCache();
		print("getDeviceAlias", Melrerel.getDeviceAlias());
		print("addTagsToDevice", Melrerel.addTagsToDevice(new ArrayList<String>(Arrays.asList("sports", "news"))));
		Melrerel.cleanTagCache();
		print("getDeviceTags", Melrerel.getDeviceTags());

		// The update asks for messages after the last stored message id, and it runs inline.
		new Update().execute(MelrerelManager.getLastMessageID_V3());
		idle();
		print("getUnreadMessages", Melrerel.getUnreadMessages());
		Melrerel.ShowInbox();
		print("ShowInbox started", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Closes the HTTP server once every call has been printed.
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String what, Object result) {
		System.out.println("ExampleApp: " + what + " -> " + result);
	}
}
