package com.melrerel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.exceptions.IdentifierNotFoundException;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>	Main Melrerel Manager Class</p>
 * <p>	The MelrerelManager contains all Melrerel attributes and methods helpers.</p>
 * <p>	You should include the common reference for all Melrerel SDK methods.</p>
 * e.g.<br />
 * <code>
 * MelrerelManager.getSharedPreferences(getApplicationContext());
 * </code><br />
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("DefaultLocale")
public class MelrerelManager 
{

	/** The Debug Tag Used */
	private static final String TAG = "MelrerelManager";
	/** Activity Default Layout Prefix */
	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	/** Activity Customized Layout Prefix */
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	/** Activity Prefix Name */
	public static final String LAYOUT_PREFIX = "melrerel";
	/** The Inbox Update Intent Used for Inbox Updates */
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	/** The Inbox Load Status */
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";
	/** Registered On Melrerel Cache Set */
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";

	/**  How much time should the connection timeout in milliseconds */
	private static final int CONNECTION_TIMEOUT = 10000;

	/**  The maximum amount of number of tries to load the message */
	private static final int MESSAGE_LOAD_TRY_NUMBER = 100;

	/**  How much time to wait between tries of loading message (in milliseconds) */
	private static final int MESSAGE_LOAD_TRY_WAIT = 10;

	/**  For debug messages */
	private static boolean DEBUG = true;

	/**  Push Opening Feature - Activity Name */
	private static String pushOpenActivity = null;
	
	/**  Home Screen Widget Support - Activity Name */
	private static String widgetActivity = null;

	/**  Melrerel is Air Application */
	public static boolean isAirVersion = false;

	/**  Holds the Application Context (Global Variable) */
	public static Context mContext;

	/**  Holds the Melrerel Application Configuration (Singleton) */
	public static Configuration melrerelConfiguration;

	/**  Holds object of the rest client that is used for connection to the server (Singleton) */
	private static MelrerelClient melrerelRestClient;
	
	/** 	defines a hashmap of layout resources **/
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	/** defines push id */
	private static long idFromPayload = 0;

	/**  The base url of the service, from the system property melrerel.server when it is set */
	private static String baseUrl = System.getProperty("melrerel.server", "https://saas.melrerel.com/");
	
	/**  The api url of the service */
	private static String url = baseUrl + "api/";

	/**  The feedback page url */
	public static String feedbackUrl = MelrerelManager.baseUrl + "AppBoxWebClient/feedback/feedback.aspx";
	
	/**  The more apps page url */
	public static String moreAppsUrl = MelrerelManager.baseUrl  + "/MoreApps/";

	/** 	keeps track of the database the inbox is using **/
	private static DatabaseHelper databaseHelper = null;

	/** set to true when all data need is ready */
	static boolean mReady=false;
	
	private static Lock cacheLock;
	
	public static long mOldTimeInAppT0;
	public static long mOldTimeInAppT1;

	public static final String VERSION = "2.0";
	
	public static final int VERSION_CODE = 23;
	
	protected static int activityCounter = 0;

	
	protected static void onStart()
	{
		Utils.Debug("MelrerelManager : onStart Before onCount=" + activityCounter);
		activityCounter++;
		Utils.Debug("MelrerelManager : onStart After onCount=" + activityCounter);
	}
	
	protected static int onStop()
	{
		Utils.Debug("MelrerelManager : onStop Before onCount=" + activityCounter);
		activityCounter--;
		Utils.Debug("MelrerelManager : onStop After onCount=" + activityCounter);
		return activityCounter;
	}
	
	public static boolean isDebug(){
		return DEBUG;
	}
	
	public static void setPushOpenedActivity(String clazz){
		Utils.Debug("setPushOpenedActivity called with Value: " + clazz);
		pushOpenActivity = clazz;
	}
	
	public static String getPushOpenActivity(){
		Utils.Debug("getPushOpenActivity called with Value: " + pushOpenActivity);
		return pushOpenActivity;
	}
	
	public static void setWidgetActivity(String clazz){
		Utils.Debug("setWidgetActivity called with Value: " + clazz);
		widgetActivity = clazz;
	}
	
	public static String getWidgetOpenActivity(){
		Utils.Debug("getWidgetOpenActivity called with Value: " + widgetActivity);
		return widgetActivity;
	}

	/**
	 * <p>Set Debug Mode</p>
	 *
	 * @param  d  Desired Debug Mode to Set
	 * @return boolean The previous Debug Mode
	 */
	public static boolean setDebug(boolean d)
	{
		boolean d_old = DEBUG;
		DEBUG = d;

		return d_old;

	}

	/**
	 * <p>Get Database Helper.</p>
	 *
	 * @return DatabaseHelper database helper to use with database operations.
	 */
	public static DatabaseHelper getHelper()
	{
		if(databaseHelper == null)
		{
			try
			{
				//Load Helper
				databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
			}
			catch (Exception ex)
			{
				Log.e("MelrerelSDK", "DBHelper Exception : " + ex.getMessage());
				Log.e("MelrerelSDK", "DBHelper Cause : " + ex.getCause());

			}
		}
		return databaseHelper;
	}

	/**
	 * <p>Get Push Notification Google Project ID.</p>
	 *
	 * @return String Google Project ID
	 */
	public static String getSenderId()
	{
		String senderId = null;
		
		if(getSharedPreferences() != null)
			senderId = getSharedPreferences().getString("projectId", "");
		
		Utils.Debug("DEBUG - getSenderId1 = " + senderId);
		return senderId;
	}

	/**
	 * <p>Get Push Notification Google Project ID from a Context.</p>
	 * @param context
	 *
	 * @return String Google Project ID
	 */
	public static String getSenderId(Context context)
	{
		String senderId = getSharedPreferences(context).getString("projectId", "");
		Utils.Debug("DEBUG - getSenderId2 = " + senderId);
		return senderId;
	}

