/*
 * Turns a broadcast into a fixed CoPPA notice. It reads an activity class name and a privacy link
 * from the intent extras and builds an explicit intent for that class carrying the link. It then
 * hands the intent to MelrerelManager.SendNotification with id 0. Any exception is printed, and no
 * notice is sent.
 */
package com.melrerel.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

public class OnCoppaReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try  {
			Utils.Debug("Time zone CoPPA WillShow");
			Bundle bundle = intent.getExtras();
			String coppaScreen = bundle.getString("coppa_screen");
			
			Intent coppaIntent = new Intent();
			coppaIntent.setClassName(context, coppaScreen);

			coppaIntent.putExtra("coppa_link", bundle.getString("coppa_link"));
			final long id = 0;
			String title = "CoPPA Alert";
			String message = "Multiple messaging service was requested via the App. Info is collected for it with no other purposes. Device settings allows you to stop it. See privacy link inside the app";
			MelrerelManager.SendNotification(id, title, "CoPPA Alert", message, null, coppaIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
