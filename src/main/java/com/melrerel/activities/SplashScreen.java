package com.melrerel.activities;

/**
 * Screen for an interstitial; Melrerel.showInterstitial starts it with the interstitial's extras.
 */
public class SplashScreen extends MelrerelBaseActivity {
}