	/**
	 * <p>Returns the shared preferences holder. This method also sets the mContext parameter.</p>
	 * 
	 * @param context context from which SharedPreferences is retrieved
	 * @return the SharedPreferences or null of not available
	 */
	public static SharedPreferences getSharedPreferences(Context context)
	{  
		mContext = context;
		SharedPreferences cache = null;
		if(cacheLock == null)
			cacheLock = new ReentrantLock(true);

		cacheLock.lock();
		try
		{
			cache = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		}
		catch ( Exception e) { 
		}
		finally
		{
			cacheLock.unlock();
		}
		return cache;
	}

	/**
	 * <p>Returns the shared preferences list.</p>
	 * 
	 * @return the SharedPreferences or null of not available
	 */
	public static SharedPreferences getSharedPreferences()
	{ 
		SharedPreferences cache = null;

		if(cacheLock == null)
			cacheLock = new ReentrantLock(true);

		cacheLock.lock();
		try
		{
			cache = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		}
		catch ( Exception e) { 
			Utils.Error("Melrerel Cache Loading Error : " + e.getMessage()); 
		}
		finally
		{
			cacheLock.unlock();
		}
		return cache;
	}

	/**
	 * <p>Returns the current context.</p>
	 * 
	 * @return the context
	 */
	public static Context getContext()
	{
		return mContext;
	}


	/**
	 * <p>Returns the current Feedback Page URL.</p>
	 * 
	 * @return the URL
	 */
	public static String getFeedbackUrl(){
		return feedbackUrl;
	}

	/**
	 * <p>Returns the current More Apps Page URL.</p>
	 * 
	 * @return the URL
	 */
	public static String getMoreAppsUrl(){
		return moreAppsUrl;
	}

	/**
	 * <p>Returns the current Timeout for Read Message</p>
	 * 
	 * @return Timeout Value
	 */
	public static long getAppInboxMessageTimeout(){
		return Configuration.GetAppInboxMessageTimeout();
	}

	/**
	 * <p>Returns the current App id on Melrerel.</p>
	 * 
	 * @return the App ID
	 */
	public static String getAppSDKId(){
		return Configuration.GetAppSDKKey();
	}	

	/**
	 * <p>Returns the current version of this app.</p>
	 * 
	 * @return the version
	 */
	public static String getAppVersion(){
		return Configuration.GetAppVersion();
	}	

	/**
	 * <p>Returns the current version of the client version of this app.</p>
	 * 
	 * @return the client version
	 */
	public static String getAppClientVersion(){
		return Configuration.getAppClientVersion();
	}	

	/**
	 * Gets the internal layout id
	 * 
	 * @return the layout id
	 */
	public static int getInboxListItemView()
	{
		return getResourceId("inbox_list_item_view");
	}

	/**
	 * Parse Extra Fields on GCM Intent Data
	 * 
	 * @param bundle Bundle Data
	 */

