/*
 * Reports in the background that the application is active, but only when the stored registration
 * flag is true. When a configuration refresh is due, it fetches the configuration first. It then
 * reports activity and checks the stored COPPA link. Every failure, including a missing
 * registration, ends in the outer catch, so the task always returns normally.
 */
package com.melrerel.asyncs;

import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.MelrerelActivationException;
import com.melrerel.utils.Utils;

import org.json.JSONException;

public class ReportApplicationActiveAsync extends AsyncTask<Void, Void, Void>{

	@Override
	protected Void doInBackground(Void... params) {
		 try {
			 // The flag defaults to false, so a device that never stored it counts as
			 // unregistered.
			 boolean isRegistered = MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);
			 if (!isRegistered) {
				 Utils.Error("Melrerel failed to register for the first time, Activation will not happen");
				 throw new MelrerelActivationException("Melrerel failed to register for the first time, Activation will not happen");
			 }
			 else{
				 if(MelrerelManager.timeToUpdateConfiguration()) {
					 try {
						 MelrerelManager.getClient().getApplicationConfiguration_V3();
					 } catch (JSONException e) {
						 Utils.Debug("Couldn't get AppConf from Melrerel,Reason : " + e.toString());
						 // A parse failure becomes an activation exception, so the report and
						 // COPPA check below are skipped.
						 throw new MelrerelActivationException("Couldn't get AppConf from Melrerel,Reason : " + e.getMessage());
					 }			
				 }
				 
				MelrerelManager.reportApplicationActive_V3();
				// When no link is stored, an empty string is passed.
				Melrerel.shouldShowCoppaNextDay("com.melrerel.activities.InboxMessage", MelrerelManager.getSharedPreferences().getString("coppa_link","")); 
			}
		 } 
		 catch (Exception e) {
			 e.printStackTrace();
			 // The report is skipped; the failure is logged, not thrown out of the background work.
			 Utils.Error("Couldn't perform ReportApplicationActive(), Reason : "+e.getMessage());
		 }
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Utils.Log("Melrerel Finished Method ReportApplicationActive");
	}
}
