/*
 * Stand-in for Google's GCM client library and push service, which can't be had here. It plays the
 * service's part: register() issues a fresh token and starts the app's GCM intent service with the
 * registration action, as Google's service would; the token the service stored is read back.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here can use the stand-in service. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs nothing of the manifest beyond the service that register() resolves. */
	public static void checkManifest(Context context) {
	}

	/**
	 * Answers with a fresh token, or with INVALID_SENDER when no sender id is given, through the
	 * app's service for the registration action.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		if (service == null)
			throw new IllegalStateException("No service for " + GCMBaseIntentService.ACTION_REGISTRATION + " in the manifest");
		intent.setClassName(context.getPackageName(), service.serviceInfo.name);
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, "INVALID_SENDER");
		else
			intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID());
		context.startService(intent);
	}

	/** The token the app's service stored, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}
}
