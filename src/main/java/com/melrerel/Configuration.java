/*
 * Keeps process-wide SDK settings in static fields with getters and setters, and defines the key
 * names under which configuration values are stored. The two instance methods fetch the
 * application configuration through MelrerelManager.getClient().getApplicationConfiguration_V3(),
 * read eight fields, and store them with MelrerelManager.setConfiguration along with a fetch
 * timestamp. getServerConfiguration_V3 reads those fields from the top level of the response, and
 * getServerConfiguration reads them from the nested "app_conf" object. Because the state is
 * static, every subclass instance shares it.
 */
package com.melrerel;

import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base common configuration
 */
public abstract class Configuration {
	/**
	 * The _V3 keys serve both as JSON field names in the server response and as the names the
	 * values are stored under. Several have the same text as keys below (moreApps, feedback,
	 * mailboxTitle, RTL, id).
	 */
	public final static String POWERED_LINK_V3 = "powered";
	public final static String HAS_INBOX_V3 = "inbox";
	public final static String MORE_APPS_ENABLED_V3 = "moreApps";
	public final static String FEEDBACK_ENABLED_V3 = "feedback";
	public final static String PUSH_ENABLED_V3 = "push";
	public final static String SOUND_ENABLED_V3 = "sound";
	public final static String VIBRATE_ENABLED_V3 = "vibrate";
	public final static String MAILBOX_TITLE_V3 = "mailboxTitle";
	public final static String RTL_V3 = "RTL";
	public final static String APP_ID_V3 = "id";

	public final static String MORE_APPS_ENABLED = "moreApps";
	public final static String FEEDBACK_ENABLED = "feedback";

	/**
	 * These differ in text from their _V3 counterparts ("pushEnabled" versus "push"), so they name
	 * different entries.
	 */
	public final static String PUSH_ENABLED = "pushEnabled";
	public final static String SOUND_ENABLED = "soundEnabled";
	public final static String VIBRATE_ENABLED = "vibrateEnabled";
	public final static String MAILBOX_TITLE = "mailboxTitle";
	public final static String RTL = "RTL";
	public final static String APP_ID = "id";
	/**
	 * The methods below store the value read from "google_pid" under this key, so the read key and
	 * the stored key differ.
	 */
	public final static String PROJECT_ID = "projectId";
	public static final String USER_SQS = "secret";
	public static final String PASS_SQS = "key";
	public static final String LINK_SQS = "sqs_link";
	public static final String SLEEP = "sleep";
	public static final String TIMEOUT = "timeout";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String COPPA_ENABLE = "coppa";
	public static final String COPPA_LINK = "coppa_link";
	public static final String CUSTOM_INBOX = "customInbox";
	public static final String COPPA_SHOWN = "coppa_shown";
	public static final String SPALSH = "splash";
	public final static String UDIDHASHED = "UDIDHashed";
	public static final String UUID = "uuid";
	public static final String IS_DELETED = "deleted";
	public static final String UNIX_TIME = "unix_time";
	public static final String DELETED_MSGS = "del_messages";
	public static final String LAST_CHECKED = "last_checked";
	
	public static final String DEFAULT_VALUES = "default_values";
	
	/**
	 * This field is public, so direct writes and setPushOpenActivity change the same value.
	 */
	public static String pushOpenActivity = null;

	public static String AppClientVersion = null;

	/**
	 * Static, so there is one value per process, shared by every instance and subclass.
	 */
	private static String AppSDKKey;
	private static String AppSecretKey;
	protected static String AppVersion;
	private static String AppDefaultActivityClass;

	private static boolean MelrerelInboxEnable = true;		// local inbox switch, not set from the server configuration

	/**
	 * Defaults to 1000 and is protected, so subclasses can change it; GetAppInboxMessageTimeout
	 * only reads it.
	 */
	protected static long AppInboxMessageTimeout = 1000;

	
	
	public static long GetAppInboxMessageTimeout() {
		return AppInboxMessageTimeout;
	}

	public static String GetAppSDKKey() {
		return AppSDKKey;
	}

	public static String GetAppSecretKey() {
		return AppSecretKey;
	}

	/**
	 * Surrounding whitespace is trimmed, so " abc " is stored as "abc". A null argument is only
	 * logged and leaves the previous key in place, so GetAppSDKKey keeps returning the old value,
	 * or null if none was ever set.
	 */
	public static void SetAppSDKKey(String sdkKey) {
		if(sdkKey != null)
			AppSDKKey = sdkKey.trim(); 
		else
			Utils.Log("Invalid SetAppSDKKey");
	}

	public static void SetAppSecretKey(String secretKey) {
		// Same rules as SetAppSDKKey: the value is trimmed, and null is logged and ignored.
		if(secretKey != null)
			AppSecretKey = secretKey.trim();
		else
			Utils.Log("Invalid SetAppSecretKey");
	}

	public static String GetAppVersion() {
		return AppVersion;
	}

	public static String GetAppDefaultActivityClass() {
		return AppDefaultActivityClass;
	}

	public static void SetAppDefaultActivityClass(String activityClass) {
		// Unlike the key setters, this has no null check, so null clears the stored class name.
		AppDefaultActivityClass = activityClass;
	}

	/**
	 * @return whether the inbox is disabled
	 */
	public static boolean GetAppNoInbox() {
		// Both inbox getters and both setters work on one flag, so SetAppNoInbox(true) makes
		// GetMelrerelInboxEnable() return false.
		return !MelrerelInboxEnable;
	}

	/**
	 * @param AppNoInbox true to disable the inbox
	 */
	public static void SetAppNoInbox(boolean AppNoInbox) {
		SetMelrerelInboxEnable(!AppNoInbox);
	}

