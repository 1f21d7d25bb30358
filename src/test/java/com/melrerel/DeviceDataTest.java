/*
 * Calls Melrerel's public device methods after registerDevice and checks each value twice: on the
 * test server, through serverAttributes and serverDevice, and in the SDK's cache or shared
 * preferences. Several tests change server data directly so a cached answer can be told apart from
 * a fresh read. Some set the app configuration to deleted, so calls cannot reach the server, and
 * check that they answer false or drop the value without throwing. The last test starts the SDK
 * without registering and expects false or null with nothing sent.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** Device data through Melrerel's public calls, after the device registered. */
public class DeviceDataTest extends SdkTestCase {

	/**
	 * Returns a mutable ArrayList, so it compares with equals against the lists the SDK returns.
	 */
	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	@Test
	public void aliasIsSetReadFromCacheOrServerAndRemoved() throws Exception {
		registerDevice();
		assertTrue(Melrerel.setDeviceAlias("runner"));
		assertEquals("runner", serverAttributes().getString("alias"));

		// Only the server copy changes. getDeviceAlias keeps answering the cached "runner" until
		// cleanAliasCache drops it and forces a read from the server.
		serverAttributes().put("alias", "changed on the server");
		assertEquals("runner", Melrerel.getDeviceAlias());
		assertTrue(Melrerel.cleanAliasCache());
		assertEquals("changed on the server", Melrerel.getDeviceAlias());

		// Removal stores an empty string on the server, and getDeviceAlias then answers "" rather
		// than null.
		assertTrue(Melrerel.removeDeviceAlias());
		assertEquals("", serverAttributes().getString("alias"));
		assertEquals("", Melrerel.getDeviceAlias());
	}

	@Test
	public void tagsAreAddedReadAndRemoved() throws Exception {
		registerDevice();
		// These are the app's tags, and addTagsToDevice accepts only these.
		assertEquals(list("sports", "news", "music"), Melrerel.getTagList());

		assertTrue(Melrerel.addTagsToDevice(list("sports", "news")));
		assertEquals("[\"sports\",\"news\"]", serverDevice().getJSONArray("tags").toString());
		assertEquals(list("sports", "news"), Melrerel.getDeviceTags());

		assertTrue(Melrerel.removeTagsFromDevice(list("news")));
		assertEquals("[\"sports\"]", serverDevice().getJSONArray("tags").toString());
		assertEquals(list("sports"), Melrerel.getDeviceTags());

		// The tag is added only on the server. After cleanTagCache, getDeviceTags reads the server
		// and returns its order, sports then music.
		serverDevice().getJSONArray("tags").put("music");
		assertTrue(Melrerel.cleanTagCache());
		assertEquals(list("sports", "music"), Melrerel.getDeviceTags());
	}

	@Test
	public void tagsAreFilteredByTheAppTagsAndTheDeviceCache() throws Exception {
		registerDevice();
		assertTrue(Melrerel.addTagsToDevice(list("sports")));

		// only app tags that the device lacks are sent; others stay out of the cache
		assertTrue(Melrerel.addTagsToDevice(list("news", "rock", "sports")));
		// "rock" is not an app tag and "sports" is already cached, so only "news" is sent, and the
		// server appends it after "sports".
		assertEquals("[\"sports\",\"news\"]", serverDevice().getJSONArray("tags").toString());
		assertEquals(list("sports", "news"), Melrerel.getDeviceTags());

		// only cached tags are removed
		serverDevice().getJSONArray("tags").put("music");
		// "music" is on the server but not in the cache, so only "news" is removed and "music"
		// stays on the server.
		assertTrue(Melrerel.removeTagsFromDevice(list("news", "music")));
		assertEquals("[\"sports\",\"music\"]", serverDevice().getJSONArray("tags").toString());
		assertEquals(list("sports"), Melrerel.getDeviceTags());

		// a tag outside the app's is refused by the server and kept out of the cache
		assertFalse(Melrerel.addTagsToDevice(list("rock")));
		// The cache still holds only "sports".
		assertEquals(list("sports"), Melrerel.getDeviceTags());
	}

