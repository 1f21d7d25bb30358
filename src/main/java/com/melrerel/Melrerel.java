package com.melrerel;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.melrerel.activities.Feedback;
import com.melrerel.activities.Inbox;
import com.melrerel.activities.SplashScreen;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.MelrerelActivationException;
import com.melrerel.exceptions.MelrerelException;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.listeners.OnCoppaReciever;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
/**
 * This is the entry point for Melrerel integration. 
 * All Melrerel calls are through this class.
 */
public class Melrerel {

	public static FREContext freContext;
	/**
	 * Guards the "tags" and "app_tags" cache entries; it is created lazily by createTagLock.
	 */
	private static Lock tagLock;
	/**
	 * Guards the "alias" cache entry; it is created lazily by createAliasLock.
	 */
	private static Lock aliasLock;
	
	/**
	 * This is set through setClient. Most calls below dereference it without a null check, so it
	 * must be set before they run.
	 */
	private static MelrerelClient melrerelRestClient;


	/**
	 * Sets the SDK key, the secret key and the default activity class on the configuration
	 * and fills in the application version values.
	 * 
	 * @param setAppSDKKey - The SDK key of the application
	 * @param SetAppSecretKey - The secret key of the application
	 * @param SetAppDefaultActivityClass - The default activity class of the application
	 * @param inboxEnabled - not used by this method
	 * @param configuration - the object container which having all the needed configuration keys and values
	 */
	public static void Setup( String setAppSDKKey, String SetAppSecretKey,String SetAppDefaultActivityClass,boolean inboxEnabled, 
			Configuration configuration) 
	{
		Utils.Log("Setup() Called - For AdobeAir");
		setMelrerelConfigurationParameters(setAppSDKKey, SetAppSecretKey, SetAppDefaultActivityClass,configuration);
		setAppVersion();
	}

	private static void setMelrerelConfigurationParameters(String setAppSDKKey, String SetAppSecretKey, String SetAppDefaultActivityClass, Configuration configuration) {
		// The instance is stored first because setAppVersion later writes the version code through
		// MelrerelManager.melrerelConfiguration.
		MelrerelManager.melrerelConfiguration = configuration;			
		Configuration.SetAppSDKKey(setAppSDKKey);
		Configuration.SetAppSecretKey(SetAppSecretKey);
		Configuration.SetAppDefaultActivityClass(SetAppDefaultActivityClass);		
	}

	/**
	 * Sets the SDK key, the secret key and the default activity class on the configuration
	 * and fills in the application version values.
	 * 
	 * @param setAppSDKKey - The SDK key of the application
	 * @param SetAppSecretKey - The secret key of the application
	 * @param SetAppDefaultActivityClass - The default activity class of the application
	 * @param inboxEnabled - not used by this method
	 * @param configuration - the object container which having all the needed configuration keys and values
	 * @param melrerelObserver - not used by this method
	 */
	public static void Setup( String setAppSDKKey, String SetAppSecretKey,String SetAppDefaultActivityClass,boolean inboxEnabled, 
			Configuration configuration, MelrerelObserver melrerelObserver) 
	{
		Utils.Log("Setup() Called - For AdobeAir");
		
		setMelrerelConfigurationParameters(setAppSDKKey, SetAppSecretKey, SetAppDefaultActivityClass,configuration);
		setAppVersion();
	}

	/**
	 * Starts the crash reporting session, sets the configuration and fills in the application version values.
	 * @param context - The Context used for the crash reporting session.
	 *  @deprecated use Melrerel.Setup instead
	 *  @param configuration - The object which represent the configuration to be used by Melrerel
	 */
	@Deprecated
	public static void Setup(Context context,Configuration configuration) {

		Utils.Log("Setup() Called");

		// This setup only starts the crash session and stores the configuration. SDK key, secret
		// and default activity are not set here.
		BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");

		MelrerelManager.melrerelConfiguration = configuration;

		setAppVersion();
	}