	protected static void ParseExtraFields(Bundle bundle)
	{
		
		//The Bundle from GCM Intent
		if(bundle != null)
		{
			Utils.Debug("Yay, Got Bundle : " + bundle.toString() + ",HashCode = " + bundle.hashCode());
			StringBuilder out = new StringBuilder("");

			// For each key
			Set<String> keys = bundle.keySet();
			for (String key : keys)
			{
				//Get key object data
				Object o = bundle.get(key);
				//Build message for Debug
				out.append(key + " " + o.toString() + "\n");

				if(key.equals("OPENED_FROM_NOTIFICATION"))
					Utils.Debug("Application Opened from PushNotification");

				//Check if Push Opening
				if(key.equals("collapse_key"))
				{
					Long id = Long.parseLong(o.toString());
					Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId =" + id);
					reportDevicePushOpen(id);
				}

				//Check if Activity Opening Necessary
				if(key.equalsIgnoreCase("apx_vc"))
				{
					
					PackageManager pm = getmContext().getPackageManager();
					String activityToLaunch = "";
					try {
						PackageInfo info = pm.getPackageInfo(getmContext().getPackageName(), PackageManager.GET_ACTIVITIES);
						for (ActivityInfo activityInfo : info.activities) {
							Log.i("ACT", activityInfo.name);
							if(activityInfo.name.endsWith(o.toString()))
							{
								activityToLaunch = activityInfo.name;
								break;
							}
							
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					Utils.Debug("Need to show activity : " + activityToLaunch);

					if(!activityToLaunch.equalsIgnoreCase(""))
					{
						Intent intent = new Intent();
						intent.setClassName(getmContext().getPackageName(), activityToLaunch);
						intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;
						getmContext().startActivity(intent);
					}
				}

				//Check if Redirection is Necessary
				if(key.equalsIgnoreCase("apx_aid"))
				{
					Utils.Debug("Need to Show Google Store AppID : " + key + " " + o.toString());
					String appPackageName = o.toString();
					try 
					{
						Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
						newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;
						mContext.startActivity(newIntent);
					} 
					catch (ActivityNotFoundException anfe) 
					{
						Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
						newIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;
						mContext.startActivity(newIntent);
					}
				}

				//Check if DeepLinking is Necessary
				if(key.equalsIgnoreCase("apx_dpl"))
				{
					Utils.Debug("Need to activate DeepLink : " + key + " " + o.toString());
					try 
					{
						Intent url_intent = new Intent(android.content.Intent.ACTION_VIEW, 
										Uri.parse(o.toString()));
						url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
						url_intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;
						mContext.startActivity(url_intent);
					} 
					catch (Exception ex) 
					{
						Utils.Error("Unable to Load DeepLink : " + o.toString() + ", Exception : " + ex.getMessage());
					}
				}
			}

		}
		else
			Utils.Debug("No Bundle Extra Fields in this Method");
	} //End ParseExtraFields

	/**
	 * Send Custom Push Notification (The Melrerel Way)
	 * 
	 * @param id Notification ID
	 * @param title Notification Title
	 * @param tickerText Notification Ticker Text
	 * @param description Notification Description
	 * @param soundResource Sound Resource Name
	 * @param intent Intent to open, carrying the push extras
	 */

	public static void SendCustomNotification(long id, String title, String tickerText, String description, String soundResource, Intent intent){

		//Build Custom Push Notification

		try
		{
			String pkgName = mContext.getPackageName();
			Bundle extras = intent.getExtras();

			Utils.Debug("SendCustomNotification : id=" + id);
			Utils.Debug("SendCustomNotification : title=" + title);
			Utils.Debug("SendCustomNotification : tickerText=" + tickerText);
			Utils.Debug("SendCustomNotification : description=" + description);
			Utils.Debug("SendCustomNotification : extras=" + extras.toString());

			//Create Remote View
			RemoteViews remoteViews = new RemoteViews(pkgName,getResourceId("custom_push"));

			intent.putExtra("OPENED_FROM_NOTIFICATION", true);
			
			//Create Intent
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//Set Subject
			int push_subject_id = getResourceId("push_subject");
			//Set Message
			int push_msg_id = getResourceId("push_message");
			//Set Hour
			int push_msg_hour = getResourceId("push_hour");
			remoteViews.setTextViewText(push_subject_id, title);
			remoteViews.setTextViewText(push_msg_id, description);
			
			Date deviceNow = new Date(); // Get Device Time
			
			remoteViews.setTextViewText(push_msg_hour, DateFormat.format("h:mmaa", deviceNow).toString());

			if(mContext != null)
			{
				
				String richPushJSONPayload = extras.getString("apx_rp");
				
				setIdFromPayload(extras.getLong("messageId"));
				
				Utils.Log("SendCustomNotification : idFromPayload=" + getIdFromPayload());
				
				Utils.Log("richPushJSONPayload : " + richPushJSONPayload);

				try 
				{
					JSONObject richPushPayload = new JSONObject(richPushJSONPayload);

					//Defaults
					int height = 100;
					int lines = 1;

					String background = "";
					String iconLink = "";
					String subject = "";
					String desc = "";

					String subjectColor = "";
					String descColor = "";

					//Background
					try 
					{
						background = richPushPayload.getString("background");
						Utils.Log("Push Background Set : " + background);
						try
						{
							int color = Color.parseColor(background.toUpperCase());
							int pushImageID = getResourceId("push_image");
							remoteViews.setInt(pushImageID, "setBackgroundColor", color);
						}
						catch (Exception eColorBackground)
						{
							Utils.Log("Push Background Exception : " + eColorBackground.toString());
							if(background.contains("http://") || background.contains("www"))
							{
								remoteViews.setImageViewUri(getResourceId("push_image"), Uri.parse(""));
								remoteViews.setImageViewBitmap(getResourceId("push_image"), Utils.getImageBitmap(background));
							}
						}

					} 
					catch (Exception eBackground) 
					{
						Utils.Log("Push Background Exception (Missing/Invalid) : " + eBackground.toString());
						Utils.DebugException(eBackground);
					}

					//Icon
					try 
					{
						iconLink = richPushPayload.getString("icon");
						Utils.Log("Push Icon Set : " + iconLink);
						if(iconLink.length() != 0)
						{
							createIconImageForNotification(remoteViews, iconLink);
						}
					} 
					catch (Exception eIcon) 
					{
						Utils.Log("Push Icon Exception (Missing/Invalid) : " + eIcon.toString());
						Utils.DebugException(eIcon);
						
						//Load Default
						final Drawable icon = mContext.getPackageManager().getApplicationIcon(mContext.getPackageName());
						ImageView imageView = new ImageView(mContext);
						imageView.setImageDrawable(icon);
						remoteViews.setImageViewBitmap(getResourceId("push_icon"), Utils.drawableToBitmap(icon));
					}

					//Subject
					try 
					{
						subject = richPushPayload.getJSONObject("Subject").getString("text");
						subject = Utils.checkForDynamicText(subject);
						Utils.Log("Push Subject JSON Set : " + subject);
						if(subject.length() == 0)
							remoteViews.setTextViewText(getResourceId("push_subject"), title);
						else
							remoteViews.setTextViewText(getResourceId("push_subject"), subject);
					} 
					catch (Exception eSubject) 
					{
						Utils.Log("Push Subject JSON Exception (Missing/Currpot) : " + eSubject.toString());
						Utils.DebugException(eSubject);
					}

					//Subject Size
					
					try
					{
						float size = Float.parseFloat(richPushPayload.getJSONObject("Subject").getString("size"));
						remoteViews.setFloat(push_subject_id, "setTextSize", size);
					}
					catch(Exception exSub)
					{
						Utils.Log("textView Subject Size Exception (Missing/Invalid)  : " + exSub.toString());
					}
					

					//Description Size
					
					try
					{
						float size = Float.parseFloat(richPushPayload.getJSONObject("Desc").getString("size"));
						remoteViews.setFloat(push_msg_id, "setTextSize", size);
					}
					catch(Exception exSub)
					{
						Utils.Log("textView Body Size Exception (Missing/Currpot) : " + exSub.toString());
					}
					

					//Description
					try 
					{
						desc = richPushPayload.getJSONObject("Desc").getString("text");
						desc = Utils.checkForDynamicText(desc);
						Utils.Log("Push Description JSON Set : " + desc);
						remoteViews.setTextViewText(getResourceId("push_message"), desc);
					} 
					catch (Exception eDesc) 
					{
						Utils.Log("Push Description JSON Exception (Missing/Currpot) : " + eDesc.toString());
						Utils.DebugException(eDesc);
					}

					//Subject Color
					try 
					{
						subjectColor = richPushPayload.getJSONObject("Subject").getString("color");
						Utils.Log("Push Subject Color JSON Set : " + subjectColor);
						remoteViews.setTextColor(getResourceId("push_subject"), Color.parseColor(subjectColor));
					} 
					catch (Exception eSubColor) 
					{
						Utils.Log("Push Subject Color JSON Exception (Missing/Invalid) : " + eSubColor.toString());
						Utils.DebugException(eSubColor);
					}

					//Description Color
					try 
					{
						descColor = richPushPayload.getJSONObject("Desc").getString("color");
						Utils.Log("Push Description Color JSON Set : " + descColor);
						remoteViews.setTextColor(getResourceId("push_message"), Color.parseColor(descColor));
					} 
					catch (Exception eDescColor) 
					{
						Utils.Log("Push Description Color JSON Exception (Missing/Invalid) : " + eDescColor.toString());
						Utils.DebugException(eDescColor);
					}

					//Lines
					try 
					{
						lines = richPushPayload.getInt("noLines");
						Utils.Log("Push Lines JSON Set : " + lines);
					} 
					catch (Exception eLines) 
					{
						Utils.Log("Push Lines JSON Exception : " + eLines.toString());
						Utils.DebugException(eLines);
					}

					//Height
					try
					{
						height = richPushPayload.getInt("height");
						Utils.Log("Push Height Set : " + height);
					} 
					catch (Exception eHeight) 
					{
						Utils.Log("Push Height Exception : " + eHeight.toString());
						Utils.DebugException(eHeight);
					}

					Utils.Log("show CustomPush Success");
				} 
				catch (JSONException je) 
				{
					Utils.Log("show CustomPush Failed");
					Utils.Debug(je.toString());
					Utils.DebugException(je);
				}
			}

			//Sound Support
			Uri path = null;
			if(isSoundEnabled() && soundResource!=null)
			{
				soundResource = soundResource.toLowerCase();

				if(soundResource.contains("."))
					soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();

				if(isAirVersion)
					path = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/appoxeesound");
				else
					path= Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + soundResource);
			}
			
			try
			{
				//Build Notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(getResourceId("icon"))
				.setContentText(description)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setContent(remoteViews);
				
				if(path!=null)
					builder.setSound(path);

				//Build Notification Manager
				NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

				//Build
				Notification ntf = builder.build();

				if(isVibrateEnabled())
					ntf.defaults |= Notification.DEFAULT_VIBRATE;

				//Added due to Cross Compatibility Issues
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				{
					//Version 4.1 - Jelly Bean
					ntf.bigContentView = remoteViews;
					builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(description));
					ntf.priority = Notification.PRIORITY_MAX;
				}
				else
					ntf.contentView = remoteViews;


				Utils.Log("SendCustomNotification : About to show Push Notification with ID = " + id);
				//Send Notification
				notificationmanager.notify((int)id, ntf);
			}
			catch (Exception ePostFail)
			{
				Utils.Error("Failed Custom Push Posting (Failed in Building Notification): " + ePostFail.toString());
				Utils.Log("Switching to Regular Push");
				SendNotification(id, title, tickerText, description, soundResource, intent);
			}
		}
		catch (Exception e)
		{
			Utils.Error("Failed Custom Push Posting (Failed in Payload Reading) : " + e.toString());
			Utils.Log("Switching to Regular Push");
			SendNotification(id, title, tickerText, description, soundResource, intent);
		}
	} //End Custom Notification Method

