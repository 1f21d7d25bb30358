package com.melrerel;

/**
 * Handed in by the app through initAsync to hear when the SDK finishes its background work.
 */
public interface MelrerelObserver {

	/** The device is registered on the Melrerel server and the SDK is ready. */
	void onRegistrationCompleted();

	/** An inbox update finished. */
	void onMessagesUpdateCompleted();
}
