/*
 * Initialises the SDK through four constructor overloads, which differ in whether they take an
 * observer and a push-open activity class. Each constructor records the context in MelrerelManager
 * and copies the keys into fields. It then commits them to "melrerel_pref" before the task runs.
 * doInBackground passes the same fields to Melrerel.Setup. onPostExecute, on the main thread, then
 * hands the observer to the shared Setup task and executes it.
 */
package com.melrerel.asyncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.Configuration;
import com.melrerel.exceptions.MelrerelException;
import com.melrerel.utils.Utils;

/**
 * Stores the init parameters in "melrerel_pref" on the constructing thread. It then runs
 * Melrerel.Setup in the background and afterwards starts the shared Setup task.
 */
public class initAsync extends AsyncTask<Void, Void, Void>{

	String mSetAppSDKKey;
	String mSetAppSecretKey;
	String mSetAppDefaultActivityClass;
	boolean mInboxEnabled;
	/**
	 * Stays null for the overloads without an observer. It is then passed to Setup as null,
	 * replacing any observer Setup held.
	 */
	MelrerelObserver mObserver;

	//no Observer constructor
	public initAsync(Context context, String setAppSDKKey,String setAppSecretKey,String setAppDefaultActivityClass, boolean InboxEnabled) {
		// This must come first: it sets MelrerelManager.mContext, which the next lines use to open
		// the preferences.
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey, setAppDefaultActivityClass, InboxEnabled);
		try {
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled",mInboxEnabled);
			// The air-version flag is read from MelrerelManager, not taken as a parameter.
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			// commit() writes on the constructing thread. Any failure in this block surfaces as an
			// MelrerelException from the constructor.
			editor.commit();
		} catch (Exception ex) {
			// Only the message of the caught exception is kept; the exception itself is not
			// attached as a cause.
			throw new MelrerelException("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}
	
	//observer constructor
	public initAsync(Context context, String setAppSDKKey,String setAppSecretKey,String setAppDefaultActivityClass, boolean InboxEnabled,MelrerelObserver observer) {
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey, setAppDefaultActivityClass, InboxEnabled);
		try {
			// Assigned inside the try, before any preferences write that might fail.
			mObserver = observer;
			 SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
	       	 SharedPreferences.Editor editor = pref.edit();
			 editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			 editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			 editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			 editor.putBoolean("mInboxEnabled",mInboxEnabled);
			 editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			 editor.commit();
		} catch (Exception ex) {
			throw new MelrerelException("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}

	public initAsync(Context applicationContext, String setAppSDKKey,String setAppSecretKey,
			String setAppDefaultActivityClass,boolean InboxEnabled,String sPushOpenClass, MelrerelObserver observer) {
		setMelrerelParameters(applicationContext, setAppSDKKey, setAppSecretKey, setAppDefaultActivityClass, InboxEnabled);
		try {
			mObserver = observer;
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			// Only the two overloads taking sPushOpenClass write "mPushOpenActivity". The others
			// leave any earlier stored value in place.
			editor.putString("mPushOpenActivity", sPushOpenClass);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled",mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			editor.commit();
		} catch (Exception ex) {
			throw new MelrerelException("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}
	}

	/**
	 * The context is stored in a static field, so the most recently constructed instance sets it
	 * for all users of MelrerelManager.
	 */
	private void setMelrerelParameters(Context applicationContext,
			String setAppSDKKey, String setAppSecretKey,
			String setAppDefaultActivityClass, boolean inboxEnabled) {
		// No null check is made here. A null context makes the constructor's getSharedPreferences
		// call throw, and that error is rethrown as MelrerelException.
		MelrerelManager.mContext = applicationContext;
		mSetAppSDKKey = setAppSDKKey;
		mSetAppSecretKey = setAppSecretKey;
		mSetAppDefaultActivityClass = setAppDefaultActivityClass;
		mInboxEnabled = inboxEnabled;
	}
	
	/**
	 * Matches the observer overload with a push-open class, but mObserver is left null.
	 */
	public initAsync(Context applicationContext, String setAppSDKKey,String setAppSecretKey,
			String setAppDefaultActivityClass,boolean InboxEnabled,String sPushOpenClass) {
		setMelrerelParameters(applicationContext, setAppSDKKey, setAppSecretKey, setAppDefaultActivityClass, InboxEnabled);
		try {
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			editor.putString("mPushOpenActivity", sPushOpenClass);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled",mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			editor.commit();
		} catch (Exception ex) {
			throw new MelrerelException("Apppxee Init Method Failed, Reason : " + ex.getMessage());
		}

	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		// Runs off the main thread. The anonymous Configuration subclass overrides nothing.
		Melrerel.Setup(mSetAppSDKKey, mSetAppSecretKey, mSetAppDefaultActivityClass, mInboxEnabled, new Configuration() {});
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {			
			try{
				/** Launch Setup async*/
				Setup asyncReg = Setup.getInstance(); 
				asyncReg.setmObserver(mObserver);
				// Starts the registration step only after Melrerel.Setup has finished in
				// doInBackground.
				asyncReg.execute();
			}catch(Exception e){
				Utils.Warn("AsyncTask Setup already made : "+e.toString());
				
			}
	}
	
}
