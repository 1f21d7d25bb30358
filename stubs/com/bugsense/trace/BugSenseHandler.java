/*
 * Stand-in for the BugSense crash reporting service, which can't be had here: a session start
 * that reports nowhere.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
