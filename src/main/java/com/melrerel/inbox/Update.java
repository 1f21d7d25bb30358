/*
 * Pulls inbox messages newer than a given id from the client and merges them into the local
 * message table. It then announces the change and advances the cached newest-message id.
 * doInBackground passes only the first parameter to LoadDeviceMessages_V3. Its count reaches
 * onPostExecute, which runs on the UI thread and tells the Setup observer, if one is set, that the
 * update finished.
 */
package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;

public class Update extends AsyncTask<String , Void, Integer> {
	@Override
	protected Integer doInBackground(String... params) {
		return LoadDeviceMessages_V3(params[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (Setup.getInstance().getmObserver() != null)
			Setup.getInstance().getmObserver().onMessagesUpdateCompleted();
		super.onPostExecute(result); 
	}
	
	/**
	 * Returns how many messages the server sent, not how many were stored. It stays 0 when nothing
	 * arrives or when a JSON or client exception is thrown before counting.
	 */
	public Integer LoadDeviceMessages_V3(String last_id) {
		
		int msgNumber = 0;
		long last_message_new=-1L; 
		
		try {
			
			// An empty id is sent to the server as "0".
			if (last_id.equalsIgnoreCase("")) {
				last_id="0";
			}
			
			HashMap<Long, Message> messages = MelrerelManager.getClient().getDeviceMessages_V3(last_id);
			if (messages == null) {
				Utils.Debug("messages from getDeviceMessages_V3 is null");
			} else {
				Utils.Debug("messages from getDeviceMessages_V3 is not null");
			}
			if (messages == null || messages.size() == 0) {
				Utils.Debug("No new messages arrived.");
				
			} 
			else {
				ArrayList<Long> keyList = new ArrayList<Long>();
				for (Message message : messages.values()) {
					try {
						keyList.add(message.getId());
						
						boolean isIDExists = MelrerelManager.getHelper().getMessageDao().idExists(message.getId());
						
						// New ids are inserted as they are. Existing rows are overwritten with the
						// server copy, unless the local copy is marked read and the server post
						// date is not later, so a read message is replaced only by a newer
						// version.
						if (!isIDExists) {
						    Utils.Debug("message doesnt exists in the SQL server. ID=" + message.getId());
							MelrerelManager.getHelper().getMessageDao().create(message);
							Utils.Debug("Success to create new message in the SQL server. ID=" + message.getId());
							
						}else {
							Utils.Debug("message exists in the SQL server. ID=" + message.getId());
							Message msgFromDB = MelrerelManager.getHelper().getMessageDao().queryForId(message.getId());
							if (msgFromDB.isRead()) {
								Utils.Debug("Message was read = "+ message.getId());
								if (msgFromDB.getPostDate().compareTo(message.getPostDate()) < 0) { //newer msg from server to update
									MelrerelManager.getHelper().getMessageDao().update(message);
									Utils.Debug("Success to update a newer version of existing message in the SQL server. ID=" + message.getId());
								} else { //not updating
									Utils.Debug("Will not update a newer version of existing message in the SQL server. ID=" + message.getId());
								}
								
							} else {
								Utils.Debug("Message was not read = "+ message.getId());
								MelrerelManager.getHelper().getMessageDao().update(message);
								Utils.Debug("Success to update existing message in the SQL server. ID=" + message.getId());
							}
							
						}
								
					} catch (SQLException e) {
						 // A SQL failure affects only this message; the loop goes on with the
						 // rest.
						 Utils.Debug("Failed to create new message in the SQL server. ID=" + message.getId() + ",Message : " + e.getMessage());
					}
				
				}
				msgNumber = messages.size();
				
				//send broadcast.
				Intent i =  new Intent(MelrerelManager.INBOX_UPDATED);
				i.putExtra("numberOfMessage", msgNumber);
				MelrerelManager.getContext().sendBroadcast(i);
				// FirstTimeExecution is cleared only after a non-empty batch.
				MelrerelManager.setConfiguration("FirstTimeExecution", false);
				Comparator<Long> comparator=Collections.reverseOrder(); 
				// Sorting the keys in descending order puts the largest id first, e.g. ids 17, 42
				// and 8 give 42.
				Collections.sort(keyList,comparator);
				last_message_new = keyList.get(0);
				long cached_last_message_id;
				try {
					 cached_last_message_id = Long.valueOf(MelrerelManager.getSharedPreferences().getString("latestMessageID", "0"));
				} catch (Exception e) {
					// An unreadable cached id becomes -1, so any received id replaces it.
					cached_last_message_id = -1;
				}
				Utils.Debug("UPDATE() : last_message_new = " + last_message_new);
				Utils.Debug("UPDATE() : latestMessageID = " + cached_last_message_id);
				// The cached id only moves forward: with 42 received and "30" cached, "42" is
				// stored; with "50" cached, "50" is kept.
				if (last_message_new > cached_last_message_id) {
					MelrerelManager.setConfiguration("latestMessageID", ""+ last_message_new);
				}	
			}	
		}	catch (JSONException e) {
			e.printStackTrace();
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}
		return msgNumber;
	}
}