	@Test
	public void deviceFactsAreWhatTheDeviceRegistered() throws Exception {
		registerDevice();
		JSONObject registered = serverAttributes();

		// The OS name is the release string and the OS number is the API level as text. Resolution
		// is compared with what registration sent, density with densityDpi as text, and the SDK
		// version and app id with fixed strings the test expects.
		assertEquals(Build.VERSION.RELEASE, Melrerel.getDeviceOsName());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), Melrerel.getDeviceOsNumber());
		assertEquals(Build.MODEL, Melrerel.getHardwareType());
		assertEquals(Locale.getDefault().toString(), Melrerel.getDeviceLocale());
		assertEquals(Locale.getDefault().getCountry(), Melrerel.getDeviceCountry());
		assertEquals("Android", Melrerel.getDevicePlatform());
		assertEquals(registered.getString("resolution"), Melrerel.getDeviceResolution());
		assertEquals(String.valueOf(app.getResources().getDisplayMetrics().densityDpi), Melrerel.getDeviceDensity());
		assertEquals("2.0", Melrerel.getDeviceSdkVersion());
		assertEquals("4242", Melrerel.getMelrerelAppID());
	}

	@Test
	public void purchasesAddUpOnTheServer() throws Exception {
		registerDevice();
		// The float and string forms add to the same totals: 2.5 + 1.5 = 4.0 for payments and 2 +
		// 3 = 5 for products. Only the string forms return a boolean to assert.
		Melrerel.increaseInAppPayment(2.5f);
		assertTrue(Melrerel.increaseInAppPayment("1.5"));
		Melrerel.increaseNumProductPurchased(2);
		assertTrue(Melrerel.increaseNumProductPurchased("3"));

		assertEquals(4.0f, Melrerel.getInAppPayment(), 0.0001f);
		assertEquals(5, (int) Melrerel.getNumProductPurchased());

		// with the server out of reach the increments are lost, not thrown to the app
		MelrerelManager.setConfiguration("deleted", "true");
		Melrerel.increaseInAppPayment(1f);
		Melrerel.increaseNumProductPurchased(1);
	}

	@Test
	public void customFieldsAreSentAndCachedByTheirType() throws Exception {
		registerDevice();
		// 7 fits an int. 3000000000 is above Integer.MAX_VALUE, 2147483647, so it is passed as a
		// long.
		assertTrue(Melrerel.setCustomField("level", 7));
		assertTrue(Melrerel.setCustomField("distance", 3000000000L));
		assertTrue(Melrerel.setCustomField("ratio", 2.5f));
		assertTrue(Melrerel.setCustomField("color", "blue"));
		// a number too large for an int goes to the server as a long, and is cached as given
		assertTrue(Melrerel.setCustomField("steps", "4000000000"));

		JSONObject attributes = serverAttributes();
		// The server keeps each Java type: Integer 7 and Long 3000000000. The float comes back as
		// a double and is compared as 2.5.
		assertEquals(7, attributes.get("level"));
		assertEquals(3000000000L, attributes.get("distance"));
		assertEquals(2.5, attributes.getDouble("ratio"), 0);
		assertEquals("blue", attributes.get("color"));
		assertEquals(4000000000L, attributes.get("steps"));

		// Each cached value is read back with its own typed getter. "steps" stays the string it
		// was given, even though the server got a long.
		assertEquals(7, MelrerelManager.getCustomFieldInt("level"));
		assertEquals(3000000000L, MelrerelManager.getCustomFieldLong("distance"));
		assertEquals(2.5f, MelrerelManager.getCustomFieldFloat("ratio"), 0);
		assertEquals("blue", MelrerelManager.getCustomFieldString("color"));
		assertEquals("4000000000", MelrerelManager.getCustomFieldString("steps"));
		// Each key becomes one JSON string with its value as text, so 7 becomes "7". "size" was
		// never set, so its value is "".
		assertEquals(list("{\"color\":\"blue\"}", "{\"level\":\"7\"}", "{\"size\":\"\"}"),
				Melrerel.getCustomFieldsValues(list("color", "level", "size")));
	}

	@Test
	public void quietTimeAndOptOutReachTheServerAndTheFlags() throws Exception {
		String token = registerDevice();
		// The from and to times reach the server as quiet_from and quiet_to and the preferences as
		// startQuietTime and endQuietTime. The "GMT" argument is not checked here.
		assertTrue(Melrerel.SetQuietTime("GMT", "22:00", "07:00"));
		assertEquals("22:00", serverAttributes().getString("quiet_from"));
		assertEquals("07:00", serverAttributes().getString("quiet_to"));
		assertEquals("22:00", MelrerelManager.getSharedPreferences().getString("startQuietTime", ""));
		assertEquals("07:00", MelrerelManager.getSharedPreferences().getString("endQuietTime", ""));

		// Opting out of pushToken blanks it on the server. Opting back in sends the token that
		// registerDevice returned, and getPushEnableValue follows each change.
		assertTrue(Melrerel.OptOut("pushToken", false));
		assertEquals("", serverAttributes().getString("pushToken"));
		assertFalse(Melrerel.getPushEnableValue());
		assertTrue(Melrerel.OptOut("pushToken", true));
		assertEquals(token, serverAttributes().getString("pushToken"));
		assertTrue(Melrerel.getPushEnableValue());

		// Turning sound off sends "0" to the server and clears the local flag.
		assertTrue(Melrerel.OptOut("sound", false));
		assertEquals("0", serverAttributes().getString("sound"));
		assertFalse(Melrerel.getSoundEnableValue());

		// with the server out of reach (a deleted app's calls go nowhere) they answer false
		MelrerelManager.setConfiguration("deleted", "true");
		// With the server out of reach, both calls answer false rather than throw.
		assertFalse(Melrerel.SetQuietTime("GMT", "23:00", "06:00"));
		assertFalse(Melrerel.OptOut("sound", true));
	}

	@Test
	public void settingsAreReadAndWrittenInThePreferences() {
		registerDevice();
		// After registration, all four flags default to true.
		assertTrue(Melrerel.getSoundEnableValue());
		assertTrue(Melrerel.getBadgeEnableValue());
		assertTrue(Melrerel.getInboxEnableValue());
		assertTrue(Melrerel.getFeedbackEnableValue());

		// The setters are instance methods, so an instance is built only to call them. Their
		// values show through the static getters.
		MelrerelManager manager = new MelrerelManager();
		manager.SetPushEnabled(false);
		manager.SetSoundEnabled(false);
		// isVibrateEnabled still answers true after SetVibrateEnabled_V3(false), so the _V3 setter
		// does not drive it.
		manager.SetVibrateEnabled_V3(false);
		assertFalse(Melrerel.getPushEnableValue());
		assertFalse(MelrerelManager.isSoundEnabled());
		assertFalse(MelrerelManager.isVibrateEnabled_V3());
		assertTrue(MelrerelManager.isVibrateEnabled());
	}

	@Test
	public void callsBeforeTheSdkIsReadySendNothing() throws Exception {
		// startSdk without registerDevice leaves the SDK not ready.
		startSdk();
		assertFalse(Melrerel.setDeviceAlias("early"));
		assertNull(Melrerel.getTagList());
		assertNull(Melrerel.getDeviceOsName());
		// The refused alias never reached the server.
		assertFalse(serverAttributes().has("alias"));
	}
}
