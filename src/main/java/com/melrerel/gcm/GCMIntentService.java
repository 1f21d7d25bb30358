/*
 * Handles GCM callbacks for registration, errors and incoming pushes, and links them to Melrerel
 * server registration and to notification display. onRegistered and onError read the
 * REGISTERED_ON_MELREREL flag from MelrerelManager's shared preferences to choose a path. If the
 * flag is set, a new push token is sent to the server. If it is not set, registerOnSite registers
 * the device and sets the flag along with the feature toggles. onMessage reads the "melrerel_pref"
 * file and those toggles, builds a launch Intent from the push extras, and hands it to one of
 * MelrerelManager's notification methods. Failures are rethrown as Melrerel exception types.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.exceptions.MelrerelException;
import com.melrerel.exceptions.MelrerelRegistrationException;
import com.melrerel.utils.Utils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	
	@Override
	protected String[] getSenderIds(Context ctx) {
		// GCM registers against the single sender id that MelrerelManager supplies for this
		// context.
		return new String[] { MelrerelManager.getSenderId(ctx)};
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRegistered(Context ctx, String id) {
		Utils.Debug("GCM onRegistered : " + id);
		try {
			boolean isRegistered = MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);
		if(isRegistered){
			//Checking Cached Push Token Value
			String cachedPushToken = MelrerelManager.getSharedPreferences().getString("registration_values_pt", "");
			Utils.Log("Push Token Value : " + cachedPushToken);
			
			// The token is sent when none is cached or when the cached one differs from id. The
			// comparison ignores case, so tokens that differ only in letter case count as equal
			// and are not resent.
			if(cachedPushToken.equalsIgnoreCase("") || !cachedPushToken.equalsIgnoreCase(id))
			{
				Utils.Log("App is Registered with Melrerel, Got Push Token from GCM, Updating Push Token Value");
				try{
				JSONObject pushTokenObject = new JSONObject();
				pushTokenObject.put("pushToken", id);
				// The SQS update is tried first. The V3 attribute call runs only when the SQS
				// update returns false.
				if(!MelrerelManager.getClient().setAttributesJSON_SQS(pushTokenObject))
					MelrerelManager.getClient().setAttributesJSON_V3(pushTokenObject);
				}
				
				catch (JSONException e) {
					Utils.Error("Melrerel Failed Updating Push Token Value : " + e.getMessage());
					throw new MelrerelRegistrationException("Melrerel Failed Updating Push Token Value : " + e.getMessage());
				}
			}
			else
			{
				Utils.Log("App is Registered with Melrerel With an Updated Push Token");
			}
		}
		else{
			Utils.Log("App never Registered with Melrerel, Got Push Token from GCM, Starting Registration");
			registerOnSite(id);
		}
			
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
			throw new MelrerelRegistrationException("Melrerel Registration Exception : " + e.getMessage());
		}
	}
	


	/**
	 * Try to register on Melrerel Server
	 * @param id
	 * @throws MelrerelClientException
	 */
	private void registerOnSite(String id) throws MelrerelClientException {
		// On success, the registered flag and four feature toggles are set to true before the
		// observer is notified. Later onRegistered calls therefore take the token-update branch.
		boolean result_V3 = MelrerelManager.getClient().registerDevice_V3(id);
		if (result_V3) {
			Utils.Debug("GCM registerOnSite Success");
			MelrerelManager.setConfiguration(MelrerelManager.REGISTERED_ON_MELREREL, true);
			MelrerelManager.setConfiguration("pushEnabled", true);
			MelrerelManager.setConfiguration("inboxEnabled", true);
			MelrerelManager.setConfiguration("badgeEnabled", true);
			MelrerelManager.setConfiguration("soundEnabled", true);
			MelrerelManager.setReady(true);
			if(Setup.getInstance().getmObserver()!= null)
			{
				Utils.Log("Calling onRegistrationCompleted() from Melrerel Observer");
				Setup.getInstance().getmObserver().onRegistrationCompleted();
			}
			else{
				Utils.Log("Melrerel Observer Missing");
			}
		} else {
			Utils.Debug("GCM registerOnSite Failed");
			// Failure marks the manager as not ready and throws, so API requests are not treated
			// as available.
			MelrerelManager.setReady(false);
			throw new MelrerelRegistrationException("Melrerel Registration Failed,Not ready for API requests");
		}
	}

	@Override
	public void onUnregistered(Context ctx, String id) {
		Utils.Log("GCM Unregistered : " + id);
	}

	@Override
	public void onError(Context ctx, String err) {
		Utils.Error("Melrerel Got the following GCM error : " + err);
		try {
			boolean isRegistered = MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);
		// Registration happens only once. Registering with an empty token lets the app work
		// without push, and a later onRegistered with a real token then takes the update branch.
		if(!isRegistered){
			//Registering on Melrerel side without a push token
			registerOnSite("");
			Utils.Error("Melrerel Failed to get from GCM a token,Registration without Push Token took place");
		}
		
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
			throw new MelrerelRegistrationException("Melrerel Registration GCM onError() Exception : " + e.getMessage());
		}
	}

	/**
	 * Called when a GCM message is received
	 */
	@Override
	public void onMessage(Context ctx, Intent intent) {
		Bundle extras = intent.getExtras();
		// The context is stored first because the MelrerelManager preference and notification
		// calls below depend on it.
		MelrerelManager.setmContext(ctx);
		boolean isRichMsg = false;
		BugSenseHandler.initAndStartSession(ctx, "YOUR_BUGSENSE_API_KEY");
		try{
		boolean hasMessage = false;

		SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		String mSetAppSDKKey =  pref.getString("mSetAppSDKKey",null);
		String mSetAppDefaultActivityClass =  pref.getString("mSetAppDefaultActivityClass",null);
		// The activity opened from a push falls back to the stored default activity class when
		// "mPushOpenActivity" is absent.
		String mPushOpenActivityClass =pref.getString("mPushOpenActivity",mSetAppDefaultActivityClass);
		MelrerelManager.isAirVersion = pref.getBoolean("isAirVersion", false);
		Log.i("mSetAppSDKKey", "" + mSetAppSDKKey);
		
		if (extras != null) {

			Utils.Debug("onMessage Extra Bundle : " + extras.toString());

			String alert = extras.getString("alert");
			String sound = extras.getString("sound");
			
			// soundEnabled defaults to true. When it is false, the sound is replaced by an empty
			// string instead of the pushed value.
			if(!MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true))
				sound = "";
			
			long messageId = 0;
			String messageIdStr = null;
			// An "apbcd" id marks a rich message, and hasMessage becomes true even when the id
			// fails to parse. A "p" id is stored as "p_from_killed" before parsing, so it is kept
			// even if it is not numeric.
			if (extras.containsKey("apbcd")) {
				try {
					messageIdStr = extras.getString("apbcd");
					messageId = Long.parseLong(messageIdStr);
					isRichMsg = true;
					Utils.Log("MessageID:" + messageIdStr + " isRichMsg=" + isRichMsg);
				} catch (NumberFormatException nf_ex) {
					Utils.Log("onMessage error: cannot parse message id=" + messageIdStr);
					Utils.DebugException(nf_ex);	
				} catch (Exception ex) {
					Utils.DebugException(ex);
				}
				hasMessage = true;
			} else if (extras.containsKey("p")) {
				try {
					messageIdStr = extras.getString("p");
					MelrerelManager.setConfiguration("p_from_killed", messageIdStr);
					messageId = Long.parseLong(messageIdStr);
					isRichMsg = false;
				} catch (NumberFormatException nf_ex) {
					Utils.Log("onMessage error: cannot parse message p= " + messageIdStr);
					Utils.DebugException(nf_ex);
				} catch (Exception ex) {
					Utils.DebugException(ex);
				}
			}

			// A missing or unparsable id leaves messageId at 0, so a random int, which may be
			// negative, is used as the notification id.
			if (messageId == 0) {
				messageId = new Random().nextInt();
			}
			
			String push_name = null;	
			
			if(extras.containsKey("push_description")){
				push_name = extras.getString("push_description");
				push_name = Utils.checkForDynamicText(push_name);
			}
			
			// The title defaults to the app name unless the push carries "push_title".
			String title =  MelrerelManager.getAppName();
		    if(extras.containsKey("push_title")){
		    	title = extras.getString("push_title");
		    }
			
		    Utils.Debug("title :" + title);
		    
			Intent notificationIntent = new Intent();

			String notification_intent_class_name = mPushOpenActivityClass;

			Boolean isInboxEnabled=MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false);
			// Rich messages open the inbox activity only when inboxEnabled is true. Here it
			// defaults to false, although registerOnSite stores true.
			if (isRichMsg && isInboxEnabled) {
				notification_intent_class_name = "com.melrerel.activities.InboxMessage"; 
			}
			notificationIntent.setClassName(ctx, notification_intent_class_name);
			// These flags bring an existing instance of the target activity to the top instead of
			// stacking a new one.
			notificationIntent.setFlags(	Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// All push extras are copied first. The "messageId" and "hasMessage" put next
			// overwrite any push keys with the same names.
			notificationIntent.putExtras(extras);
			notificationIntent.putExtra("messageId", messageId);
			notificationIntent.putExtra("hasMessage", hasMessage);
			Log.i("", "GCM: got new message:" + messageId + ", message=" + alert);
			Log.i("", "GCM: notification class name:" + notification_intent_class_name);
			Log.i("", "GCM: has message ? " + hasMessage);

			// A push that already carries "apx_rp" is shown as a custom notification using its own
			// layout data.
			if(extras.containsKey("apx_rp")){
				//Custom RichPush
				MelrerelManager.SendCustomNotification(messageId, title, push_name, alert, sound, notificationIntent);
			}
			else{
				
				// On Jelly Bean and later, an "apx_rp" JSON is built with the app name as subject
				// at size 20, the description as body and two lines. This lets plain pushes also
				// go through the custom notification path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					
					Utils.Debug("Android Version JELLY_BEAN or Above");
					
					//Creating JSONObject CustomMelrerel Array
					JSONObject jsonRichPushMsg = new JSONObject();
					//SubArray
					JSONObject jsonRichPushMsg_Subject = new JSONObject();
					//SubArray
					JSONObject jsonRichPushMsg_Body = new JSONObject();
					
					try {	
						//Subject Data	
						jsonRichPushMsg_Subject.put("text",MelrerelManager.getAppName());
						jsonRichPushMsg_Subject.put("size",20);
											
						//Body Data.
						jsonRichPushMsg_Body.put("text",push_name);
						
						//Adding All Together to the MainArray
						jsonRichPushMsg.put("Subject", jsonRichPushMsg_Subject);
						jsonRichPushMsg.put("Desc", jsonRichPushMsg_Body);
						jsonRichPushMsg.put("noLines", 2);
						
						//Adding Data to Intent
						notificationIntent.putExtra("apx_rp",  jsonRichPushMsg.toString());
						
						MelrerelManager.SendCustomNotification(messageId, title, push_name, alert, sound, notificationIntent);
						
						
					} catch (JSONException e) {
						Utils.Error("MelrerelSDK : Error building CustomNotification, Publishing regular Notification");
						
						// If building that JSON fails, the same data is shown as a regular
						// notification.
						MelrerelManager.SendNotification(messageId, title, push_name, alert, sound, notificationIntent);
					}

				}
				else{
					Utils.Debug("Android Version Lower than JELLY_BEAN");
					MelrerelManager.SendNotification(messageId, title, push_name, alert, sound, notificationIntent);
				}
			}
			
		}
		}catch (Exception ex) {
			// Any failure in this method, including one from the notification calls, is rethrown
			// as MelrerelException carrying only the message text.
			throw new MelrerelException("Melrerel GCM onMessage Exception : " + ex.getMessage());
		}
	}	
}
