/*
 * Soft-deletes inbox messages off the UI thread. Each id is loaded, flagged read and deleted,
 * written back, and its notification is cancelled. An INBOX_UPDATED broadcast goes out only if
 * some row changed.
 */
package com.melrerel.inbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

public class Delete  extends AsyncTask<Integer , Void, Integer> {
	
	@Override
	protected Integer doInBackground(Integer... forDelete) {
		int delNumber = 0;
		for (int i =0; i<forDelete.length; i++){
			long id = forDelete[i];
			try {
				Message dbMessage = MelrerelManager.getHelper().getMessageDao().queryForId(id);
				dbMessage.setRead(true);
				dbMessage.setDeleted(true);
				delNumber += MelrerelManager.getHelper().getMessageDao().update(dbMessage);
				
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(ns);
				// The message id, narrowed to int, doubles as the notification id. This line runs
				// only when the update above did not throw.
				mNotificationManager.cancel((int)id);


			} catch (SQLException e) {
				Utils.DebugException(e);
			}	
		}
		
	    
		if(delNumber > 0) {
			Intent i =  new Intent(MelrerelManager.INBOX_UPDATED);
			MelrerelManager.getContext().sendBroadcast(i);
		}
		return delNumber;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result); 
	}
}
