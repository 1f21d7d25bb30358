/*
 * Tries a TCP connect on a background thread, waiting up to MelrerelManager.getConnectionTimeout.
 * The socket is closed in every case, and the Boolean result then chooses which callback runs on
 * the main thread.
 */
package com.melrerel.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries a TCP connection to host:port off the main thread and reports the outcome to the callback
 * on the main thread.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		/**
		 * onPostExecute ignores the boolean that either callback returns.
		 */
		boolean onReachabilityTestPassed();

		boolean onReachabilityTestFailed();
	}

	private final String mHost;
	private final int mPort;
	private final Callback mCallback;

	public ReachabilityTest(Context context, String host, int port, Callback callback) {
		mHost = host;
		mPort = port;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(mHost, mPort), MelrerelManager.getConnectionTimeout());
			return true;
		} catch (Exception e) {
			Utils.Debug("ReachabilityTest : " + mHost + ":" + mPort + " not reachable, " + e.getMessage());
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean reachable) {
		// doInBackground returns only true or false, so this unboxing never meets null.
		if (reachable)
			mCallback.onReachabilityTestPassed();
		else
			mCallback.onReachabilityTestFailed();
	}
}