	private static void createIconImageForNotification(
			RemoteViews remoteViews, String iconLink) {
		remoteViews.setImageViewUri(getResourceId("push_icon"), Uri.parse(""));
		Bitmap bm = Utils.getImageBitmap(iconLink);
		if(bm != null)
			remoteViews.setImageViewBitmap(getResourceId("push_icon"), bm);
		else
			remoteViews.setImageViewResource(getResourceId("push_icon"), getResourceId("icon"));
	}

	/**
	 * Send Push Notification (Traditional Push, Android Restriction)
	 * 
	 * @param id Notification ID
	 * @param title Notification Title
	 * @param tickerText Notification Ticker Text
	 * @param description Notification Description
	 * @param soundResource Sound Resource Name
	 * @param intent Intent to open, carrying the push extras
	 */

	@SuppressLint("DefaultLocale")
	public static void SendNotification(long id, String title, String tickerText, String description, String soundResource, Intent intent)
	{
		Bundle extras = intent.getExtras();

		Utils.Debug("SendNotification : id=" + id);
		Utils.Debug("SendNotification : title=" + title);
		Utils.Debug("SendNotification : tickerText=" + tickerText);
		Utils.Debug("SendNotification : description=" + description);
		Utils.Debug("SendNotification : extras=" + extras.toString());

		//Types of Notification
		String ns = Context.NOTIFICATION_SERVICE;
		//Build Notification Manager
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		//Build Notification
		long when = System.currentTimeMillis();
		String notificationTicker = tickerText;
		String innerDescription = Utils.checkForDynamicText(description);
		
		if(notificationTicker == null){
			notificationTicker = innerDescription;
		}
		
		Notification notification = new Notification(getResourceId("icon"), notificationTicker, when);
		Context ctx = mContext.getApplicationContext();

		//Unique action so each pending intent stays distinct
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION", true);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(ctx, title, innerDescription, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		//Support for Custom Sound
		if(isSoundEnabled() && soundResource!=null)
		{
			soundResource = soundResource.toLowerCase();

			if(soundResource.contains("."))
				soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();

			if(isAirVersion)
			{
				Uri path = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/appoxeesound");
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.sound = path;
			}
			else
			{
				Uri path= Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + soundResource);
				notification.sound = path;
			}
		}

