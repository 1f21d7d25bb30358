/*
 * Holds the string constants that name SDK actions, sub-actions, environments and device events.
 * Configuration.getServerConfiguration uses GET_APPLICATION_CONFIGURATION as the key of the nested
 * object it reads from the server response.
 */
package com.melrerel;

/**
 * Action names and values used by the Melrerel SDK.
 */
public class Actions_V3 {
	
	public final static String REGISTER_DEVICE = "register";
	/**
	 * Configuration.getServerConfiguration also reads this value as a JSON key, so changing it
	 * changes which object that method looks for; if the key is absent, that method returns false.
	 */
	public final static String GET_APPLICATION_CONFIGURATION = "app_conf";
	public final static String GET_DEVICE_MESSAGES = "messages";
	public final static String ALIAS = "alias";
	public final static String TAG = "tag";
	public final static String KEY_VALUE = "key-value";
	public final static String ATTRIBUTE = "attribute";
	public final static String SEGMENT = "segment";
	public final static String PUSH = "push";
	public final static String REPORT_APPLICATION_ACTIVE = "activation";
	public final static String REPORT_DEVICE_MESSAGE_ACTION_OPEN = "rich_open";
	public final static String REPORT_DEVICE_PUSH_OPEN = "push_open";
	public final static String GET_SERVER_TIME = "time";
	public final static String CHANGE_DEVICE_ID = "ChangeDeviceID";
	public final static String INTERSTITIAL = "interstitial";

	/**
	 * Has the same text as Configuration.DEFAULT_VALUES, but the two are separate constants, so
	 * changing one does not change the other.
	 */
	public final static String DEFAULT_VALUES = "default_values";
	public final static String SET = "set";
	public final static String GET = "get";
	public final static String REMOVE = "remove";
	public final static String GET_TAGS = "tags";
	public final static String GET_APPLICATION_TAGS = "app_tags";
	public final static String QA_ENV = "qa";
	public final static String DEV_ENV = "dev";
	public final static String PROD_ENV = "prod";
	
	/**
	 * Event names here use CamelCase, as CHANGE_DEVICE_ID does, unlike the lowercase action values
	 * above.
	 */
	public final static String DEVICE_REGISTER = "DeviceAdd";
	public final static String DEVICE_ACTIVATE = "ApplicationActivate";
	public final static String DEVICE_BG = "ApplicationToBG";
	/**
	 * Writing "static final" instead of "final static" has no effect. Each field here is a
	 * compile-time constant, so code that uses it has the text inlined and must be recompiled
	 * after a change.
	 */
	public static final String DEVICE_PUSH_OPEN = "DevicePushOpen";
	public static final String DEVICE_RICH_OPEN = "DeviceRichOpen";
	public static final String DEVICE_PUSH_RICH_OPEN = "RichPushOpen";
	public final static String DEVICE_UPDATE = "UpdateFields";
	public final static String DEVICE_SET_TAGS = "SetTags";
	public final static String DEVICE_UPDATE_TAGS = "UpdateTags";
	public final static String DEVICE_SET_ALIAS = "SetAlias";
	public final static String DEVICE_TAGS = "DeviceTags";
	public final static String DEVICE_OPT_OUT = "OptOut";
	public final static String DEVICE_SET_QUIET_TIME = "SetQuietTime";
	public final static String DEVICE_SET_NUMERIC = "SetNumericField";
	public final static String DEVICE_SET_DATES = "SetDateField";
	public final static String DEVICE_INCREASE_INAPP_PAYMENT = "IncreaseInAppPayment";
	public final static String DEVICE_INCREASE_NUM_OF_PRODUCTS = "IncreaseNumOfProductPurchased";
	
}
