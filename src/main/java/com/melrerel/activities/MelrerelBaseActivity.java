package com.melrerel.activities;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class MelrerelBaseActivity extends Activity {
}