		if(isVibrateEnabled())
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		//Send Push Notification
		mNotificationManager.notify((int)id, notification);
	} //End Traditional Push Notification Method

	/**
	 * <p>Get the application secret key.</p>
	 * 
	 * @return String
	 */
	public static String getmAppSecret()
	{
		return Configuration.GetAppSecretKey();
	}

	/**
	 * <p>Return the API URL.</p>
	 * 
	 * @return String URL
	 */
	public static String GetUrl()
	{
		return url;
	}

	/**
	 * <p>Return the registration URL - Dev</p>
	 * 
	 * @return String URL
	 */
	public static String GetUrlDev(){
		return "http://community.melrerel.com/api/v3/device";
	}

	/**
	 * <p>Return the registration URL - QA.</p>
	 * 
	 * @return String URL
	 */
	public static String GetUrlQA(){
		return "https://qa.melrerel.com/api/v3/device";
	}

	/**
	 * <p>Return the registration URL - Prod.</p>
	 * 
	 * @return String URL
	 */
	public static String GetUrlProd(){
		return baseUrl + "api/v3/device";
	}

	/**
	 * <p>Get Melrerel Server Configuration.</p>
	 * 
	 * @return boolean True on success
	 */
	public static boolean getServerApplicationConfiguration() throws MelrerelClientException
	{
		return melrerelConfiguration.getServerConfiguration();
	}

	/**
	 * <p>Get Melrerel Server Configuration (V3).</p>
	 * 
	 * @return boolean True on success
	 */
	public static boolean getServerApplicationConfiguration_V3() throws MelrerelClientException
	{
		return melrerelConfiguration.getServerConfiguration_V3();
	}

	/**
	 * <p>Set Configuration.</p>
	 * Supports most variable type in equivalent the Type object. Currently handles:<br />
	 * <ul>
	 * <li>String</li>
	 * <li>Boolean</li>
	 * <li>Integer</li>
	 * <li>Float</li>
	 * <li>Long</li>
	 * <li>ArrayList</li>
	 * </ul>
	 *
	 * @param key The Preference Key
	 * @param value The value (Supports various Objects)<br></br>
	 * @return boolean True on success.
	 */
	public static boolean setConfiguration(String key,Object value)
	{
		boolean result = true;
		SharedPreferences prefs = getSharedPreferences();
		if(prefs == null)
			return false;

		SharedPreferences.Editor editor = prefs.edit();


		//Get Type
		if(value instanceof String)
			editor.putString(key, (String)value);
		else if(value instanceof Boolean)
			editor.putBoolean(key, (Boolean)value);
		else if(value instanceof Integer)
			editor.putInt(key, (Integer)value);
		else if(value instanceof Long)
			editor.putLong(key, (Long)value);
		else if(value instanceof Float)
			editor.putFloat(key, (Float)value);
		else if(value instanceof ArrayList<?>)
		{
			try 
			{
				String stringValue = ObjectSerializer.serialize((ArrayList<?>)value);
				editor.putString(key, stringValue);
			} catch (IOException e) {
				Utils.Log("Failed saving ArrayList in setConfiguration");
				result = false;
			} 
		}
		else
			result = false;
		
		//Result
		if(result)
		{
			Utils.Log("Success saving in Configuration, Key = " + key + ", Value =" + value.toString());
			result = editor.commit();
		}
		else
			Utils.Log("Error saving in Configuration, Key = " + key + ", Value =" + value.toString());
		

		return result;
	}

	/**
	 * <p>Remove Configuration.</p>
	 *
	 * @param key Cache key id.
	 * 
	 * @see #setConfiguration(String, Object)
	 */
	public static boolean removeConfiguration(String key)
	{
		SharedPreferences prefs = getSharedPreferences();
		if(prefs == null)
			return false;

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);

		return editor.commit();
	}

	/**
	 * <p>Get the Unix Time since Melrerel Cache extraction.</p>
	 * 
	 * @return long.
	 */
	public static long getUnixTime()
	{
		return getSharedPreferences().getLong("unix_time", 0);
	}

	/**
	 * <p>Get the COPPA shown variable.</p>
	 * 
	 * @return int.
	 */
	public static int getCoppaShown()
	{
		return getSharedPreferences().getInt("coppa_shown", 0);
	}

	/**
	 * <p>Get the Application ID used for analytics.</p>
	 * 
	 * @return Long.
	 */
	public static Long getAppId() {
		return getSharedPreferences().getLong("id", 0);
	}

	/**
	 * <p>Get the Inbox Title used for analytics.</p>
	 * 
	 * @return String.
	 */
	public static String getInboxTitle()
	{
		return getSharedPreferences().getString("mailboxTitle", "");
	}

	/**
	 * <p>Check if Feedback Functionality is Enabled.</p>
	 * 
	 * @return Status.
	 */
	public static boolean isFeedbackEnabled()
	{
		return getSharedPreferences().getBoolean("feedback", false);
	}

	/**
	 * <p>Check if More Apps Functionality is Enabled.</p>
	 * 
	 * @return Status.
	 */
	public static boolean isMoreAppsEnabled()
	{
		return getSharedPreferences().getBoolean("moreApps", false);
	}
	
	/**
	 * <p>Get custom field - Long.</p>
	 * 
	 * @param  aFieldName  Preference Key
	 * @return long The return Value (Long.MIN_VALUE if not found)
	 */
	public static long getCustomFieldLong(final String aFieldName)
	{
		try
		{
			return getSharedPreferences().getLong(aFieldName, Long.MIN_VALUE);
		}
		catch(Exception e)
		{ 
			Utils.Error("getCustomFieldLong: " + e.getMessage()); 
		}
		
		return Long.MIN_VALUE;
	}
	
	/**
	 * <p>Get custom field - Float.</p>
	 * 
	 * @param  aFieldName  Preference Key
	 * @return float The return Value (Float.MIN_VALUE if not found)
	 */
	public static float getCustomFieldFloat(final String aFieldName)
	{
		try
		{
			return getSharedPreferences().getFloat(aFieldName, Float.MIN_VALUE);
		}
		catch(Exception e)
		{ 
			Utils.Error("getCustomFieldFloat: " + e.getMessage()); 
		}
		
		return Float.MIN_VALUE;
	}
	
	/**
	 * <p>Get custom field - Int.</p>
	 * 
	 * @param  aFieldName  Preference Key
	 * @return int The return Value (Integer.MIN_VALUE if not found)
	 */
	public static int getCustomFieldInt(final String aFieldName)
	{
		try
		{
			return getSharedPreferences().getInt(aFieldName, Integer.MIN_VALUE);
		}
		catch(Exception e)
		{ 
			Utils.Error("getCustomFieldInt: " + e.getMessage()); 
		}
		
		return Integer.MIN_VALUE;
	}
	
	/**
	 * <p>Get custom field - String.</p>
	 * 
	 * @param  aFieldName  Preference Key
	 * @return String The return Value (empty if not found)
	 */
	public static String getCustomFieldString(final String aFieldName)
	{
		try
		{
			return getSharedPreferences().getString(aFieldName, "");
		}
		catch(Exception e)
		{ 
			Utils.Error("getCustomFieldString: " + e.getMessage()); 
		}

		return "";
	}
	
	/**
	 * <p>Get the Application ID used for analytics.</p>
	 * 
	 * @return Long.
	 */
	public static Long getAppId_V3() {
		return getSharedPreferences().getLong("id", 0);
	}

	/**
	 * <p>Get the Inbox Title used for analytics.</p>
	 * 
	 * @return String.
	 */
	public static String getInboxTitle_V3()
	{
		return getSharedPreferences().getString("mailboxTitle", "");
	}

	/**
	 * <p>Check if Feedback Functionality is Enabled.</p>
	 * 
	 * @return Status.
	 */
	public static boolean isFeedbackEnabled_V3()
	{
		return getSharedPreferences().getBoolean("feedback", false);
	}

	/**
	 * <p>Check if More Apps Functionality is Enabled.</p>
	 * 
	 * @return Status.
	 */
	public static boolean isMoreAppsEnabled_V3()
	{
		return getSharedPreferences().getBoolean("moreApps", false);
	}

	/**
	 * Gets the latest message id 
	 * 
	 * @return String
	 */
	public static String getLastMessageID_V3()
	{
		Utils.Debug("latestMessageID = " + getSharedPreferences().getString("latestMessageID", "0"));
		return getSharedPreferences().getString("latestMessageID", "0");
	}

	/**
	 * Gets the App Hashed UDID
	 * 
	 * @return String
	 */
	public static String getAppUDIDHashed (){
		return getSharedPreferences().getString("UDIDHashed", "");
	}

	public static String getDeviceID()
	{
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null)
			androidId="";
		return androidId;

	}

	public static void setReady(Boolean result){
		mReady=result;
	}

	public static void setTimeInAppT0()
	{
		setTimeInApp("TimeInAppT0");

		Utils.Debug("Set start time to " +getSharedPreferences().getLong("TimeInAppT0", 0L));
	}

	public static void setTimeInAppT1()
	{
		setTimeInApp("TimeInAppT1");

		Utils.Debug("Set stop time to " +getSharedPreferences().getLong("TimeInAppT1", 0));
	}

	public static void setTimeInApp(String key)
	{
		//Time Counter
		Date date=new Date();
	
		MelrerelManager.setConfiguration(key, date.getTime());

	}

	/** reads the previous session's start and stop times from cache **/
	public static void getOldTimeInApp()
	{
		mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0L);
		mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0L);

		Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = " + mOldTimeInAppT1);
	}

	/**
	 * get app name as defined in resources
	 * * */
	public static String getAppName()
	{ 
		String result = null;
		try
		{
			result = getContext().getResources().getString(getResourceId("app_name"));
		}
		catch(NullPointerException e){
			 Log.e(TAG, e.getMessage());
		}

		return result;
	}

	public static boolean reportApplicationActive() throws MelrerelClientException 
	{
		boolean result = false;
		
		getOldTimeInApp();
		
		setTimeInAppT0();
		
		
		//long The time diff from last app active time at the moment of closing the app
		long timeInApp = mOldTimeInAppT0 - mOldTimeInAppT1;
		Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + mOldTimeInAppT0 + ", timeInApp = " + timeInApp);
		//Sanity Check
		if(mOldTimeInAppT1 == 0 || mOldTimeInAppT0 == 0 || timeInApp > 0)
			timeInApp = 0;
		else
			timeInApp = Math.abs(timeInApp);

		result = getClient().reportApplicationActive_V3(timeInApp);
		
		return result;
	}

	/**
	 * populate layout values from the xml either custom or default layout.
	 * * */
	public static boolean getLayoutIds()
	{
		boolean result = true;
		try
		{
			//Inbox
			getIdentifier("inbox_list_item_view", "layout");

			//Feedback
			getIdentifier("feedback_layout", "layout");
			getIdentifier("feedback_progress_bar", "id");
			getIdentifier("feedback_webview", "id");
			getIdentifier("feedback_error_message", "id");

			//More Apps
			getIdentifier("moreapps_layout", "layout");
			getIdentifier("moreapps_progress_bar", "id");
			getIdentifier("moreapps_webview", "id");
			getIdentifier("moreapps_error_message", "id");

			//Inbox Message
			getIdentifier("inbox_message", "layout");
			getIdentifier("inbox_message_progress_bar", "id");
			getIdentifier("inbox_message_error_message","id");
			getIdentifier("inbox_message_webview", "id");
			getIdentifier("inbox_message_close_icon", "id");
			getIdentifier("inbox_message_footer", "id");
			getIdentifier("custom_view", "layout");
			
			//Inbox
			getIdentifier("inbox_layout", "layout");
			getIdentifier("inbox_list", "id");
			getIdentifier("delete_button", "id");
			getIdentifier("inbox_title", "id");
			getIdentifier("inbox_message_date", "id");
			getIdentifier("inbox_message_title", "id");
			getIdentifier("inbox_message_description", "id");

			//Message
			getIdentifier("inbox_message_layout", "id");
			getIdentifier("inbox_message_read_color", "color");
			getIdentifier("inbox_message_read_backgound_color", "color");
			getIdentifier("inbox_message_content_read_color", "color");
			getIdentifier("inbox_message_unread_color", "color");
			getIdentifier("inbox_message_unread_backgound_color", "color");
			getIdentifier("inbox_message_content_unread_color", "color");
			getIdentifier("inbox_message_pressed_color", "color");
			getIdentifier("inbox_message_pressed_backgound_color", "color");
			getIdentifier("inbox_message_content_pressed_color", "color");

			getIdentifier("empty_inbox", "id");

			getIdentifier("icon", "drawable");

			//PullToRefresh
			getIdentifier("ptr_header", "layout");
			getIdentifier("ptr_id_header", "id");
			getIdentifier("ptr_id_text", "id");
			getIdentifier("ptr_id_last_updated", "id");
			getIdentifier("ptr_id_image", "id");
			getIdentifier("ptr_id_spinner", "id");

			getSimpleIdentifier("ptr_pull_to_refresh", "string");
			getSimpleIdentifier("ptr_release_to_refresh", "string");
			getSimpleIdentifier("ptr_refreshing", "string");
			getSimpleIdentifier("ptr_last_updated", "string");
			getSimpleIdentifier("app_name", "string");

			//Inbox Buttons
			getSimpleIdentifier("inbox_buttons", "id");
			getSimpleIdentifier("separator", "id");
			getSimpleIdentifier("feedback_button", "id");
			getSimpleIdentifier("moreapps_button", "id");
			getSimpleIdentifier("pressed", "color");

			//Tags
			getIdentifier("tags_layout", "layout");
			getIdentifier("tagsBtn", "id");
			getIdentifier("aliasButton", "id");
			getIdentifier("attributesBtn", "id");
			getIdentifier("tags_listview", "id");
			getIdentifier("tag_progressBar", "id");
			
			//Custom Push Support
			getIdentifier("custom_push", "layout");
			getIdentifier("push_subject", "id");
			getIdentifier("push_message", "id");
			getIdentifier("push_hour", "id");
			getIdentifier("push_icon", "id");
			getIdentifier("push_image", "id");
		}

		catch (IdentifierNotFoundException e) {
			Utils.Log("Melrerel layout problem. Could not find resource from type "+ e.type + " named " + e.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			result=false;
		}
		
		return result;
	}

	/**
	 * helper method to set the resource exactly as sent
	 * @param suffix - the resource name
	 * @param defType - the resource type
	 * @return the resource id
	 * @throws IdentifierNotFoundException if the resource is not found
	 * * */
	private static int getSimpleIdentifier(String suffix, String defType) throws IdentifierNotFoundException
	{
		Resources resources =  getContext().getResources();
		int result = resources.getIdentifier(suffix, defType, getContext().getPackageName());

		if (result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found" ,defType,suffix);
		}
		else
		{
			layoutResources.put(suffix, result);
		}

		return result;
	}

	/**
	 * helper method to set the resource using the custom, default or short prefixed name
	 * @param suffix - the resource name
	 * @param defType - the resource type
	 * @return the resource id
	 * @throws IdentifierNotFoundException if none of the resources is found
	 * * */
	private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException
	{
		/*get the resources and try to find the id.
		 *it will start with the custom resource followed by the default and then short
		 *if one of the types won't be found next type will be chosen.
		 *will throw exception only if none of the resources found */
		String defaultString=LAYOUT_PREFIX+ "_" +LAYOUT_DEFAULT_PREFIX + "_"+ suffix;
		String customString=LAYOUT_PREFIX+ "_" +LAYOUT_CUSTOM_PREFIX + "_"+ suffix;
		String shortString=LAYOUT_PREFIX+ suffix;

		Resources resources =  getContext().getResources();
		int result = resources.getIdentifier(customString, defType, getContext().getPackageName());

		if (result == 0)
		{
			result = resources.getIdentifier(defaultString, defType, getContext().getPackageName());
		}
		if (result == 0)
		{
			result = resources.getIdentifier(shortString, defType, getContext().getPackageName());
		}

		if (result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found" ,defType,suffix);
		}
		else
		{
			layoutResources.put(suffix, result);
		}

		return result;
	}

	/**
	 * get the specific res id
	 * @param key the resource name
	 * @return the resource id or null if not found
	 */
	public static Integer getResourceId(String key)
	{
		Integer result = null;

		if(layoutResources.containsKey(key) && layoutResources.get(key) != null)
			result =  layoutResources.get(key);
		else
		{
			getLayoutIds();
			if(layoutResources.containsKey(key) && layoutResources.get(key) != null)
				result =  layoutResources.get(key);
		}

		return result;
	}

	/**
	 * Reregisters device to melrerel if something was changed since last registration
	 * @return true if nothing changed or the re-registration succeeded, false otherwise
	 * @throws MelrerelClientException
	 */
	public static boolean reRegisterDevice() throws MelrerelClientException
	{
		boolean result = true;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		SharedPreferences pref = getSharedPreferences();
		if(pref.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false))
		{
			String key = pref.getString("registration_values_key", "");
			String pt = pref.getString("registration_values_pt", "");
			String apv = pref.getString("registration_values_apv", "");
			String apcv = pref.getString("registration_values_apcv","");
			String ht = pref.getString("registration_values_ht", "");
			String onm = pref.getString("registration_values_onm", "");
			Integer onu= pref.getInt("registration_values_onu",0);
			String cl = pref.getString("registration_values_cl", "");
			String tzn = pref.getString("registration_values_tzn", "");
			Integer tzs = pref.getInt("registration_values_tzs", 0);
			String platform = pref.getString("registration_values_platform", "");
			String resolution = pref.getString("registration_values_resolution", "");
			Integer density = pref.getInt("registration_values_density", 0);
			boolean isPushEnabled = pref.getBoolean("registration_values_doPush", true);
			boolean isSoundEnabled = pref.getBoolean("registration_values_doSound", true);
			boolean isVibrateEnabled = pref.getBoolean("registration_values_doVib", true);
			
			String regId = GCMRegistrar.getRegistrationId(getContext());
			
			String newResolution = metrics.widthPixels + "x" + metrics.heightPixels;
			long lastRegistrationTime = getSharedPreferences().getLong("registration_values_timestamp", 0);
			long lastFilesUpdateTime = 0;
			//Get the update time of the package to know when the app was last updated in order do determine if reregistration is needed or not.
			PackageManager pm = getContext().getPackageManager();
			try 
			{
				ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), 0);
				String  appFile = appInfo.sourceDir; 
				lastFilesUpdateTime = new File(appFile).lastModified(); 
			
			}
			catch (PackageManager.NameNotFoundException e)
			{
				//we failed to get this information, so we won't be able to know if reregistration is needed
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				lastRegistrationTime = 0; //this ensures reregistration.
			}
			
			if(lastRegistrationTime == 0 || lastFilesUpdateTime > lastRegistrationTime
					||	!key.equals(MelrerelManager.getDeviceID()) || 
					!pt.equals(regId) || 
					!apv.equals(MelrerelManager.getAppVersion()) || 
					!apcv.equals(MelrerelManager.getAppClientVersion()) || 
					!ht.equals(android.os.Build.MODEL) || 
					!onm.equals(android.os.Build.VERSION.RELEASE) || 
					Build.VERSION.SDK_INT != onu || 
					!cl.equals(locale.toString()) || 
					!tzn.equals(timezone.getID()) ||
					(timezone.getRawOffset()/1000 +timezone.getDSTSavings()/1000) != tzs ||
					!("Android".equals(platform)) ||
					!newResolution.equals(resolution) ||
					metrics.densityDpi != density ||
					isPushEnabled != MelrerelManager.isPushEnabled() ||
					isSoundEnabled != MelrerelManager.isSoundEnabled() ||
					isVibrateEnabled != MelrerelManager.isVibrateEnabled())
			{
				result = false;
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
				if(getClient() != null)
				{
					result = getClient().registerDevice_V3(regId);
				}
			}
			
		}
		return result;
	}
	
	
	/**
	 * check if time to update configuration
	 * */
	public static boolean timeToUpdateConfiguration()
	{
		boolean timeToUpdate = false;
		long now = new Date().getTime();
		long lastConfigurationUpdate = getSharedPreferences().getLong("configuration_values_timestamp", 0);
		Utils.Debug("lastConfigurationUpdate : " +lastConfigurationUpdate +" , now : " + now + " , Diff : " +(now - lastConfigurationUpdate));
		//Threshold ~ (3 Days)
		if(now - lastConfigurationUpdate > 259200000)
			timeToUpdate = true;
		
		return timeToUpdate; 	
	}

	public static MelrerelClient getClient() throws MelrerelClientException{

		if(melrerelRestClient == null){
			melrerelRestClient = new MelrerelClient();
		}

		return melrerelRestClient;

	}

	public static void setClient(MelrerelClient client){

		melrerelRestClient = client;
	}

	public static int getConnectionTimeout()
	{
		return CONNECTION_TIMEOUT;
	}

	public static int getMessageLoadTries()
	{
		return MESSAGE_LOAD_TRY_NUMBER;
	}

	public static int getMessageLoadWait()
	{
		return MESSAGE_LOAD_TRY_WAIT;
	}

	public static boolean isPushEnabled()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("pushEnabled", true);
	}

	public static boolean isSoundEnabled()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true);
	}

	public static boolean isVibrateEnabled()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("vibrateEnabled", true);
	}
	
	public void SetPushEnabled(boolean value)
	{
		MelrerelManager.setConfiguration("pushEnabled", value);
	}
	
	public void SetSoundEnabled(boolean value)
	{
		MelrerelManager.setConfiguration("soundEnabled", value);
	}
	
	public void SetVibrateEnabled(boolean value)
	{
		MelrerelManager.setConfiguration("vibrateEnabled", value);
	}
	
	/************************************************* Settings Methods V3 Start ******************************************************/
	public static boolean isPushEnabled_V3()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("push", true);
	}

	public static boolean isSoundEnabled_V3()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("sound", true);
	}

	public static boolean isVibrateEnabled_V3()
	{
		return MelrerelManager.getSharedPreferences().getBoolean("vibrate", true);
	}
	
	public void SetPushEnabled_V3(boolean value)
	{
		MelrerelManager.setConfiguration("push", value);
	}
	
	public void SetSoundEnabled_V3(boolean value)
	{
		MelrerelManager.setConfiguration("sound", value);
	}
	
	public void SetVibrateEnabled_V3(boolean value)
	{
		MelrerelManager.setConfiguration("vibrate", value);
	}
	/************************************************* Settings Methods V3 End ********************************************************/
	
	
	/************************************************* ListenerClientV3 Start ******************************************************/
	public static boolean reportApplicationActive_V3() throws MelrerelClientException 
	{
		boolean result = false;
		String secretKey = getSharedPreferences().getString("secret", "");
		String accessKey = getSharedPreferences().getString("key", "");
		
		getOldTimeInApp();
		setTimeInAppT0();
		
		//long The time diff from last app active time at the moment of closing the app
		long timeInApp = mOldTimeInAppT0 - mOldTimeInAppT1;
		Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + mOldTimeInAppT0 + ", timeInApp = " + timeInApp);
		//Sanity Check
		if(mOldTimeInAppT1 == 0 || mOldTimeInAppT0 == 0 || timeInApp > 0)
			timeInApp = 0;
		else
			timeInApp = Math.abs(timeInApp);
		
		if(!secretKey.equalsIgnoreCase("") && !accessKey.equalsIgnoreCase(""))
		{
			//Amazon Relevant End Point
			try
			{
				melrerelRestClient.setAmazon(secretKey, accessKey);
				result = getClient().reportApplicationActive_SQS(timeInApp);
			}
			catch (Exception eAmazon)
			{
				result = false;
			}

			if(!result)
				result = getClient().reportApplicationActive_V3(timeInApp);
		}
		else
		 result = getClient().reportApplicationActive_V3(timeInApp);
		
		return result;
	}
	/************************************************* ListenerClientV3 End ********************************************************/

	/**
	 * @return the mContext
	 */
	public static Context getmContext() {
		return mContext;
	}

	/**
	 * @param mContext the mContext to set
	 */
	public static void setmContext(Context mContext) {
		MelrerelManager.mContext = mContext;
	}
	
	private static void reportDevicePushOpen(final long messageId) {
		
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Utils.Debug("Application Opened from PushNotification, doInBackground PushOpenID =" + messageId);
					boolean res = MelrerelManager.getClient().reportDevicePushOpen_SQS(messageId);
					if(!res)
					{
						MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);
					}
				} catch (MelrerelClientException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				} catch (JSONException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * @return the idFromPayload
	 */
	public static long getIdFromPayload() {
		return idFromPayload;
	}

	/**
	 * @param idFromPayload the idFromPayload to set
	 */
	public static void setIdFromPayload(long idFromPayload) {
		MelrerelManager.idFromPayload = idFromPayload;
	}
	
} //End MelrerelManager Class
