/*
 * Callback with no arguments, invoked when some task finishes.
 */
package com.melrerel.listeners;

public interface OnTaskCompleted {

	void onTaskCompleted();
}
