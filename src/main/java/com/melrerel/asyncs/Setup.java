/*
 * Performs first-time registration in one shared background task. doInBackground calls
 * registerInBackground only when the stored app id is 0. That step installs a new client and loads
 * layout ids. It then sets fixed default configuration values and checks the device and manifest
 * for GCM. Next it fetches the application configuration to set up AWS access, and it registers
 * with GCM if no registration id is stored. Failures inside are logged or swallowed and do not
 * leave the method.
 */
package com.melrerel.asyncs;

import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

public class Setup extends AsyncTask<Void, Void, Boolean>{

	/**
	 * Created eagerly, and every getInstance call returns this one task. An AsyncTask can be
	 * executed only once, so a second execute on it throws.
	 */
	private static Setup singleton = new Setup();

	/**
	 * Set by initAsync just before the task is executed.
	 */
	MelrerelObserver mObserver;
	/* A private Constructor prevents any other 
	 * class from instantiating.
	 */
	private Setup()  { }

	/* Static 'instance' method */
	public static Setup getInstance( ) {
		return singleton;
	}

	public MelrerelObserver getmObserver(){
		return mObserver;
	}	
	
	public void setmObserver(MelrerelObserver observer){
		mObserver = observer;
	}
	
	private void registerInBackground() { 
		MelrerelManager.setClient(new MelrerelClient());
		// If the layout ids cannot be loaded, registration stops here, before any configuration or
		// GCM step.
		if(!MelrerelManager.getLayoutIds()) {
			Utils.Debug("registerInBackground() : getLayoutIds is false");
			return;
		}
	  	
		/** Attach a new configuration */
		MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
		MelrerelManager.setConfiguration("RTL" , true);
		MelrerelManager.setConfiguration("moreApps" , false);
		MelrerelManager.setConfiguration("feedback" , false);
		try {
			try {
				Utils.Log("Melrerel Checking Device & Manifest for GCM Compatibility");
				// If either check throws, registration ends, so no configuration fetch or GCM
				// registration follows.
				GCMRegistrar.checkDevice(MelrerelManager.getContext());
				Utils.Log("Melrerel Device Passed GCM Compatibility");
				GCMRegistrar.checkManifest(MelrerelManager.getContext());
				Utils.Log("Melrerel Manifest Passed GCM Compatibility");
			} catch (Exception e) {
				Utils.Log("Melrerel Manifest/Device Failed GCM Compatibility");
				Utils.Error(e.getMessage());
				return;
			}
			
			// Read before the configuration fetch. An empty value means the app has no GCM
			// registration yet.
			final String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());

			// The application configuration supplies the AWS key and secret used by setAmazon()
			if (MelrerelManager.getClient().getApplicationConfiguration_V3() != null) {
				Utils.Debug("registerInBackground() : AppConfig Successful");
				final String secretKey = MelrerelManager.getSharedPreferences().getString("secret", "");
				final String accessKey = MelrerelManager.getSharedPreferences().getString("key", "");

				// Both stored values must be non-empty, and a missing key falls back to "", which
				// skips AWS setup. The secret is passed as the first argument.
				if(!secretKey.equalsIgnoreCase("") && !accessKey.equalsIgnoreCase("")){
					try{
						MelrerelManager.getClient().setAmazon(secretKey,accessKey);
					}catch(Exception e){
						Utils.Error("Cannot Access AWS : "+e.getMessage());
					}
				}else{
					Utils.Error("Cannot Access AWS : Key and/or Password missing");
				}
			}else {
				Utils.Debug("registerInBackground() : AppConfig Failed");
			}

			//			The getRegistrationId() static method retrieves the device GCM Reg Id.
			//			If the app has not been registered in GCM then the returned value will be an empty string "".
			Utils.Debug("registerInBackground() : GCM REG_ID: "+regId); 
			// Example: with regId "" and a non-empty sender id, the app registers with GCM. With a
			// non-empty regId, or a null or empty sender id, it takes the else branch.
			if (regId.equals("") && MelrerelManager.getSenderId() != null && !MelrerelManager.getSenderId().equals(""))
			{
				try{
					//The Sender ID needs to be included as a vector in the register() method
					synchronized (this) {
						Utils.Debug("registerInBackground() : register in GCM synchronized with SenderID :"+MelrerelManager.getSenderId());
						GCMRegistrar.register( MelrerelManager.getContext(), new String [] {MelrerelManager.getSenderId()});
					}

				}catch(Exception e){
					e.getMessage();
				}

			} else {
				Utils.Debug("registerInBackground() : device already registered in GCM : "+GCMRegistrar.getRegistrationId(MelrerelManager.getContext()));
			}
			MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true);
		} 
		catch (Exception e) {
			Utils.Debug("registerInBackground() : Problem : "+e.getMessage());
			Utils.DebugException(e);
		}
	} 

	@Override
	protected Boolean doInBackground(Void... arg0) {
		Boolean bReturn = false;
		// An app id of 0 is taken as not yet registered. The result is true whenever registration
		// was attempted, even if registerInBackground returned early.
		if(MelrerelManager.getAppId_V3() == 0)
		{
			Utils.Debug("Melrerel Should Register");
			registerInBackground();
			bReturn = true;
		}
		else{
			Utils.Debug("Melrerel Already Registered, AppID = "+MelrerelManager.getAppId_V3());
		}
		return bReturn;
	}
	
	@Override
	protected void onPostExecute(Boolean bResult) {
		Utils.Debug("Setup returning value : "+bResult+" & setting it");
	}
}