	private static void setAppVersion() {
		// Define the app versions...
		if (Configuration.AppVersion ==null) {
			// Values are filled only while Configuration.AppVersion is null, and
			// MelrerelManager.mContext must already be set.
			int appVersionCode = 0;
			try {
				appVersionCode = MelrerelManager.mContext.getPackageManager().getPackageInfo(MelrerelManager.mContext.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			// If the package lookup failed, version code 0 is stored.
			MelrerelManager.melrerelConfiguration.setAppVersion(appVersionCode);
			Utils.Log("SDK Version Code: " + appVersionCode);
			
			
			String appVer = "";
			try {
				appVer = MelrerelManager.mContext.getPackageManager().getPackageInfo(MelrerelManager.mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// If the package lookup failed, the client version is stored as an empty string.
			Configuration.setAppClientVersion(appVer);
			Utils.Log("SDK Version: " + appVer);
		}
	}

	/**
	 * Retrieves the registration status
	 * @return true for successful registration with Melrerel servers , false otherwise
	 */
	public static boolean isReady() {
		// mReady is written by onStart's background task after the active report, so this reads
		// false until that task finishes. Most calls here return null, false, 0 or an empty value
		// while it is false.
		if(!MelrerelManager.mReady) {
			Utils.Warn("Melrerel : SDK is not ready yet! (Registration Failed/Not Complete) ");
			Utils.Warn("Melrerel : Option 1 - Poll on Melrerel.isReady return value in your own Thread ");
			Utils.Warn("Melrerel : Option 2 - Implement Melrerel's Observer -IMelrerelRegistrationObserver- in your class");
		}
		return MelrerelManager.mReady;
	}
	
	public static void parseExtraFields(Bundle extras) {
		MelrerelManager.ParseExtraFields(extras);
	}


	/**
	 * This method is called when your application becomes visible and the user is at the foreground of the UI, usually called from onStart().
	 * If done from Android Activity than in your onStart() override :
	 * <pre>
	 *	@Override
	 *	protected void onStart() {
	 *		...
	 *		//Notify Melrerel Active Application
	 *		Melrerel.onStart();
	 *		...
	 *	}
	 * </pre>
	 */
	public static void onStart() {
		Utils.Log("onStart() Called");

		// App ID v3
		if(MelrerelManager.getAppId_V3() != 0) {

			// Registration and the active report start only while activityCounter is 0.
			// MelrerelManager.onStart() below runs on every call that has an app ID.
			if (MelrerelManager.activityCounter == 0) { // First activity started
				// Using AsyncTask to make the background process with out blocking & wait for a response
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if (melrerelRestClient == null) {
							MelrerelManager.setClient(new MelrerelClient());							
						}
						
						// The registration ID is only logged; register() is called every time,
						// whatever its value.
						String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
						Utils.Debug("Melrerel ApplicationActive Process regId : " + regId);
						
						try {
							GCMRegistrar.register(MelrerelManager.getContext(), MelrerelManager.getSenderId());
						} catch(Exception ex) {
							// A failed push registration is logged; the later steps, setReady and
							// the CoPPA check among them, still run.
							Utils.Error("onStart() Failed, Reason : " + ex.getMessage());
						}

						// The app configuration is fetched only when MelrerelManager reports it is
						// due. A JSON failure ends the task here.
						if(MelrerelManager.timeToUpdateConfiguration()) {
							try {
								MelrerelManager.getClient().getApplicationConfiguration_V3();
							} catch(JSONException jsonEx) {
								Utils.Debug("Couldn't get AppConf from Melrerel,Reason : " + jsonEx.toString());
								throw new MelrerelActivationException("Couldn't get AppConf from Melrerel,Reason : " + jsonEx.getMessage());
							}								
						}						
						
						// An inbox update failure is logged and does not stop the active report.
						try {	
							// Update inbox messages
							Utils.Log("Melrerel ApplicationActive Calling Inbox Update");
							new Update().execute(MelrerelManager.getLastMessageID_V3());

						}catch(Exception ex) {
							Utils.Error("Failed to Update Inbox Messages, Reason : " + ex.getMessage());
						}
						
						// mReady is set from this result, so isReady() and every call gated on it
						// depend on this report succeeding.
						boolean res = melrerelRestClient.reportApplicationActive_V3(1L);
						
						if (res) {
							Utils.Log("Melrerel ApplicationActive Process Success");
							MelrerelManager.setReady(true);
						} else {
							MelrerelManager.setReady(false);
							Utils.Error("Melrerel ApplicationActive Process Failed");
						}

						Utils.Debug("Melrerel ApplicationActive Process Checking CoPPA NextDay");
						
						// This runs after the ready flag is updated. When coppa_link is not
						// stored, an empty link is passed.
						Melrerel.shouldShowCoppaNextDay("com.melrerel.activities.InboxMessage", MelrerelManager.getSharedPreferences().getString("coppa_link", ""));
						
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {	
						super.onPostExecute(result);						
					}
				}.execute();
			}

			MelrerelManager.onStart();

		}else {

			Log.w("MelrerelSDK","Missing Melrerel App ID , Did you register Melrerel ?");
		}
	}


	/**
	 * This method is called when your application is no longer visible and the user is completely hidden by UI, usually called from onStop().
	 * If done from Android Activity than in your onStop() override :
	 * <pre>
	 *	@Override
	 *	protected void onStop() {
	 *		...
	 *		//Notify Melrerel Background Application
	 *		Melrerel.onStop();
	 *		...
	 *	}
	 * </pre>
	 */
	public static void onStop() {
		
		Utils.Log("onStop() Called");

		// App ID v3
		if(MelrerelManager.getAppId_V3() != 0) {
			int onStopValue = MelrerelManager.onStop();
			
			if (onStopValue == 0) { // Entire Application Goes to Background (onStop) even if user has Alerts/Notifications open 
				// The T1 time is stamped on the calling thread before the background report
				// starts.
				MelrerelManager.setTimeInAppT1();

				// Using AsyncTask to make the background process with out blocking & wait for a response
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Status
						boolean res = melrerelRestClient.reportApplicationToBG_SQS();
						if (res) {
							Utils.Log("Melrerel Background Process Success");
						} else {
							Utils.Error("Melrerel Background Process Failed");
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
					}
				}.execute();
			}

		} else {
			Log.w("MelrerelSDK","Missing Melrerel App ID , Did you register Melrerel ?");
		}
	}

	private static void showInterstitial(String eventName) {
		Utils.Log("showInterstitial() Called");
		try
        {
			// getInterstital is called twice, once for this log line and once for the data below.
			// A failure in either call, or a missing key, lands in the catch.
			Utils.Debug("showInterstitial Payload : " + (melrerelRestClient.getInterstital(eventName)).getJSONObject("interstitial").toString());
        	JSONObject eventObj = (melrerelRestClient.getInterstital(eventName)).getJSONObject("payload").getJSONObject("interstitial");         	
			long id = eventObj.getLong("id");
			String link = eventObj.getString("link");           
			String postDate = eventObj.getString("postDate");
			int timeout = eventObj.getInt("timeout");
			int location = eventObj.getInt("location");
			int close = eventObj.getInt("close");			
			// With no context, nothing is shown and nothing is logged.
			if(MelrerelManager.mContext!=null) {
				Intent intent = new Intent(MelrerelManager.mContext,SplashScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", id);
				intent.putExtra("link", link);
				intent.putExtra("postDate", postDate);
				intent.putExtra("timeout", timeout);
				intent.putExtra("location", location);
				intent.putExtra("close", close);
				MelrerelManager.mContext.startActivity(intent);
				Utils.Log("showInterstitial Success");
			}

        }catch (Exception jsonex)         {
        	// For "splash", any failure falls back to SplashScreen with no extras; other event
        	// names only log.
        	if(eventName.equalsIgnoreCase("splash")) {  
        		Utils.Log("showInterstitial Error (Will Show Default) = " + jsonex.getMessage());
        		// This is the default Splash Screen
        		Intent intent = new Intent(MelrerelManager.mContext,SplashScreen.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		MelrerelManager.mContext.startActivity(intent);         		
        	}else {
        		Utils.Error("Interstitial are not suppoerted yet. Message : " + jsonex.getMessage());	        		
        	}
        }
	}


	/**
	 * This call should be used to set device in a group of similar devices using Alias which is s custom field named 'alias' in the server , You can use Alias for creating pre-defined Filters for Messages.
	 * Only one Alias per SDK Key APP can be set , The save is to server , device and the alias can be retrieved also from the Server.
	 * You can clean the saved alias from the device cache using cleanAliasCache .
	 * setDeviceAlias supports multi-threading as it uses locks to lock cache files.
	 * @param string (alias) unique non-existing Alias , Valid aliases contain non empty non null characters.
	 * @return true if setting Alias on server success else false
	 */
	public static boolean setDeviceAlias(String alias) {
		createAliasLock();
		aliasLock.lock();

		boolean result = true;
		try {
			Utils.Log("setDeviceAlias() Called");		
			
			// Read cached value of alias(locally)				
			String oldValue = MelrerelManager.getSharedPreferences().getString("alias", null);

			// An unchanged alias skips all work and returns true, because result starts as true.
			if((oldValue == null) || (oldValue!= null && !oldValue.equals(alias))) {
				 
				if(isReady() ){
					// Set via SQS first
					result = melrerelRestClient.updateDeviceFields_SQS("set", alias, "alias");
					// SQS is tried first and the V3 attribute call is only a fallback. The local
					// cache is written only after one of them succeeds.
					if (result) {
						result = MelrerelManager.setConfiguration("alias", alias);
						
					} else {
						// Backup when sqs is not working...
						HashMap<String,Object> vars = new HashMap<String, Object>();
						vars.put("alias", alias);

						result = melrerelRestClient.setAttributes_V3(vars);
						
						// Save the local cache
						if(result) {
							Log.d("MelrerelSDK", "Set Alias on Server :" + alias);
							result = MelrerelManager.setConfiguration("alias", alias);
							
						if(result) {
							Log.d("MelrerelSDK", "Set Alias on Device :" + alias);
						}else {
							Log.e("MelrerelSDK", "Failed to set Alias on Device");
						}
					}else {
						Log.e("MelrerelSDK", "Failed to set Alias on Server. Check connectivity/networking");
						Log.e("MelrerelSDK", "If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
						result = false;
					}
						
						
					}
				}else {
					// With a changed alias and the SDK not ready, nothing is sent and false is
					// returned.
					result = false;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any exception becomes false, and the lock is always released in finally.
			result = false;
		}finally {
			aliasLock.unlock();
		}

		return result;
	}


	/**
	 * Removing the saved Alias from the server , the device and the cache.
	 * removeDeviceAlias supports multi-threading as it uses locks to lock cache files.
	 * @return true if removal Alias on server success else false
	 */
	public static boolean removeDeviceAlias() {
		// Returns false when the SDK is not ready, since result starts false and nothing is sent.
		boolean result = false;
		try {
			createAliasLock();
			aliasLock.lock();
			
			Utils.Log("removeDeviceAlias() Called");	
			
			if(isReady()) {				
			
				// Set via SQS first
				result = melrerelRestClient.updateDeviceFields_SQS("set", "", "alias");
				// An empty string is sent as the alias value to clear it on the server. The local
				// key is removed only after the server accepts.
				if (result) {
				
					// removeConfiguration's result is ignored, so the return value reflects only
					// the server call.
					MelrerelManager.removeConfiguration("alias");

				} else {
					HashMap<String,Object> vars = new HashMap<String, Object>();
					vars.put("alias", "");

					result = melrerelRestClient.setAttributes_V3(vars);
					if(result) {						
						MelrerelManager.removeConfiguration("alias");
						
					}else {
						Utils.Error("MelrerelSDK : Failed to remove Alias on Server. Check connectivity/networking.");
						Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					}
				}
			}

		}catch(Exception ex) {
			ex.printStackTrace();
			result = false;
		}finally {
			aliasLock.unlock();
		}

		return result;
	}


	/**
	 * Retrieving Alias value from server (will use the local cache first) , if not found it will retrieve from the server.
	 * getDeviceAlias supports multi-threading as it uses locks to lock cache files.
	 * @return string (representing Alias) existing Alias , Valid aliases contain non empty non null characters.
	 * returns "" for empty result or an error occured
	 */
	public static String getDeviceAlias() {
		JSONObject response = null;
		String result = null;

		try {
			createAliasLock();
			aliasLock.lock();
			
			Utils.Log("getDeviceAlias() Called");
			
			// Read cached value of alias(locally)			
			result = MelrerelManager.getSharedPreferences().getString("alias", null);
			
			Utils.Log("getDeviceAlias() oldValue = " + result);
			
			// An empty cached alias counts as absent and falls through to the server.
			if(result != null && !result.equalsIgnoreCase("")) {
				Utils.Debug("Alias Value taken From Cache : " + result);
			}else if(isReady()){		
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("alias");

				ArrayList<String> res = (ArrayList<String>) melrerelRestClient.getAttributes_V3(vars);
				if (res == null) {
					result = "";
				} else {
					// The first element is JSON text such as {"alias":"value"}. A null response
					// becomes "", which fails to parse below and yields "". The server value is
					// not written to the cache here.
					result = res.get(0);
				}

				try {
					response = new JSONObject(result);
					result = response.getString("alias");
				} catch (JSONException e) {
					Utils.Error("MelrerelSDK : No Alias from Server,failed to read payload. Check connectivity/networking.");
					Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					result = "";
				}				
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			result = "";
		}finally {
			aliasLock.unlock();
		}

		return result;
	}

	/**
	 * Creates a fair ReentrantLock on first use; a fair lock grants waiting threads the lock in
	 * arrival order.
	 */
	private static synchronized void createAliasLock() {
		if (aliasLock == null) {
			aliasLock = new ReentrantLock(true);
		}
	}


	/**
	 * Removes the saved Alias from the local cache.
	 * cleanAliasCache supports multi-threading as it uses locks to lock cache files.
	 * @return true if removal Alias on cache success else false
	 */
	public static boolean cleanAliasCache() {
		boolean result = false;
		try {
			Utils.Log("cleanAliasCache() Called");
			createAliasLock();
			aliasLock.lock();
			// Only the local "alias" key is removed; the server value is untouched.
			result = MelrerelManager.removeConfiguration("alias");

		}catch(Exception ex) {
			ex.printStackTrace();
			result = false;
		}finally {
			aliasLock.unlock();
		}

		return result;
	}


	/**
	 * Retrieves the device tags from the local cache, or from the server when they are not cached.
	 * getDeviceTags supports multi-threading as it uses locks to lock cache files.
	 * 
	 * @return ArrayList of Strings with the device tags
	 */
	public static ArrayList<String> getDeviceTags() {
		createTagLock();
		tagLock.lock();		
		ArrayList<String> tags = null;

		try {
			JSONObject response = null;
			
			Utils.Log("getDeviceTags() Called");	

			// Try locally first
			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);

			try {
				// A deserialization failure jumps to the catch below, which fetches from the
				// server just like the cache-miss path.
				tags = (ArrayList<String>)ObjectSerializer.deserialize(oldValue);

				if(tags != null) {
					// We have data locally!
					Utils.Debug("Melrerel Tags found in local device cache(tags) : " + tags);
				}else {					
					Utils.Log("No Melrerel Tags in local device cache,will get from server");

					// When the cache yields null and the SDK is not ready, tags stays null and
					// null is returned.
					if(isReady()) {	
						response = melrerelRestClient.tag_V3( "get");

						if (response != null) {
							try {
								tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload").getJSONObject("get").getJSONArray("tags")) ;
								Utils.Log("MelrerelSDK : tags array item count = " + tags.size());

								// A single empty-string tag is only logged; the list is still
								// cached as received.
								if (tags.size() == 1 && tags.get(0).length() == 0) {
									Utils.Debug("MelrerelSDK : tags array[0] item as ArrayList[0] (IF) = " + tags.get(0));
									Utils.Debug("MelrerelSDK : tags array[0] item as String  = " + tags.get(0).toString());
								}

								// Saving it Locally for speedup !									
								MelrerelManager.setConfiguration("tags", tags);
							} catch (JSONException eJson) {
								Utils.Error("MelrerelSDK : No Tags from Server,failed to read payload. Check connectivity/networking.");
								Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");

								tags = new ArrayList<String>();
								eJson.printStackTrace();
							}
						}else {
							// A null response gives an empty list, which is not cached.
							Utils.Log("MelrerelSDK : tags result is empty,setting empty");

							tags = new ArrayList<String>();
						}						
					}

				}

			}catch (Exception e) {
				Utils.Log("Error Parsing Melrerel Tags in local device cache,will get from server");

				// No local data OR Error in parsing , we should take it from server
				// save new vals locally
				if(isReady()) {	
					response = melrerelRestClient.tag_V3( "get");

					if (response != null) {
						try {
							tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload").getJSONObject("get").getJSONArray("tags")) ;
							// Saving it Locally for speedup !									
							MelrerelManager.setConfiguration("tags", tags);
						} catch (JSONException eJson) {
							Utils.Error("MelrerelSDK : No Tags from Server,failed to read payload. Check connectivity/networking.");
							Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");

							tags = new ArrayList<String>();
							eJson.printStackTrace();
						}
					}						
				}else {
					Utils.Error("MelrerelSDK : Failed to Get Device Tags. SDK is not ready");
					Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// An unexpected error on this path gives an empty list rather than null.
			tags = new ArrayList<String>();
		}finally {
			tagLock.unlock();
		}

		return tags;
	}

	private static synchronized void createTagLock() {		
		if (tagLock == null) {
			tagLock = new ReentrantLock(true);
		}		
	}

	/**
	 * This call is used to remove to group of applications using Tags.
	 * Tags are saved locally and on server , Melrerel uses tags to chunk segmented messages to group of applications.
	 * removeTagsFromDevice supports multi-threading as it uses locks to lock cache files.
	 * 
	 * example to removing tags<br>
	 * <pre>
	 * Object tags[] = new Object[]{"MyGroupcar","MyNewGroupcar1","GroupJeepcar1","Groupcar1","Groupcar11","Groupcar111","GroupcarSuper"};
	 *	ArrayList<String> tagArr = new ArrayList<String>();
	 *	for (int i = 0; i < tags.length; i++)
	 *		tagArr.add(tags[i].toString());
	 *
	 * </pre>
	 * 
	 * @param ArrayList<!String>(tags) ArrayList of Objects of type String
	 * @return true if removal tags on server success else false
	 */
	@SuppressWarnings({ "null" })
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		createTagLock();
		tagLock.lock();
		JSONObject response = null;
		boolean result = false;
		try {		
			
			Utils.Log("removeTagsFromDevice() Called");	

			ArrayList<String> oldTags = null;

			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);
			try {			
				oldTags = (ArrayList<String>)ObjectSerializer.deserialize(oldValue);	
				Utils.Debug("Melrerel Cache Tags ("+ oldTags.toString() + ") in local device cache,needs to check what to remove from (" + tags.toString() +")");
			}catch(Exception ex) {
				Utils.Error("No Melrerel Tags in local device cache to remove from server (" + tags.toString() +")");
			}

			// Go over all tags in sidecache and send to server to removed
			Object [] newTagsArray = tags.toArray();
			ArrayList<String> tagsToRemove = new ArrayList<String>();

			// Only requested tags found in the cache are sent. Example: cache [a,b,c], request
			// [b,x] sends [b] and leaves cache [a,c]. Without a readable cache the list sent is
			// empty.
			if (oldTags != null) {

				for(int i=0;i<newTagsArray.length;i++) {

					// contains and remove use equals. A tag repeated in the request is therefore
					// sent once, because it is gone from oldTags after the first match.
					if(oldTags.contains(newTagsArray[i])) {
						tagsToRemove.add((String)newTagsArray[i]);
						oldTags.remove((String)newTagsArray[i]);
					}	

				}
			}

			if(isReady()) {
								
				// SQS is tried first. The V3 tag call runs only when SQS reports failure, and the
				// local cache changes only after one of them succeeds.
				result = melrerelRestClient.removeDeviceTags_SQS(tagsToRemove);
				
				// Failover to V3
				if (!result) {
					response  = melrerelRestClient.tag_V3("remove",tagsToRemove);	
					result = melrerelRestClient.getBooleanResult(response);
				}
				
				// Good - Remove from local Cache
				if (result) {

					Utils.Log("MelrerelSDK : Setting as Current Tags : " + oldTags);

					// An empty remaining list prints as "[]". In that case, or with no readable
					// cache, the key is removed rather than storing an empty list.
					boolean isEmptyTags = oldTags == null || oldTags.toString().equalsIgnoreCase("[]");

					if (isEmptyTags) {
						Utils.Log("MelrerelSDK : Removing Current Tags");
						MelrerelManager.removeConfiguration("tags");

					}else {
						Utils.Log("MelrerelSDK : Setting Remaining Tags : " + oldTags.toString());
						MelrerelManager.setConfiguration("tags", oldTags);
					}									
				}else { // No result - Could be no tags existed to remove or not network
					Utils.Error("MelrerelSDK : Failed to remove Device Tags on Server.");
					Utils.Error("Melrerel : Reasons can be either bad network or removing illegal tags (non-existing)");
					Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
				}
			} else {
				Utils.Error("MelrerelSDK : Failed to remove Device Tags. SDK is not ready");
				Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			result = false;
		}finally {
			tagLock.unlock();
		}

		return result;
	}


	/**
	 * This call is used to introduce new applications to group of similar applications using Tags.
	 * Tags are saved locally and on server , Melrerel uses tags to chunk segmented messages to group of applications.
	 * addTagsToDevice supports multi-threading as it uses locks to lock cache files.<br>
	 * example to set tags<br>
	 * <pre>
	 * Object tags[] = new Object[]{"MyGroupcar","MyNewGroupcar1","GroupJeepcar1","Groupcar1","Groupcar11","Groupcar111","GroupcarSuper"};
	 *	ArrayList<String> tagArr = new ArrayList<String>();
	 *	for (int i = 0; i < tags.length; i++)
	 *		tagArr.add(tags[i].toString());
	 *
	 * </pre>
	 * 
	 * @param ArrayList<!String>(tags) ArrayList of Objects of type String
	 * @return true if adding tags on server success else false
	 */
	@SuppressWarnings({ "unchecked", "null" })
	public static boolean addTagsToDevice(ArrayList<String> tags) 
	{
		Utils.Log("addTagsToDevice() Called");

		ArrayList<String> appTagsCached = null;

		try {
			// The app tag list is read, and fetched if missing, before tagLock is taken here.
			// getTagList takes tagLock on its own.
			appTagsCached = (ArrayList<String>)ObjectSerializer.deserialize(MelrerelManager.getSharedPreferences().getString("app_tags", null));
			Utils.Debug("MelrerelSDK : Apps Tags from Device Cache : " + appTagsCached);
		} catch (IOException e1) {					
			Utils.Error("MelrerelSDK : Can't Load Apps Tags from Device Cache, Reason : " + e1.getMessage());
			appTagsCached = null;
		}

		if (appTagsCached == null) {
			Utils.Error("MelrerelSDK : No Apps Tags in Device Cache");
			// getTagList returns null when the SDK is not ready or the fetch fails, so
			// appTagsCached can still be null after this.
			appTagsCached = Melrerel.getTagList();
		}else {
			Utils.Log("MelrerelSDK : Apps Tags in Device Cache, Content : " + appTagsCached.toString());
		}

		createTagLock();
		tagLock.lock();
		boolean result = true;
		try {
			JSONObject response = null;
			ArrayList<String> oldTags = null;

			// Try locally first
			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);
			try {		
				oldTags = (ArrayList<String>)ObjectSerializer.deserialize(oldValue);	
				Utils.Log("Melrerel Cache Tags ("+ oldTags.toString() + ") in local device cache,needs to check what to add from (" + tags.toString() +")");
			}catch(Exception ex) {
				Utils.Log("No Melrerel Tags in local device cache,will set in server (" + tags.toString() +")");
			}	

			// Go over all new tags that were added and send to server to set
			// we use the hash check to ensure same items wont get in newTags

			Object [] newTagsArray = tags.toArray();
			ArrayList<String> tagsToAdd = new ArrayList<String>();

			// Filtering needs the device cache; without the app tag list every tag counts as an
			// app tag. Example: app tags [a,b], cache [a], request [b,c] gives tagsToAdd [b] and
			// cache [a,b]. Request [c] with cache [a,c] sends nothing for c and leaves cache [a].
			if(oldTags != null) { // Cached tags exist

				Utils.Debug("oldTags Value : " + oldTags.toString());

				for(int i=0;i<newTagsArray.length;i++) {

					// First check for existance in app tag list
					if (appTagsCached == null || appTagsCached.contains(newTagsArray[i])) {

						// Check if not exist in device cache
						if(!oldTags.contains(newTagsArray[i])) {
							tagsToAdd.add((String)newTagsArray[i]);
							oldTags.add((String)newTagsArray[i]); // For Now we assume this tag will be set on server
						}

					}	
					else if (oldTags.contains(newTagsArray[i])) {
						// Not an app tag but cached - drop it from the device cache
						oldTags.remove((String)newTagsArray[i]);
					}

				}// For							
				Utils.Debug("MelrerelSDK : TagsToAdd Value : " + tagsToAdd.toString());									
			}else {
				Utils.Debug("MelrerelSDK : No oldTags Value");
			}

			// ArrayList.hashCode depends on the elements and their order. Equal hashes mean every
			// app tag, in the same order, is being added now, e.g. app tags [a,b] with tagsToAdd
			// [a,b].
			if (appTagsCached!= null && appTagsCached.hashCode() == tagsToAdd.hashCode()) 
			{
				
				// We do extra check for client devices tags vs server - should be same!
				String cachedTags = MelrerelManager.getSharedPreferences().getString("tags", "");
							
				Utils.Debug("MelrerelSDK : DeviceTags oldTags = " + oldTags);
				Utils.Debug("MelrerelSDK : DeviceTags Cached = " + cachedTags);
				Utils.Debug("MelrerelSDK : appTagsCached.hashCode() = " + appTagsCached.hashCode());
				Utils.Debug("MelrerelSDK : tagsToAdd.hashCode() = " + tagsToAdd.hashCode());

				// Here the stored serialized string's hash is compared with the list's hash, and a
				// request goes out only when they differ and the SDK is ready. Otherwise nothing
				// is sent and true is returned, since result starts as true.
				if ((cachedTags.hashCode() != tagsToAdd.hashCode()) && isReady()) {
				
					result = melrerelRestClient.setDeviceTags_SQS(tagsToAdd);

					// Failover to normal setting
					if (!result) {
						response = melrerelRestClient.tag_V3("set", tagsToAdd);
						result = melrerelRestClient.getBooleanResult(response);
						if (result) {
							Utils.Log("MelrerelSDK : Added Tags Successfully");
						}
					}else {
						Utils.Log("MelrerelSDK : Added Tags Successfully");
						result = true;
					}
					
					// Good! set locally
					if (result) {
						if(oldTags == null) {
							oldTags = tags; // First Config
						}
						// The cache receives oldTags with the loop's additions and drops already
						// applied, so it holds the tags assumed set on the server.
						result = MelrerelManager.setConfiguration("tags", oldTags);
					}else { // bad tags or no network
						Utils.Error("Melrerel : Failed to add Device Tags on Server. .");
						Utils.Error("Melrerel : Reasons can be either bad network or adding illegal tags (existing or outside app scope)");
						Utils.Error("Melrerel : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					}

				}
			}else { // Tags to add differ from the app tags
				if(isReady()) {	

					// An empty filtered list, as when no device cache exists, falls back to
					// sending the caller's whole list unfiltered.
					if(tagsToAdd.size() == 0) {
						tagsToAdd = tags;

					}
					Utils.Log("MelrerelSDK : Trying to add tags : " + tagsToAdd.toString());

					result = melrerelRestClient.setDeviceTags_SQS(tagsToAdd);					

					// Failover to normal request
					if (!result) {
						response = melrerelRestClient.tag_V3("set", tagsToAdd);
						
						result = melrerelRestClient.getBooleanResult(response);

						if (result) {
							Utils.Log("MelrerelSDK : Added Tags Successfully");
						}
					}else {
						Utils.Log("MelrerelSDK : Added Tags Successfully");
						result = true;
					}
					
					// Good! set locally
					if (result) {
						if(oldTags == null) {
							oldTags = tags; // First Config
						}
						result = MelrerelManager.setConfiguration("tags", oldTags);
					}else {
						Utils.Error("Melrerel : Failed to add Device Tags on Server. .");
						Utils.Error("Melrerel : Reasons can be either bad network or adding illegal tags (existing or outside app scope)");
						Utils.Error("Melrerel : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					}


				}else {
					Utils.Error("MelrerelSDK : Failed to Add Device Tags. SDK is not ready");
					Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
					result = false;
				}					
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			result = false;
		}finally {
			tagLock.unlock();
		}

		return result;
	}


	/**
	 * Retrieving Application Tags - Tags saved on Server (Melrerel Web-Admin) , Melrerel uses tags to chunk segmented messages to differientaed groups of applications.
	 * They are usually set only from the server.
	 * They cant be removed from device,nor set them on device ,Melrerel SDK can only read them, in order to ensure tags integrity from the web-admin.
	 * getTagList supports multi-threading as it uses locks to lock cache files.
	 * 
	 * @return ArrayList of Strings representing the application tags
	 */
	public static ArrayList<String> getTagList() {
		createTagLock();
		tagLock.lock();
		Utils.Log("getTagList() Called");
		JSONObject response = null;
		ArrayList<String> tags = null;

		try {			
			if(isReady()) {
				// The response lists tags under payload.app_tags. A successful read is cached
				// under "app_tags", which addTagsToDevice reads first.
				response = melrerelRestClient.tag_V3("app_tags");
				
				if (response != null) {
					try {
						tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload").getJSONArray("app_tags")) ;
						// Saving it Locally for speedup !	
						MelrerelManager.setConfiguration("app_tags", tags);
					} catch (JSONException eJson) {
						Utils.Error("MelrerelSDK : No Application Tags from Server,failed to read payload. Check that you have set App Tags on Melrerel Dashboard.");
						Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
						eJson.printStackTrace();
					}

				} else {
					Utils.Error("MelrerelSDK : Failed to get Application Tags on Server,failed to read payload. Check connectivity/networking.");
					Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
				}				
			}else {
				Utils.Error("MelrerelSDK : Failed to to get Application Tags. SDK is not ready");
				Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
			}

		}catch(Exception ex) {
			// null is returned when the SDK is not ready, on a null response, on a payload error
			// or on any exception.
			ex.printStackTrace();
			tags = null;
		}finally {
			tagLock.unlock();
		}

		return tags;
	}


	/**
	 * Removes the saved tags from the local cache.
	 * cleanTagCache supports multi-threading as it uses locks to lock cache files.
	 * 
	 * @return true if removal Tags on cache success else false 
	 */
	public static boolean cleanTagCache() {
		createTagLock();
		tagLock.lock();
		boolean result = false;
		
		try {
			Utils.Log("cleanTagCache() Called");
			// Only the local "tags" key is removed; server tags are untouched.
			result = MelrerelManager.removeConfiguration("tags");
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			tagLock.unlock();
		}
		
		return result;
	}


	/**
	 * Retrieving Melrerel App ID - Unique ID per App.
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Application id set in the web-admin for your application
	 */
	public static String getMelrerelAppID() {
		// Returns "0" when no app ID is set; onStart and onStop treat 0 as not registered.
		return String.valueOf(MelrerelManager.getAppId_V3());
	}


	/**
	 * Retrieving Device Operating System Name - Android
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Device OS name
	 */
	public static String getDeviceOsName() {
		// Returns null when the SDK is not ready and "Error" on any failure. The server's first
		// element is JSON text keyed by the attribute name, and the other attribute getters below
		// follow this contract.
		String result = null;
		Utils.Log("getDeviceOsName() Called");	
		
		if(isReady()) {					
			try {					
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("osName");

				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("osName");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}

		return result;
	}


	/**
	 * Retrieving Device Operating System Number - example 4.2.2
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Device OS number
	 */
	public static String getDeviceOsNumber() {
		String result = null;
		Utils.Log("getDeviceOsNumber() Called");	
		
		if(isReady()) {				
			try {	
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("osNumber");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("osNumber");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Device Hardware Type - example : Galaxy S II (GT-I9100),GT-S5830i,GT-I9003,GT-I9000,Nexus S ,Nexus One etc
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Device Hardware Type
	 */
	public static String getHardwareType() {
		String result = null;
		Utils.Log("getHardwareType() Called");	
		
		if(isReady()) {		
			try {				
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("hardwareType");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("hardwareType");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Locale of a device
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Locale/Language of the device
	 */
	public static String getDeviceLocale() {
		String result = null;
		Utils.Log("getDeviceLocale() Called");	
		
		if(isReady()) {				
			try {
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("locale");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("locale");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Country of a device - It will return as example "US" or "IL"
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the "2 letters representing the country" - country of device
	 */
	public static String getDeviceCountry() {
		String result = null;
		Utils.Log("getDeviceCountry() Called");	
		
		if(isReady()) {					
			try {
								
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("countryCode");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);				
				JSONObject obj = new JSONObject(result);
				result = obj.getString("countryCode");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Platform name , Android will return the string "Android" 
	 * This call can optimized for Background thread usage
	 * @return String - "Android" when the platform value ends with "1", "Not Android" otherwise
	 */
	public static String getDevicePlatform() {
		String result = null;
		Utils.Log("getDevicePlatform() Called");	
		
		if(isReady()) {					
			try {				
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("platform");
						
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);	
				JSONObject obj = new JSONObject(result);

				result = obj.getString("platform");

				if(result.endsWith("1")){ // Platform value ending with 1 is Android
					result = "Android";
				}else {
					result = "Not Android";
				}

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Version of SDK - example "1.2"
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Melrerel SDK's Version 
	 */
	public static String getDeviceSdkVersion() {
		Utils.Log("getDeviceSdkVersion() Called");	
		
		return MelrerelManager.getAppClientVersion();
	}


	/**
	 * Retrieving Resolution of a device - [width]*[height] example 480*800
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Device Resolution
	 */
	public static String getDeviceResolution() {
		String result = null;
		Utils.Log("getDeviceResolution() Called");	
		
		if(isReady()) {				
			try {		

				ArrayList<String> vars = new ArrayList<String>();
				vars.add("resolution");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("resolution");

			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}


	/**
	 * Retrieving Density of a device - example HDPI;MDPI 
	 * This call can optimized for Background thread usage
	 * @return String - Returns the value of the Device Density - LDPI,MDPI,HDPI
	 */
	public static String getDeviceDensity() {
		String result = null;
		Utils.Log("getDeviceDensity() Called");	
		
		if(isReady()) {				
			try {
				
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("density");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				result = res.get(0);
				JSONObject obj = new JSONObject(result);
				result = obj.getString("density");
			}catch(Exception ex) {
				ex.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}



	/*****************************************************************************************************
	 * 
	 * Commerce Values
	 *
	 ******************************************************************************************************/

	/**
	 * increase Payment of a device for in-app.
	 * @param value - The value to be increase
	 * @return false
	 */
	public static boolean increaseInAppPayment(float value) {
		boolean result = false;
		Utils.Log("increaseInAppPayment() Called");	
		
		if(isReady()) {
			HashMap<String,Object> attr = new HashMap<String, Object>();
			attr.put("money_spent", value);

			// The server result is discarded, so this overload always returns false.
			melrerelRestClient.incAttributes_V3(attr);
		}
		return result;
	}


	/**
	 * increase Number of Products Purchased of a device for in-app.
	 * @param value - The value to be increase
	 * @return false
	 */
	public static boolean increaseNumProductPurchased(int value) {
		boolean result = false;
		Utils.Log("increaseNumProductPurchased() Called");	
		
		if(isReady()) {
			HashMap<String,Object> attr = new HashMap<String, Object>();
			attr.put("num_of_purchases", value);
			// The server result is discarded, so this overload always returns false.
			melrerelRestClient.incAttributes_V3(attr);
		}
		return result;
	}


	/**
	 * get Payment of a device for in-app
	 * @return float - Returns the value of the Device Payment 
	 */
	public static float getInAppPayment() {
		// Returns 0 when not ready, when the value is missing or empty, and on any parse or
		// request failure.
		float value = 0;

		if(isReady()) {
			try {				
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("money_spent");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				String result = res.get(0);				

				if(result == null) {
					Utils.Log("getInAppPayment: attribute value is null");
					value = 0;
				}else {
					
					JSONObject obj = new JSONObject(result);
					String sVal = obj.getString("money_spent");

					// A stored "-12.5" is returned as 12.5.
					if(sVal == null || sVal.equalsIgnoreCase("")) {
						value = 0;
					}else {
						// need to return an absolute value
						value = Math.abs(Float.parseFloat(sVal));
					}
				}

			} catch (NumberFormatException e1) {
				value = 0;	
				e1.printStackTrace();
			} catch (Exception e	) {
				value = 0;
				e.printStackTrace();
			}
		}
		else {
			value = 0;
		}

		return value;
	}


	/**
	 * get Number of Products Purchased of a device for in-app
	 * @return Integer - Returns the value of the Numer of Products Purchased
	 */
	public static Integer getNumProductPurchased() {
		// Although declared Integer, every path assigns a value, so the result is never null.
		// Failures, including an int overflow such as "3000000000", give 0.
		Integer value = null;

		if(isReady()) {
			try {
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("num_of_purchases");
				
				ArrayList<String> res = melrerelRestClient.getStringAttribute_V3(vars);
				String result = res.get(0);				
				
				if(result == null) {
					Utils.Log("getNumProductPurchased: attribute value is null");
					value = 0;
				}else {

					JSONObject obj = new JSONObject(result);
					String sVal = obj.getString("num_of_purchases");

					if(sVal == null || sVal.equalsIgnoreCase("")) {	
						value = 0;	
					}else {
						value = Integer.parseInt(sVal);
					}
				}

			} 
			catch (NumberFormatException e1) {
				value = 0;				
				e1.printStackTrace();
			} catch (Exception e	) {
				value = 0;
				e.printStackTrace();
			}
		}else {	
			value = 0;		
		}

		return value;
	}

	// Sets the REST client, creating a new one when null is given
	public static void setClient(MelrerelClient melrerelClient) {
		
		if(melrerelClient == null) {
			Utils.Error("Melrerel RestClient was tried to be set as NULL,Self Init Activated");
			melrerelRestClient = new MelrerelClient();
		}else {
			Melrerel.melrerelRestClient = melrerelClient;
		}	
	}

	/**
	 * This call should be used to set the count/amount of unread messages , can be used for Android/Application Badge setting
	 * @return integer - unread messages count
	 */
	public static int getUnreadMessages() {
		return countReadMessages(false);
	}


	/**
	 * This call should be used to set the count/amount of read messages , can be used for Android/Application Badge setting
	 * @return integer - read messages count
	 */
	public static int getReadMessages() {
		return countReadMessages(true);
	}

	/**
	 * read true counts read messages, false counts unread ones.
	 */
	private static int countReadMessages(boolean read) {					
		int result = 0;
		Cursor cursor = null;

		Utils.Log("countReadMessages() Called");
		
		try {
			QueryBuilder<Message, Long> qb = MelrerelManager.getHelper().getMessageDao().queryBuilder();
			// Only _id is selected and rows are counted through the cursor. Errors give 0, and the
			// cursor is closed in finally.
			PreparedQuery<Message> query  = qb.selectColumns("_id").where().eq("read", read).prepare();
			AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query.compile(MelrerelManager.getHelper().getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
			cursor = compiledStatement.getCursor();
			result  = cursor.getCount();
			
			Utils.Debug("countReadMessages result -:" + result);
			
		} catch (IllegalArgumentException iae) {
			Utils.Log("countReadMessages Specific Error :" + iae.getMessage());
			Utils.DebugException(iae);
		} catch (Exception e) {
			Utils.Log("countReadMessages General Error :" + e.getMessage());
			Utils.DebugException(e);
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return result;
	}


	/**
	 * retrieve custom fields values
	 * @return String - representing the values 
	 */
	public static ArrayList<String> getCustomFieldsValues(ArrayList<String> listOfAttributes) {
		
		ArrayList<String> result = null;
		Utils.Log("getCustomFieldsValues() Called");
	
		String value = "";

		// First check local cache
		for (String key : listOfAttributes) {
			// Try locally first
			Object cached = MelrerelManager.getSharedPreferences().getAll().get(key);
			value = cached == null ? "" : cached.toString();
			
			Utils.Log("getCustomFieldsValues() Value = " + value);
			
			// Each key yields one entry {"key":"value"} in input order, with "" for keys missing
			// from the local cache, so the server is never asked for a non-empty list. A null list
			// throws.
			if (!value.equalsIgnoreCase("")) { 
				if (result == null) {
					result = new ArrayList<String>();
				}

				JSONObject tempJSON = new JSONObject();
				try {
					tempJSON.put(key, value);
					result.add(tempJSON.toString());
				} catch (JSONException e) {				
					e.printStackTrace();
				}	
			}else {

				if (result == null) {
					result = new ArrayList<String>();
				}
				// No value in cache, add the empty value
				JSONObject res = new JSONObject();
				try {
					res.put(key, value);		
					result.add(res.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}

		}// ListForStatements

		// Only reached with an empty attribute list
		if(result == null && isReady()) {				
			result = melrerelRestClient.getStringAttribute_V3(listOfAttributes);
		}
		
		return result;
	}



	/*****************************************************************************************************
	 * 
	 * SQS Methods
	 *
	 ******************************************************************************************************/

	public static boolean SetQuietTime(String GMT, String startHour, String endHour) {
		Utils.Log("SetQuietTime() Called");	
		
		// Unlike most calls here, there is no isReady() check, so the client must already be set.
		return melrerelRestClient.SetQuietTime_SQS(GMT, startHour, endHour);
	}

	public static boolean OptOut(String name, boolean toggle) {
		Utils.Log("OptOut() Called");	
		
		return melrerelRestClient.OptOut_SQS(name, toggle);
	}


	// numItems is given as a String
	public static boolean increaseNumProductPurchased(String numItems) {
		Utils.Log("increaseNumProductPurchased() Called");
		boolean res = melrerelRestClient.increaseNumProductPurchased_SQS(numItems);
		if (!res) {
			// The V3 fallback parses numItems as an int, so a non-integer string throws
			// NumberFormatException, but only after SQS has failed.
			res = melrerelRestClient.increaseNumProductPurchased_V3(Integer.parseInt(numItems));
		}
		return res;
	}


	// valueToIncrease is given as a String
	public static boolean increaseInAppPayment(String valueToIncrease) {		
		Utils.Log("increaseInAppPayment() Called");
		
		boolean res = melrerelRestClient.increaseInAppPayment_SQS(valueToIncrease);
		if (!res) {
			// The V3 fallback parses the value as a float, so a non-numeric string throws
			// NumberFormatException, but only after SQS has failed.
			res = melrerelRestClient.increaseInAppPayment_V3(Float.parseFloat(valueToIncrease));
		}				
		
		return res;
	}


	public static boolean getSoundEnableValue() {
		try {
			// Missing keys default to true for sound, push and badge, and to false for inbox. A
			// read failure becomes MelrerelException.
			return MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true);

		} catch (Exception e) {
			throw new MelrerelException("Couldn't get soundEnabled Value");
		}		
	}

	public static boolean getPushEnableValue() {
		try {
			return MelrerelManager.getSharedPreferences().getBoolean("pushEnabled", true);

		} catch (Exception e) {
			throw new MelrerelException("Couldn't get pushEnabled Value");
		}		
	}

	public static boolean getBadgeEnableValue() {
		try {
			return MelrerelManager.getSharedPreferences().getBoolean("badgeEnabled", true);

		} catch (Exception e) {
			throw new MelrerelException("Couldn't get badgeEnabled Value");
		}		
	}


	public static boolean getInboxEnableValue() {
		try {
			return MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false);

		} catch (Exception e) {
			throw new MelrerelException("Couldn't get inboxEnabled Value");
		}	
	}

	public static boolean getFeedbackEnableValue() {
		try {
			return MelrerelManager.isFeedbackEnabled_V3();

		} catch (Exception e) {
			throw new MelrerelException("Couldn't get feedbackEnabled Value");
		}	
	}


	
	public static boolean setCustomField(String aName, Object aValue) {
		Utils.Log("setCustomField() Called");
		
		Map<String, String> customStringFields = null;	
		Map<String, Float> customNumericFloatFields = null;	
		Map<String, Double> customNumericDoubleFields = null;	
		Map<String, Long> customNumericLongFields = null;	
		Map<String, Integer> customNumericIntFields = null;
		
		JSONObject jsonFromMap = null;
		Boolean result = false;
		// aValue must not be null, because this toString call is outside any try.
		String maybeNumber = aValue.toString();

		Boolean isNumericFlag = Utils.isNumeric(maybeNumber);
		
		
		if(isNumericFlag) {
			Utils.Debug("setCustomField isNumericFlag True for :" + maybeNumber);

			// A numeric string without a dot is tried as int, then as long. One with a dot is
			// tried as float, then as double.
			if(!maybeNumber.contains(".")) {

				// For example "3000000000" overflows int, so parseInt throws and the long branch
				// in the catch handles it.
				try {
					// IS Integer!
					int val = Integer.parseInt(maybeNumber);

					customNumericIntFields = new HashMap<String, Integer>();
					customNumericIntFields.put(aName, val);

					jsonFromMap = new JSONObject(customNumericIntFields );
					result = melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);
										
					if (result) {
						// After SQS success the parsed number is cached, but after V3 fallback
						// success the original aValue is cached. Every branch below follows the
						// same pattern.
						MelrerelManager.setConfiguration(aName, val);
					} else {
						result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
						if(result) {
							MelrerelManager.setConfiguration(aName, aValue);
						}
					}

				} catch (Exception ex)
				{
					Utils.Debug("setCustomField  Not an Integer :" + ex.getMessage());
					// Not Integer! check Long
					try {
						Utils.Debug("setCustomField instanceof Long");
						long val = Long.parseLong(maybeNumber);

						customNumericLongFields = new HashMap<String, Long>();
						customNumericLongFields.put(aName, val);

						jsonFromMap = new JSONObject(customNumericLongFields );

						result = melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);

						if (result) {
							MelrerelManager.setConfiguration(aName, val);

						} else {
							result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
							if(result) {
								MelrerelManager.setConfiguration(aName, aValue);
							}
						}						

					} catch (Exception exInner)
					{
						// If the long parse also fails, nothing is sent and false is returned.
						Utils.Debug("setCustomField  Not an Long :" + exInner.getMessage());	
					}
				}

			}else { // float or double check
				try {
					// IS float
					Utils.Debug("setCustomField  is an Float :" +  Float.parseFloat(maybeNumber));
					Utils.Debug("setCustomField instanceof Float");
					// Float.parseFloat returns infinity for out-of-range input such as "1e40"
					// instead of throwing, so such values stay on the float path.
					float val = Float.parseFloat(maybeNumber);

					customNumericFloatFields = new HashMap<String, Float>();
					customNumericFloatFields.put(aName, val);

					jsonFromMap = new JSONObject(customNumericFloatFields );

					result = melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);

					if (result) {
						MelrerelManager.setConfiguration(aName, val);

					} else {
						result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
						if(result) {
							MelrerelManager.setConfiguration(aName, aValue);
						}
					}

				}catch (Exception ex)
				{
					Utils.Debug("setCustomField  Not an Float :" + ex.getMessage());
					// Not Float ! check Double
					try {						
						Utils.Debug("setCustomField  is an Double :" +  Double.parseDouble(maybeNumber));

						double val = Double.parseDouble(maybeNumber);

						customNumericDoubleFields = new HashMap<String, Double>();
						customNumericDoubleFields.put(aName, val);

						jsonFromMap = new JSONObject(customNumericDoubleFields);

						result = melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);

						if (result) {
							MelrerelManager.setConfiguration(aName, val);
						} else {
							result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
							if(result) {
								MelrerelManager.setConfiguration(aName, aValue);
							}
						}

					} catch (Exception exInner)
					{
						Utils.Debug("setCustomField  Not an Double :" + exInner.getMessage());
					}
				}

			}
		}else { // Mark as String field

			Utils.Debug("setCustomField isNumericFlag False for :" + aValue.toString());
			Utils.Debug("setCustomField instanceof String");

			String pattern = "yyyy-MM-dd'T'hh:mm:ss";
			// The parse result is only logged. The value is sent as a string whether or not it
			// parses as a date.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);

			try {
				Date d = sdf.parse(aValue.toString());				
				Utils.Debug("setCustomField instanceof Date : " + d);
			} catch (Exception e) {
				Utils.Debug("setCustomField Not Date : " + e.getMessage());
			}

			customStringFields = new HashMap<String, String>();
			customStringFields.put(aName, aValue.toString());

			jsonFromMap = new JSONObject(customStringFields);
			result = melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);

			if (result) {
				MelrerelManager.setConfiguration(aName, aValue);
			} else {
				result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
				if(result) {
					MelrerelManager.setConfiguration(aName, aValue);
				}
			}
			
		}		
		
		return result;
	}

	// Sends the given string fields to the server via SQS
	private static boolean unsetStringFields(Map<String, String> strFields) {
		Utils.Log("unsetStringFields() Called");
		try
		{
			JSONObject jsonFromMap = new JSONObject(strFields);
			// There is no V3 fallback and no local cache update here, and any failure is rethrown
			// as MelrerelException.
			return melrerelRestClient.setAttributesJSON_SQS(jsonFromMap);
		}
        catch(Exception ex)
        {
            throw new MelrerelException("Melrerel.unsetStringFields() : Excpetion = " + ex.getMessage());
        }
	}

	
	/**
	 * Shows CoPPA when the day stored in the CoPPA file is today
	 * @param activityClassName
	 * @param coppaLink
	 */
	public static void shouldShowCoppaNextDay(String activityClassName,String coppaLink) {
		Utils.Log("shouldShowCoppaNextDay() Called");
		
		// Get the CoPPA FLAG from local storage
	
        InputStream inputStream = null;
        
        try {
        	// With no pending file, openFileInput throws FileNotFoundException, which the outer
        	// catch only logs.
        	inputStream = MelrerelManager.mContext.openFileInput("coppaFile.bin");
        	InputStreamReader inputStreamReader = 
        			new InputStreamReader(inputStream);        	
        	BufferedReader bufferedReader = null;
        	StringBuilder sb = new StringBuilder();
        	
        	try {
				bufferedReader = new BufferedReader(inputStreamReader);
				
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}				
			}catch(Exception e){
				// Error
				e.printStackTrace();
			}finally {
				try {
					if (bufferedReader != null) {					
						bufferedReader.close();					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        	
        	String str = sb.toString(); //will have Old=2,New=3
			
        	String [] parts = str.split(",");

        	// parts[1] is the "New=..." half, so "Old=2,New=3" gives innerParts ["New", "3"] and a
        	// target day of 3. Content without a comma or "=" throws here and is caught by the
        	// outer catch.
        	String [] innerParts = parts[1].split("=");
        			        
            int dayOfWeekFromFile = Integer.parseInt(innerParts[1]); // This is 3 for new day of week

			Calendar cal1 = Calendar.getInstance();
			int dayOfWeek = cal1.get(Calendar.DAY_OF_WEEK);
			
			// Only the weekday is compared, not a date, so a file that is left in place still
			// matches on that weekday of a later week.
			if(dayOfWeek == dayOfWeekFromFile) {
				// Deleting the file before calling showCoppa makes it a one-time trigger for the
				// stored weekday, and keeps the next-day file that showCoppa writes after 20:00.
				boolean isDeleted = MelrerelManager.mContext.deleteFile("coppaFile.bin");
				if(isDeleted) {
					Utils.Debug("shouldShowCoppaNextDay Done , CoPPA Already Scheduled");
				}
				showCoppa(activityClassName, coppaLink);
			}
					
        }catch (Exception ex) {
			Utils.Error("shouldShowCoppaNextDay Exception=" + ex.getMessage());		
			Utils.Error(ex.toString());
		} 
	}

	
	/**
	 * Schedules CoPPA at 20:00 for devices in one of the listed time zones,
	 * or stores the next day in the CoPPA file when it is already 20:00 or later.
	 * @param activityClassName
	 * @param coppaLink
	 */
	
	public static void showCoppa(String activityClassName,String coppaLink) {
		
		String coppaLocations[] = { "America/Adak",	"America/Anchorage", 	"America/Atka",	"America/Boise","America/Chicago",
			"America/Coral_Harbour","America/Denver","America/Detroit","America/Ensenada","America/Fort_Wayne","America/Indiana/Indianapolis",
			"America/Indiana/Knox","America/Indiana/Marengo","America/Indiana/Petersburg","America/Indiana/Tell_City","America/Indiana/Vevay","America/Indiana/Vincennes",
			"America/Indiana/Winamac","America/Indianapolis","America/Juneau","America/Kentucky/Louisville","America/Kentucky/Monticello","America/Knox_IN","America/Los_Angeles",
			"America/Louisville","America/Menominee","America/Metlakatla","America/New_York","America/Nome","America/North_Dakota/Beulah","America/North_Dakota/Center","America/North_Dakota/New_Salem",
			"America/Phoenix","America/Shiprock","America/Sitka","America/Thule","America/Virgin","America/Yakutat","EST","EST5EDT","Etc/GMT-10","Etc/GMT-3","Etc/GMT-4","Etc/GMT-5",
			"Etc/GMT-6","Etc/GMT-7","Etc/GMT-8","Etc/GMT-9","GMT","Pacific/Honolulu","US/Alaska","US/Aleutian","US/Arizona","US/Central","US/Eastern","US/East-Indiana","US/Hawaii",
			"US/Indiana-Starke","US/Michigan","US/Mountain","US/Pacific","US/Pacific-New","US/Samoa","UTC" };
		
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
             
        String timeZoneID =  tz.getID();	
        
        for(String item : coppaLocations) {
        		 
			// Matching is by suffix, so the device zone ID must equal an entry or be its trailing
			// part, e.g. "America/Chicago" or "UTC".
			if(item.endsWith(timeZoneID) ) {
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone(tz.getID()));
				int hourNow = now.get(Calendar.HOUR_OF_DAY);
			   
				// Not shown yet 
				if(MelrerelManager.getCoppaShown()==0) {
					Calendar cal1 = Calendar.getInstance();
					// The alarm time is 20:00:00 today on the default calendar. Only the branch
					// with hourNow < 20 uses it, so it lies later the same day.
					cal1.set(Calendar.HOUR_OF_DAY, 20);
					cal1.set(Calendar.MINUTE, 0);
					cal1.set(Calendar.SECOND, 0);
					
					int dayOfWeek = cal1.get(Calendar.DAY_OF_WEEK);		  		
				
					// Before 20:00 schedule it for 20:00 today, otherwise mark it for the next day in a file
					if (hourNow >= 0 && hourNow < 20) {	
						
						// set the FLAG to ensure mark it was shown!
						MelrerelManager.setConfiguration("coppa_shown", 1); // Set 1 for True!
						
						// Schedule now
						Intent intent = new Intent(MelrerelManager.mContext, OnCoppaReciever.class);
						intent.putExtra("coppa_screen",activityClassName);
					    intent.putExtra("coppa_link",coppaLink);
					   
					    // The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls
					    // reuse one PendingIntent and replace its extras. AlarmManager.set with
					    // the same PendingIntent replaces the earlier alarm.
					    PendingIntent sender = PendingIntent.getBroadcast(MelrerelManager.mContext, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
					     
					    // Get the AlarmManager service
					    AlarmManager am = (AlarmManager) MelrerelManager.mContext.getSystemService(Context.ALARM_SERVICE);
					    am.set(AlarmManager.RTC_WAKEUP, cal1.getTimeInMillis(), sender);  	
				       
				    }else { // set file for next day				    	 
				    							    	
				    	// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). For Tuesday
				    	// (3) the stored next day is 4, and for Saturday (7) it is 7 % 7 + 1 =
				    	// 1, Sunday.
				    	int dayOfWeekNew = (dayOfWeek % 7) + 1;		
				    						    	
				    	// The file holds a single line such as "Old=3,New=4";
				    	// shouldShowCoppaNextDay reads only the value after "New=".
				    	String fileContent = "Old=" + dayOfWeek + "," + "New=" + dayOfWeekNew;
				    	
				    	String FILENAME = "coppaFile.bin";

			            try {
			               // Context.MODE_PRIVATE overwrites any existing file, not appends to it.
			               FileOutputStream fos = MelrerelManager.mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			               fos.write(fileContent.getBytes()); //create a file               
			               fos.close();   
			               
			            }catch (Exception e) {					
			            	// Write failures reach the caller as MelrerelException. When reached
			            	// from onStart, that happens on the background thread.
			            	throw new MelrerelException("CoPPA File - Writing Error");
						}
			          
			        } // If NOT schedule for now
				} // If showen
				
			}  // If TimeZone
			
		}
        
	}
	
	/**
	 * If inbox feature is enabled then calling this method will show the Melrerel Inbox activity.
	 * The activity should be declared in your Android manifest file, otherwise exception will be thrown by this call.
	 */
	public static void ShowInbox() {
		// Throws MelrerelException when there is no context or the activity cannot be started,
		// while a disabled inbox only logs. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
		// non-Activity context.
		if(getInboxEnableValue()) 
		{		
			if(MelrerelManager.mContext!=null) {
				try
				{
					Intent intent = new Intent(MelrerelManager.mContext, Inbox.class );
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MelrerelManager.mContext.startActivity(intent);

				}catch (Exception activityException) { 
					Utils.Error("Could not open Inbox Activity. Message : " + activityException.getMessage());
					Utils.Error("Could not open Inbox Activity. Did you declare it in your AndroidManifest file?");

					throw new MelrerelException("Could not open Inbox Activity. Did you declare it in your AndroidManifest file?");				
				}
			} else {
				Utils.Error("Could not open Inbox Activity. Context issue.");
				throw new MelrerelException("Could not open Inbox Activity. Context issue.");
			}
		}else {

			Utils.Error("Could not open Inbox Activity. Inbox not Enabled");
		} 
	}
	
	
	public static void ShowFeedback() {
		// Same contract as ShowInbox, gated on the feedback flag from MelrerelManager.
		if(MelrerelManager.isFeedbackEnabled_V3())
		{		
			if(MelrerelManager.mContext!=null) {
				try
				{
					Intent intent = new Intent(MelrerelManager.mContext, Feedback.class );
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MelrerelManager.mContext.startActivity(intent);

				}catch (Exception activityException) { 
					Utils.Error("Could not open Feedback Activity. Did you declare it in your AndroidManifest file?");

					throw new MelrerelException("Could not open Feedback Activity. Did you declare it in your AndroidManifest file?");				
				}
			} else {
				Utils.Error("Could not open Feedback Activity. Context issue.");
				throw new MelrerelException("Could not open Feedback Activity. Context issue.");
			}
		}else {

			Utils.Error("Could not open Feedback Activity. Feedback not Enabled");
		} 
	}
}