	/**
	 * @return Whether the user has Melrerel Inbox
	 */
	public static boolean GetMelrerelInboxEnable() {
		return MelrerelInboxEnable;
	}

	/**
	 * @param set
	 *            Whether the user has Melrerel Inbox
	 */
	public static void SetMelrerelInboxEnable(boolean set) {
		MelrerelInboxEnable = set;
	}

	
	
	/**
	 * read server configuration<br>
	 * 
	 * @return true if success else false<br>
	 * @throws MelrerelClientException
	 */
	public boolean getServerConfiguration_V3() throws MelrerelClientException
	{
		// Stays false unless the response is non-null and all eight reads succeed.
		boolean result = false;
		try
		{
			// config values
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration_V3();
			// A null response returns false with nothing logged or stored. An
			// MelrerelClientException from the client is not caught here and reaches the caller.
			if (serverConfiguration != null)
			{
				// All reads happen before any write. A missing key throws JSONException before
				// anything is stored, so a bad response never leaves a partial update.
				Long appId = serverConfiguration.getLong(APP_ID_V3);
				String mailboxTitle = serverConfiguration.getString(MAILBOX_TITLE_V3);
				String rtl = serverConfiguration.getString(RTL_V3);
				String moreAppsEnabled = serverConfiguration.getString(MORE_APPS_ENABLED_V3);
				String feedbackEnabled = serverConfiguration.getString(FEEDBACK_ENABLED_V3);
				String hasInboxFlag = serverConfiguration.getString(HAS_INBOX_V3);
				String poweredByLink = serverConfiguration.getString(POWERED_LINK_V3);
				// Read as "google_pid" but stored below under PROJECT_ID ("projectId").
				String projectId = serverConfiguration.getString("google_pid");
				
				MelrerelManager.setConfiguration(APP_ID_V3, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE_V3, mailboxTitle);
				// Boolean.parseBoolean returns true only for "true", in any letter case; "1" or
				// "yes" is stored as false.
				MelrerelManager.setConfiguration(RTL_V3, Boolean.parseBoolean(rtl));
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED_V3, Boolean.parseBoolean(moreAppsEnabled));
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED_V3, Boolean.parseBoolean(feedbackEnabled));
				MelrerelManager.setConfiguration(HAS_INBOX_V3, Boolean.parseBoolean(hasInboxFlag));
				MelrerelManager.setConfiguration(POWERED_LINK_V3, poweredByLink);
				MelrerelManager.setConfiguration(PROJECT_ID, projectId);
				result = true;
				// Milliseconds since the epoch, written only after every other value has been
				// stored.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());
		}
		}
		catch(JSONException e)
		{
			// On this path nothing is stored and false is returned, so any previously stored
			// values stay unchanged.
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}

		return result;
	}
	
	/**
	 * read server configuration<br>
	 * 
	 * @return true if success else false<br>
	 * @throws MelrerelClientException
	 */
	public boolean getServerConfiguration() throws MelrerelClientException
	{
		boolean result = false;
		try
		{
			// config values
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration_V3();
			if (serverConfiguration != null)
			{
				// getJSONObject throws JSONException if "app_conf" is missing or is not an object;
				// the catch below turns that into false.
				JSONObject appConfiguration = serverConfiguration.getJSONObject(Actions_V3.GET_APPLICATION_CONFIGURATION);
				Utils.Debug("getApplicationConfiguration_V3 -> serverConfiguration : " + appConfiguration.toString());
				// For the response {"app_conf":{"id":5,...}}, this stores id 5.
				// getServerConfiguration_V3 given the same response fails to find "id" at the top
				// level and returns false.
				Long appId = appConfiguration.getLong(APP_ID_V3);
				String mailboxTitle = appConfiguration.getString(MAILBOX_TITLE_V3);
				String rtl = appConfiguration.getString(RTL_V3);
				String moreAppsEnabled = appConfiguration.getString(MORE_APPS_ENABLED_V3);
				String feedbackEnabled = appConfiguration.getString(FEEDBACK_ENABLED_V3);
				String hasInboxFlag = appConfiguration.getString(HAS_INBOX_V3);
				String poweredByLink = appConfiguration.getString(POWERED_LINK_V3);
				String projectId = appConfiguration.getString("google_pid");
				
				MelrerelManager.setConfiguration(APP_ID_V3, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE_V3, mailboxTitle);
				MelrerelManager.setConfiguration(RTL_V3, Boolean.parseBoolean(rtl));
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED_V3, Boolean.parseBoolean(moreAppsEnabled));
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED_V3, Boolean.parseBoolean(feedbackEnabled));
				MelrerelManager.setConfiguration(HAS_INBOX_V3, Boolean.parseBoolean(hasInboxFlag));
				MelrerelManager.setConfiguration(POWERED_LINK_V3, poweredByLink);
				MelrerelManager.setConfiguration(PROJECT_ID, projectId);
				result = true;
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());
		}
		}
		catch(JSONException e)
		{
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}

		return result;
	}

	public void setAppVersion(int versionCode) {
		// A versionCode of 12 is stored as "12". Although this is an instance method, it writes a
		// static field, so the value applies to every instance.
		AppVersion = String.valueOf(versionCode);
	}
	
	public static void setAppClientVersion(String appClientVersion) {
		AppClientVersion = appClientVersion;
	}
	
	public static String getAppClientVersion() {
		return AppClientVersion;
	}

	/**
	 * @return the pushOpenActivity
	 */
	public static String getPushOpenActivity() {
		return pushOpenActivity;
	}

	/**
	 * @param pushClass the pushOpenActivity to set
	 */
	public static void setPushOpenActivity(String pushClass) {
		// Writes the same public field that getPushOpenActivity returns.
		pushOpenActivity = pushClass;
	}

}
