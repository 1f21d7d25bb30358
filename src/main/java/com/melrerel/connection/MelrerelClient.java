/*
 * Talks to a backend for one Android device over two channels: JSON requests through the inherited
 * call_V3, and Amazon SQS messages through sendSQSMessage. Each V3 method wraps its action under
 * "actions" next to the device ID under "key", and hands the reply to checkResponse_V3.
 * checkResponse_V3 accepts a reply only when metadata.error is false. Every queue message carries
 * appID and UDIDHashed, and several _SQS methods fall back to a matching V3 call when the send
 * fails or throws. Shared state lives in the static SQS fields, which setAmazon fills once, and in
 * preferences written through MelrerelManager: configuration, registration baselines and the
 * device UUID that later calls read back.
 */
package com.melrerel.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the SimpleDateFormat built without an explicit Locale in
 * registerDevice_V3, which therefore parses the server time with the device's default locale and
 * time zone.
 */
@SuppressLint("SimpleDateFormat")
public class MelrerelClient extends JSONServerClient {

	
	/**
	 * Static, so every instance shares one client; it stays null until setAmazon runs, and
	 * sendSQSMessage calls setAmazon before using it.
	 */
	private static AmazonSQSClient mSQSClient			= null;
	private static AWSCredentials mSQSCredentials 		= null;
	/**
	 * Holds the result of the one listQueues call setAmazon makes; like the other two fields it is
	 * filled once and then kept.
	 */
	private static ListQueuesResult mSQSList 			= null;
	
	/**
	 * Every instance hands itself to Melrerel.setClient as soon as it is constructed.
	 */
	public MelrerelClient() {
		// 1. Set reference to a wrapper interface implementation
		Melrerel.setClient(this);
	}
	
	/**
	 * Builds the shared SQS objects lazily, in dependency order: credentials first, then a client
	 * from them, then a queue listing from that client. Each step runs only while its field is
	 * still null, so later calls with different keys keep the first credentials. The first call
	 * also makes a network request through listQueues, and any exception it throws reaches the
	 * caller.
	 */
	public void setAmazon(String secretKey, String accessKey){
		if (mSQSCredentials == null){
			mSQSCredentials = new BasicAWSCredentials(accessKey, secretKey);
		}
		
		if (mSQSClient == null){
			mSQSClient = new AmazonSQSClient(mSQSCredentials);
		}
		
		if (mSQSList == null){
			mSQSList = mSQSClient.listQueues();
		}
	}
	
	/**
	 * Returns the shared client, or null before setAmazon has built it.
	 */
	public static AmazonSQSClient getmSQSClinet() {
		return mSQSClient;
	}
	

	/**
	 * Returns the shared credentials, or null before setAmazon's first call.
	 */
	public static AWSCredentials getmSQSCredentials() {
		return mSQSCredentials;
	}
	
	/**
	 * Copies a JSONArray element by element into a list. A null array yields an empty list, and an
	 * index whose get throws is logged and skipped, so the list can be shorter than the array.
	 */
	public ArrayList<Object> toArray(JSONArray jArray) {

		ArrayList<Object> outArray = new ArrayList<Object>();
		if (jArray != null) {
			int len = jArray.length();
			for (int i = 0; i < len; i++) {
				try {
					outArray.add(jArray.get(i));
				} catch (JSONException e) {
					Utils.DebugException(e);
				}
			}
		}

		return outArray;
	}
	

	
	// Returns null if not possible
	private Object getResult(JSONObject result) {
		// Only a "result" key in a non-null response is read, and its value is returned whatever
		// its JSON type; the typed getters below narrow it.
		Object ret = null;

		if (result != null && result.has("result")) {
			try {
				ret = result.get("result");
			} catch (JSONException e) {
				Utils.Debug("Response error: response made JSONException, might not exist");
				Utils.DebugException(e);
			}
		}

		return ret;
	}
	
	/**
	 * Narrows getResult to a String: {"result":"ok"} gives "ok", while {"result":5}, an array or a
	 * missing key gives null.
	 */
	public String getStringResult(JSONObject response) {
		String ret = null;
		Object resultObj = getResult(response);

		if (resultObj != null && resultObj instanceof String) {
			ret = (String) resultObj;
		}

		return ret;
	}
	
	/**
	 * Tests only that a response object exists; its contents are not read, so any non-null
	 * response gives true and null gives false.
	 */
	public boolean getBooleanResult(JSONObject response) {
		boolean ret = false;

		if (response != null)
			ret = true;

		return ret;
	}
	
	/**
	 * Accepts either a JSON array or a single string under "result" and returns a list, never
	 * null. Non-string entries and empty strings are dropped, so {"result":["a","",3,"b"]} gives
	 * [a, b] and {"result":"x"} gives [x]. Any other type is logged and yields an empty list.
	 */
	public ArrayList<String> getArrayResult(JSONObject response) {
		ArrayList<String> ret = new ArrayList<String>();
		Object resultObj = getResult(response);

		if (resultObj != null) {
			if (resultObj instanceof JSONArray) {
				JSONArray jArray = (JSONArray) resultObj;
				for (Object entry : toArray(jArray)) {
					if (entry instanceof String) {
						String toAdd = (String) entry;

						if (toAdd.length() > 0)
							ret.add(toAdd);
					}
				}
			} else if (resultObj instanceof String) {
				String toAdd = (String) resultObj;

				if (toAdd.length() > 0)
					ret.add((String) resultObj);
			} else {
				Utils.Debug("Result error: result is neither array nor string");
			}
		}

		return ret;
	}

	/**
	 * Unlike getArrayResult, keeps one entry per index: an element getString cannot read becomes
	 * "", so the list has the array's length and order. A null array gives an empty list.
	 */
	public ArrayList<String> getArrayResult_V3(JSONArray response) {
		ArrayList<String> ret = new ArrayList<String>();
		if (response != null){
			for (int i = 0; i < response.length(); i++) {
				try {
					ret.add(response.getString(i));
				} catch (JSONException e) {
					ret.add("");
				}
			}
		}
		return ret;
	}
	
	//API 3.0 Methods
	public boolean assignAttribute_V3(String assignmentType,ArrayList<String> value, float value2){
		// Only the "inc" action builds a request; a null type is logged, and any other type
		// returns false without contacting the server. value must hold at least one name, and only
		// its first entry is used.
		boolean result = false;
			
		if(assignmentType == null){
			 Utils.Log("assignAttribute_V3: null action");
			 
		} else if(assignmentType.equals("inc")){
			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();
			
			try {
				action.put("key", MelrerelManager.getDeviceID());
				
				JSONObject jsonKeyValue = new JSONObject();
				// For names [money_spent] and 2.5 the request is {"key":<device
				// ID>,"actions":{"inc":{"money_spent":2.5}}}. The float is widened to double by
				// JSONObject.put, so a value such as 0.1f is sent as 0.10000000149011612.
				jsonKeyValue.put(value.get(0), value2);
				
				params.put(assignmentType, jsonKeyValue);
				action.put("actions", params);
				
				Utils.Debug("action = " + action.toString());
				
				JSONObject jsonResult = call_V3(action);
				result = checkResponse_V3(jsonResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Fetches app configuration and default values in one request, copies selected fields into
	 * preferences, and returns the whole payload (both parts). It returns null when the reply
	 * fails checkResponse_V3 or lacks a required field. Every required read happens before the
	 * first configuration write, so a missing field leaves stored configuration unchanged; on
	 * failure the only possible write is a new "uuid".
	 */
	public JSONObject getApplicationConfiguration_V3() throws JSONException{
        Utils.Debug("getApplicationConfiguration_V3 -> Called");
		JSONObject result = null; // The Compelete payload Object from Server ,including both config & values
        JSONObject serverConfiguration = null;

		String uuidToServer = null;
		SharedPreferences shared = MelrerelManager.getSharedPreferences();
		String uuidConfiguration = shared.getString("uuid", null);
		
		// The first call on a device creates a random UUID and stores it under "uuid"; later calls
		// read it back. Both registration builders follow the same rule and share the stored
		// value.
		if (uuidConfiguration == null){
			uuidToServer = UUID.randomUUID().toString();
			MelrerelManager.setConfiguration("uuid", uuidToServer);
		} else {
			uuidToServer = shared.getString("uuid", null);
		}

        Utils.Debug("getApplicationConfiguration_V3 -> Creating AppConfig and Splash Definitions");
		// Both actions are sent with empty-string values. The reply's payload must hold an
		// "app_conf" object and a "default_values" object; if either is missing, the read throws
		// into the catch below.
		JSONObject params_action = new JSONObject();
		params_action.put("app_conf", "");
		params_action.put("default_values","");
		
		JSONObject params = new JSONObject();
		params.put("key",MelrerelManager.getDeviceID());
		params.put("actions", params_action);
		
		Utils.Debug("getApplicationConfiguration_V3 -> Request : "+params.toString());
		
		JSONObject ret = call_V3(params);
		boolean checkResponse = checkResponse_V3(ret);
		
		if (checkResponse){
            try {
                serverConfiguration = ret.getJSONObject("payload");

                if (serverConfiguration != null){
                    Utils.Debug("getApplicationConfiguration_V3 -> Server Rsponse Payload : "+serverConfiguration.toString());

                    JSONObject serverAppConfig = serverConfiguration.getJSONObject("app_conf");
                    JSONObject serverConfDefaultValues = serverConfiguration.getJSONObject("default_values");
                    Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig : "+serverAppConfig.toString());
                    Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig DefaultValues : "+serverConfDefaultValues.toString());
                    //get all configuration and put it in shared preferences
                    Long appId = serverAppConfig.getLong("id");
                    String mailboxTitle = serverAppConfig.getString("mailboxTitle");
                    String RTL = serverAppConfig.getString("RTL");
                    String moreAppsEnabled = serverAppConfig.getString("moreApps");
                    String feedbackEnabled = serverAppConfig.getString("feedback");
                    //by default app is active, we will change that below if needed
                    String deletedFlag = "false";
                    // The "deleted" field is optional: an int above zero gives "true", while zero,
                    // a negative, a missing or a non-numeric value gives "false". sendSQSMessage
                    // reads this stored flag and sends nothing while it is "true".
                    try {
                        int deletedV = serverAppConfig.getInt("deleted"); //fail if not found
                        if (deletedV > 0){
                            deletedFlag = "true";
                        }
                        Utils.Debug("appDeleted Flag = "+deletedFlag);
                    } catch (Exception e1) {
                        Utils.Debug("appDeleted Flag Missing , False Set");
                        deletedFlag = "false";
                    }


                    // Only the leading character decides: "1" and "10" become "true", while "0",
                    // "" and even "true" become "false". These strings are later turned into
                    // booleans with parseBoolean and valueOf, which accept only "true".
                    if (feedbackEnabled.startsWith("1")){
                        feedbackEnabled = "true";
                    } else {
                        feedbackEnabled = "false";
                    }

                    if (moreAppsEnabled.startsWith("1")){
                        moreAppsEnabled = "true";
                    } else {
                        moreAppsEnabled = "false";
                    }

                    String inbox = serverAppConfig.getString("inbox");
                    String powered = serverAppConfig.getString("powered");
                    String googleId = serverAppConfig.getString("google_pid");
                    String secretKey = "";
                    String accessKeyID = "";
                    String awsSQSEndPointForMelrerel = "";

                    // sleep and timeout are stored as the server sent them, as strings, with no
                    // range check.
                    String sleep = serverAppConfig.getString("sleep");
                    String timeout = serverAppConfig.getString("timeout");

                    //coppa
                    String coppaEnabled = serverAppConfig.getString("coppa");
                    String customInbox = serverAppConfig.getString("customInbox");
                    String UDIDHashed = serverAppConfig.getString("UDIDHashed");
                    String coppaLink = "";
                    // A coppa value ending in "0", such as "0" or "10", skips the link, which then
                    // stays "". Any other value makes "coppa_link" required, and if it is absent
                    // the read throws before anything is stored.
                    if (coppaEnabled.endsWith("0")) {
                        //No Coppa info
                    } else {
                        coppaLink = serverAppConfig.getString("coppa_link");
                    }

                    // A getCoppaShown() of zero counts as never shown. showCoppa is then called on
                    // each configuration fetch while that value stays zero, and it receives the
                    // link, which may be empty.
                    boolean isCoppaShown = MelrerelManager.getCoppaShown() != 0;
                    if (isCoppaShown){
                        Utils.Debug("CoPPA Already Shown");
                    } else {
                        Utils.Debug("CoPPA Never Shown");
                        MelrerelManager.setConfiguration("coppa_shown", 0);
                        Melrerel.showCoppa("com.melrerel.activities.InboxMessage",coppaLink);
                    }

                    MelrerelManager.setConfiguration("id", appId);
                    MelrerelManager.setConfiguration("mailboxTitle", mailboxTitle);
                    // Only "0", compared without case, turns right-to-left off; any other value,
                    // including "" or "false", stores true.
                    if(RTL.equalsIgnoreCase("0"))
                        MelrerelManager.setConfiguration("RTL", false);
                    else
                        MelrerelManager.setConfiguration("RTL", true);

                    MelrerelManager.setConfiguration("moreApps", Boolean.parseBoolean(moreAppsEnabled));
                    MelrerelManager.setConfiguration("feedback", Boolean.valueOf(feedbackEnabled));
                    // inbox goes straight to parseBoolean, so "1" stores false and only "true" in
                    // any case stores true, unlike feedback and moreApps, which test for a leading
                    // "1".
                    MelrerelManager.setConfiguration("inbox", Boolean.parseBoolean(inbox));

                    MelrerelManager.setConfiguration("powered", powered);
                    MelrerelManager.setConfiguration("projectId", googleId);
                    // secret, key and sqs_link are written here as empty strings. While they stay
                    // empty, sendSQSMessage's credential check fails, and every queue send returns
                    // false without contacting SQS.
                    MelrerelManager.setConfiguration("secret", secretKey);
                    MelrerelManager.setConfiguration("key", accessKeyID);
                    MelrerelManager.setConfiguration("sqs_link", awsSQSEndPointForMelrerel);
                    MelrerelManager.setConfiguration("sleep",sleep);
                    MelrerelManager.setConfiguration("timeout", timeout);
                    MelrerelManager.setConfiguration("coppa", coppaEnabled);
                    MelrerelManager.setConfiguration("customInbox", customInbox);
                    MelrerelManager.setConfiguration("UDIDHashed", UDIDHashed);
                    MelrerelManager.setConfiguration("coppa_link",coppaLink);
                    MelrerelManager.setConfiguration("deleted",deletedFlag);

                    // The default values are kept as JSON text; a reader has to parse the string
                    // back into an object.
                    MelrerelManager.setConfiguration("default_values",serverConfDefaultValues.toString());

                    Utils.Debug("getApplicationConfiguration_V3 serverConfiguration in Payload (getAppId_V3) : " + MelrerelManager.getAppId_V3());

                    // Milliseconds since the epoch from the device clock, not the server's.
                    MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());

                    // The caller receives the payload holding both app_conf and default_values,
                    // not app_conf alone.
                    result = serverConfiguration;
                }
            } catch (JSONException e){
                Utils.Debug("getApplicationConfiguration_V3 error: failed to retrieve payload");
                Utils.DebugException(e);
            }
		} else {
			Utils.Debug("getApplicationConfiguration_V3 error: bad result");
		}
		
		return result;
	}
	
	/**
	 * Returns the list getAttributes_V3 builds, or null when that call fails; getAttributes_V3
	 * returns no other kind of object.
	 */
	public ArrayList<String> getStringAttribute_V3(ArrayList<String> attribute) {
		ArrayList<String> res = null;		
		Object obj = getAttributes_V3(attribute);
		
		if (obj instanceof ArrayList){
			res = (ArrayList<String>)obj;
		}
		
		return res;
	}
	
	
	/**
	 * Shorthand for tag_V3 with a null value list, which sends one of its two no-value request
	 * shapes.
	 */
	public JSONObject tag_V3(String getOrset){
		return tag_V3(getOrset, null);
	}
	
	/**
	 * Picks one of three request shapes. With no values and "app_tags" it sends {"app_tags":""};
	 * with no values and any other name x it sends {x:["tags"]}; with values it sends
	 * {"tags":{x:[values]}}. getOrset must not be null when value is null, because
	 * equalsIgnoreCase is called on it.
	 */
	public JSONObject tag_V3(String getOrset, ArrayList<String> value){
		JSONObject params = new JSONObject();
		JSONObject action = new JSONObject();
		
		try {
			action.put("key",MelrerelManager.getDeviceID());

			if (value == null){
				Utils.Debug("Tags API: IF");
				if (getOrset.equalsIgnoreCase("app_tags")){
					params.put(getOrset, "");
					action.put("actions", params);
				} else {
					Utils.Debug("Tags API: NOT APP_TAGS");
					JSONArray newArray = new JSONArray();
					newArray.put("tags");
					params.put(getOrset,newArray);
					action.put("actions", params);
				}
			} else {
				Utils.Debug("Tags API: Else");
				JSONArray tagsToSave = new JSONArray(value);
				JSONObject tagsObj = new JSONObject();
				tagsObj.put(getOrset,tagsToSave);
					
				params.put("tags",tagsObj);
				action.put("actions", params);
			}
		} catch (JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}
		
		Utils.Debug("Tags API: creating request = "+action.toString());

		JSONObject ret = call_V3(action);
		boolean checkResponse = checkResponse_V3(ret);
		
		// The whole reply, metadata included, is returned, and callers read the payload
		// themselves; a failed check returns null.
		if (checkResponse){
			return ret;
		} else {
			Utils.Debug("Tags API: error: result is null");
			return null;
		}
	}

	
	/**
	 * Asks for messages after lastID and returns them keyed by message ID. The result is null when
	 * the reply fails the check or holds an empty array. It is an empty map when the last
	 * message's ID equals lastID or the reply has no payload. Otherwise it holds every message
	 * that parses.
	 */
	public HashMap<Long, Message> getDeviceMessages_V3(String lastID) throws JSONException {
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();

		JSONObject last_id = new JSONObject();
		last_id.put("last_id", lastID);
		
		params.put("key", MelrerelManager.getDeviceID());
		paramsToSend.put("messages", last_id);
		params.put("actions", paramsToSend);

		Utils.Debug("getDeviceMessages_V3 Params: "+params.toString());
		
		JSONObject callResult = call_V3(params);
		Log.i("MelrerelClient: getDeviceMessages_V3  ", "" + callResult);
		HashMap<Long, Message> messages = null;
		boolean checkResponse = checkResponse_V3(callResult);
		
		if (!checkResponse) {
			Utils.Debug("getDeviceMessages_V3 error: result is null");
			return null;
		} else {
			Utils.Debug("getDeviceMessages_V3 msg: result is not null");
			
			try {
				messages = new HashMap<Long, Message>();
				
				if (callResult.has("payload")) {
					// The payload is cast to JSONObject, and its "messages" value may be an array,
					// the main path, or a single object, which is parsed with Message.FromJson
					// rather than FromJson_V3.
					Object result = ((JSONObject) callResult.get("payload")).get("messages");
					
					if (result instanceof JSONArray) {
						JSONArray res = ((JSONArray) result);
						Utils.Debug("getDeviceMessages_V3 messages array");
						if (res.length() != 0){
							// Only the array's last element is compared with lastID; earlier
							// elements play no part in the "nothing new" decision.
							JSONObject lastMsg = (JSONObject)res.get(res.length()-1);
							Message last_message = Message.FromJson_V3(lastMsg);
							// lastID may be any string. One that fails Long.parseLong, such as "",
							// can never match, so every message is returned. For lastID "42" and a
							// last message with ID 42, the method returns an empty map at once.
							boolean canConvertToLong = false;
							try{
								Long.parseLong(lastID);
								canConvertToLong = true;
							} catch (Exception e) {
								canConvertToLong = false;
							}
							if (canConvertToLong && (last_message.getId() == Long.parseLong(lastID))){
								Utils.Debug("getDeviceMessages_V3 Nothing new in messages array");
									return messages; //messages is empty here
							} else {
								Utils.Debug("getDeviceMessages_V3 new messages in messages array");
								
								// Every element is parsed again, the last one included. An element
								// for which FromJson_V3 returns null is skipped, and when two
								// elements share an ID only the later one stays in the map.
								for (int i = 0; i < res.length(); ++i) {
									JSONObject json = (JSONObject) res.get(i);
									
									Message toAdd = Message.FromJson_V3(json);
									
									if (toAdd != null) {
										Utils.Debug("getDeviceMessages_V3 putting into messages array");
										messages.put(toAdd.getId(), toAdd);
									} else {
										Utils.Debug("getDeviceMessages_V3 nothing to put into messages array");
									}
								}
							}
						} else {
							// An empty array returns null rather than an empty map, so here null
							// reaches callers just as a failed request does.
							Utils.Debug("getDeviceMessages_V3 Empty messages array");
							return null;
						}
					} else if (result instanceof JSONObject) {
						JSONObject res = ((JSONObject) result);
						Utils.Debug("getDeviceMessages_V3 message Obj");
						
						try {
							Message toAdd = Message.FromJson(res);
							
							if (toAdd != null) {
								messages.put(toAdd.getId(), toAdd);
							}
						} catch (Exception e) {
							Log.e("getDeviceMessages_V3 JSONObject EXCEPTION", e.getMessage());
						}
					} else {
						Utils.Debug("getDeviceMessages_V3 error: result is not valid messages");
					}
				}
				
				return messages;				
			} catch (JSONException e) {
				Utils.Debug("getDeviceMessages_V3 error: General JSONException : "+e.getMessage());
				// A JSONException while reading messages still returns the map built so far, which
				// may be partial.
				return messages;
			}
		}
	}
	
	/**
	 * Requests the named attributes and returns their values as strings, or null on empty input,
	 * no reply, a failed check or a JSON error. The payload's "get" value is read as one string
	 * and split on commas: "red,5" gives [red, 5], and "" gives a list holding one empty string,
	 * not an empty list.
	 */
	public Object getAttributes_V3(ArrayList<String> attributes){
		if (attributes == null || attributes.size() == 0){
			Utils.Log("Attributes_V3 API: problem with creating request - attribute cannot be null or empty");
			return null;
		}
		
		JSONObject action = null;
		try
		{
			JSONObject params = new JSONObject();
			action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			// The names go out as {"get":[names]} in the order given.
			JSONArray attToSave = new JSONArray(attributes);
			params.put("get", attToSave);
			action.put("actions", params);
			
			Utils.Debug("V3 API Request : "+action);
			
			JSONObject ret = call_V3(action);
			
			if (ret == null){
				return null;
			}
			
			Utils.Debug("Attributes_V3 API: response : "+ret.toString());
			
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				JSONObject payloadResult = ret.getJSONObject("payload");
				String atts = payloadResult.getString("get");
				String[] attsArr = atts.split(",");
				ArrayList<String> arr = new ArrayList<String>();
				for (int i = 0; i<attsArr.length; i++){
					arr.add(attsArr[i]);
				}
				
				Utils.Debug("Attributes_V3 API: error: result is not null");
				return arr;
			} else {
				Utils.Debug("Attributes_V3 API: error: result is null");
				return null;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 API: problem with creating request");
			Utils.DebugException(e);
		}
		
		return null;
	}

	/**
	 * Sends the given object unchanged under "set" and reports only whether the reply passes
	 * checkResponse_V3; a null reply also gives false.
	 */
	public boolean setAttributesJSON_V3(JSONObject j_obj){

		try
		{
			JSONObject 	params = new JSONObject();
			JSONObject 	action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("set", j_obj);
			action.put("actions", params);
			
			Utils.Debug("setAttributesJSON SET API: action : "+action.toString());
			JSONObject ret = call_V3(action);
			Utils.Debug("setAttributesJSON SET API: response : "+ret);
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				return true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e){
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return false;
		}
	}
	
/**
 * Mirror of setAttributesJSON_V3 under "unset": for {"pushToken":1} the actions are
 * {"unset":{"pushToken":1}}, the form OptOut_V3 sends.
 */
public boolean unsetAttributesJSON_V3(JSONObject j_obj){

		try
		{
			JSONObject 	params = new JSONObject();
			JSONObject 	action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("unset", j_obj);
			action.put("actions", params);
			
			Utils.Debug("setAttributesJSON SET API: action : "+action.toString());
			JSONObject ret = call_V3(action);
			Utils.Debug("setAttributesJSON SET API: response : "+ret);
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				return true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e){
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return false;
		}
	}
	
	/**
	 * Converts the map with JSONObject's map constructor and sends it under "set"; the result is
	 * true only when the reply passes checkResponse_V3.
	 */
	public boolean setAttributes_V3(HashMap<String, Object> attributes) {
		
			
		JSONObject obj = new JSONObject(attributes);

		
		try
		{
			JSONObject 	params = new JSONObject();
			JSONObject 	action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("set", obj);
			action.put("actions", params);
			
			Utils.Debug("Attributes_V3 SET API: action : "+action.toString());
			JSONObject ret = call_V3(action);
			
			Utils.Debug("Attributes_V3 SET API: response : "+ret);
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
				return true;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e){
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return false;
		}
	}
	
	/**
	 * Sends tag additions and removals together as {"tags":{"set":[...],"remove":[...]}}. A null
	 * list leaves its key out, and when both are null the method returns false without a request.
	 */
	public boolean setTags_V3(ArrayList<String> setAttributes, ArrayList<String> removeAttributes){
		if (setAttributes == null && removeAttributes == null){
			return false;
		}
		
		try
		{
			JSONObject 	actions = new JSONObject();
			JSONObject 	params = new JSONObject();
			JSONObject 	action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			if (setAttributes != null)
				params.put("set", new JSONArray(setAttributes));
			if (removeAttributes != null)
				params.put("remove", new JSONArray(removeAttributes));
			
			actions.put("tags", params);
			action.put("actions", actions);
			
			Utils.Debug("setTags_V3 SET API: action : "+action.toString());
			JSONObject ret = call_V3(action);
			
			if (ret == null){
				return false;
			}
			
			Utils.Debug("setTags_V3 SET API: response : "+ret.toString());
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				Utils.Debug("setTags_V3 SET API: error: result is not null");
				return true;
			} else {
				Utils.Debug("setTags_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e){
			Utils.Debug("setTags_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return false;
		}
	}
	/**
	 * Sends the map under "inc" only when it holds num_of_purchases or money_spent, and any other
	 * keys in it are sent too: {"money_spent":2,"level":1} sends both, while {"level":1} returns
	 * false with no request.
	 */
	public boolean incAttributes_V3(HashMap<String, Object> attributes) {
		
		JSONObject obj = new JSONObject(attributes);
		boolean b_Purchases = attributes.containsKey("num_of_purchases");
		boolean b_Money     = attributes.containsKey("money_spent");
		
		if ((!b_Purchases)&&(!b_Money))
			return false;
		
				
		try
		{
			JSONObject 	params = new JSONObject();
			JSONObject 	action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("inc", obj);
			action.put("actions", params);
			
			Utils.Debug("Attributes_V3 INC API: action : "+action.toString());
			JSONObject ret = call_V3(action);
			
			Utils.Debug("Attributes_V3 INC API: response : "+ret);
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse){
				Utils.Debug("Attributes_V3 INC API: error: result is not null");
				return true;
			} else {
				Utils.Debug("Attributes_V3 INC API: error: result is null");
				return false;
			}
		} catch (JSONException e){
			Utils.Debug("Attributes_V3 SET INC: problem with creating request");
			Utils.DebugException(e);
			return false;
		}
	}
	

	
	/**
	 * Reports time in the app as a number under activation.timeSpent; reportApplicationToBG_SQS
	 * passes seconds, having divided by 1000 first.
	 */
	public boolean reportApplicationToBG_V3(long time){
		boolean result = false;
		try
			{
				JSONObject params = new JSONObject();
				JSONObject paramsToSend = new JSONObject();
				JSONObject inner = new JSONObject();
				inner.put("timeSpent", time);
				paramsToSend.put("activation", inner);
				
				params.put("key", MelrerelManager.getDeviceID());
				params.put("actions", paramsToSend);
				
				Utils.Debug("reportApplicationToBG_V3 Params: "+params.toString());
				
				JSONObject callResult = call_V3(params);
				Log.i("reportApplicationToBG_V3: ", "" + callResult);
				result = checkResponse_V3(callResult);
				
			} catch (JSONException e) {
				Utils.Debug("reportApplicationToBG_V3 API: problem with creating request");
				Utils.DebugException(e);
			}
			
			return result;
	}
	
	/**
	 * Sends timeSpent as the string "1", together with the settings checkChangedParams finds
	 * changed under "set".
	 */
	public boolean reportApplicationActive_V3(long time){
		boolean result = false;
	try
	{
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();
		JSONObject inner = new JSONObject();
		inner.put("timeSpent", "1");
		paramsToSend.put("activation", inner);
		
		// When checkChangedParams returns null, JSONObject.put removes the mapping, so no "set"
		// key is sent. A non-null result has already been stored as the new baseline, so those
		// changes are not reported again even if this request fails.
		paramsToSend.put("set", checkChangedParams());
		
		
		params.put("key", MelrerelManager.getDeviceID());
		params.put("actions", paramsToSend);
		
		Utils.Debug("reportApplicationActive_V3 Params: "+params.toString());
		
		JSONObject callResult = call_V3(params);
		Log.i("reportApplicationActive_V3: ", "" + callResult);
		result = checkResponse_V3(callResult);
		
	} catch (JSONException e) {
		Utils.Debug("reportApplicationActive_V3 API: problem with creating request");
		Utils.DebugException(e);
	}
	
	return result;
	}
	
	/**
	 * Reports a rich-message open as {"rich_open":{"id":msgID}}; a JSONException from building the
	 * request reaches the caller.
	 */
	public boolean reportDeviceMessageActionOpen_V3(long msgID) throws JSONException{
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();
		JSONObject inner = new JSONObject();
		inner.put("id", msgID);
		paramsToSend.put("rich_open", inner);
		
		params.put("actions", paramsToSend);	
		params.put("key", MelrerelManager.getDeviceID());
		
		Utils.Debug("reportDeviceMessageActionOpen_V3 Params: "+params.toString());
		
		JSONObject ret = call_V3(params);
		return checkResponse_V3(ret);
	}
	
	/**
	 * Same shape as reportDeviceMessageActionOpen_V3, but under "push_open".
	 */
	public boolean reportDevicePushOpen_V3(long msgID) throws JSONException{
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();
		JSONObject inner = new JSONObject();
		inner.put("id", msgID);
		paramsToSend.put("push_open", inner);
		
		params.put("actions", paramsToSend);
		params.put("key", MelrerelManager.getDeviceID());
		Utils.Debug("reportDevicePushOpen_V3 Params: "+params.toString());
		
		JSONObject ret = call_V3(params);
		return checkResponse_V3(ret);
	}
	/**
	 * Collects the device description sent with registration: identifiers, push token, app and OS
	 * versions, locale, time zone, screen size as width x height in pixels (for example
	 * "1080x1920"), and density in dpi. A JSONException is logged, and the object is returned with
	 * whatever was added before it.
	 */
	private JSONObject prepareRegisterDevice_V3(String pushRegID){
		DisplayMetrics dm       = new DisplayMetrics();
		WindowManager wm        = (WindowManager)MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		TimeZone timezone       = TimeZone.getDefault();
		Locale loc 				= Locale.getDefault();
		JSONObject paramsToSend = new JSONObject();
		wm.getDefaultDisplay().getMetrics(dm);
		
		String uuidToServer = null;
		SharedPreferences shared = MelrerelManager.getSharedPreferences();
		String uuidConfiguration = shared.getString("uuid", null);
		
		if (uuidConfiguration == null){
			uuidToServer = UUID.randomUUID().toString();
			MelrerelManager.setConfiguration("uuid", uuidToServer);
		} else {
			uuidToServer = shared.getString("uuid", null);
		}
		
		try
		{  
			paramsToSend.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			paramsToSend.put("appID", MelrerelManager.getAppId_V3());
			paramsToSend.put("uuid", uuidToServer);
			paramsToSend.put("realUDID", MelrerelManager.getDeviceID());
			paramsToSend.put("pushToken", pushRegID);
			paramsToSend.put("appVersion", MelrerelManager.getAppVersion());
			paramsToSend.put("clientVersion", MelrerelManager.getAppClientVersion());
			paramsToSend.put("hardwareType", Build.MODEL);
			paramsToSend.put("osName", Build.VERSION.RELEASE);
			paramsToSend.put("osNumber", Build.VERSION.SDK_INT);
			paramsToSend.put("locale",loc.toString());
			paramsToSend.put("timeZone",timezone.getID());
			paramsToSend.put("resolution",dm.widthPixels + "x" + dm.heightPixels);
			paramsToSend.put("density", dm.densityDpi);
			// Here the platform is the string "Android", while prepareRegisterDevice sends the
			// number 1; that is the only difference between the two builders.
			paramsToSend.put("platform", "Android");
			Utils.Debug("prepareRegisterDevice Params : " + paramsToSend.toString());
		} catch (JSONException e) {
			Utils.Debug("prepareRegisterDevice JSONException - problem with parameters");
			Utils.DebugException(e);
		}
		
		return paramsToSend;
	}

	/**
	 * Builds the same registration fields as prepareRegisterDevice_V3 for the SQS path, sharing
	 * the stored "uuid".
	 */
	private JSONObject prepareRegisterDevice(String pushRegID){
		DisplayMetrics dm       = new DisplayMetrics();
		WindowManager wm        = (WindowManager)MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		TimeZone timezone       = TimeZone.getDefault();
		Locale loc 				= Locale.getDefault();
		JSONObject paramsToSend = new JSONObject();
		wm.getDefaultDisplay().getMetrics(dm);
		
		String uuidToServer = null;
		SharedPreferences shared = MelrerelManager.getSharedPreferences();
		String uuidConfiguration = shared.getString("uuid", null);
		
		if (uuidConfiguration == null){
			uuidToServer = UUID.randomUUID().toString();
			MelrerelManager.setConfiguration("uuid", uuidToServer);
		} else {
			uuidToServer = shared.getString("uuid", null);
		}
		
		try
		{  
			paramsToSend.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			paramsToSend.put("appID", MelrerelManager.getAppId_V3());
			paramsToSend.put("uuid", uuidToServer);
			paramsToSend.put("realUDID", MelrerelManager.getDeviceID());
			paramsToSend.put("pushToken", pushRegID);
			paramsToSend.put("appVersion", MelrerelManager.getAppVersion());
			paramsToSend.put("clientVersion", MelrerelManager.getAppClientVersion());
			paramsToSend.put("hardwareType", Build.MODEL);
			paramsToSend.put("osName", Build.VERSION.RELEASE);
			paramsToSend.put("osNumber", Build.VERSION.SDK_INT);
			paramsToSend.put("locale",loc.toString());
			paramsToSend.put("timeZone",timezone.getID());
			paramsToSend.put("resolution",dm.widthPixels + "x" + dm.heightPixels);
			paramsToSend.put("density", dm.densityDpi);
			paramsToSend.put("platform", 1);
			Utils.Debug("prepareRegisterDevice Params : " + paramsToSend.toString());
		} catch (JSONException e) {
			Utils.Debug("prepareRegisterDevice JSONException - problem with parameters");
			Utils.DebugException(e);
		}
		
		return paramsToSend;
	}
	
	/**
	 * Registers the device with {"time":"","register":{...}}. On success it stores the sent values
	 * as a baseline for later change checks and resets latestMessageID. When the payload has a
	 * parseable time, it also records the gap between the server and device clocks. It returns
	 * false on a failed check or a JSON error.
	 */
	public boolean registerDevice_V3(String pushRegID){
		boolean result 			= false;
		DisplayMetrics dm       = new DisplayMetrics();
		WindowManager wm        = (WindowManager)MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		TimeZone timezone 		= TimeZone.getDefault();
		Locale loc 				= Locale.getDefault();
		wm.getDefaultDisplay().getMetrics(dm);
		JSONObject paramsFirstLevel = new JSONObject();
		try {
						
			JSONObject 	paramsToSend = new JSONObject();
			
			paramsFirstLevel.put("key", MelrerelManager.getDeviceID());
			paramsToSend.put("time", "");
			paramsToSend.put("register",prepareRegisterDevice_V3(pushRegID));
			
			paramsFirstLevel.put("actions", paramsToSend);
			Utils.Debug("registerDevice_V3 Params: "+paramsFirstLevel.toString());
			
			JSONObject ret = call_V3(paramsFirstLevel);
			result = checkResponse_V3(ret);
			
			String timeServer = null;
			if (result){
				Utils.Debug("registerDevice_V3 response : "+ret.toString());	
				// checkChangedParams reads back the locale, time zone and client version stored
				// here, under the same key names.
				MelrerelManager.setConfiguration("registration_values_key", MelrerelManager.getDeviceID());
				MelrerelManager.setConfiguration("registration_values_pt", pushRegID);
				MelrerelManager.setConfiguration("registration_values_apv", MelrerelManager.getAppVersion());
				MelrerelManager.setConfiguration("registration_values_apcv",  MelrerelManager.getAppClientVersion());
				MelrerelManager.setConfiguration("registration_values_ht", Build.MODEL);
				MelrerelManager.setConfiguration("registration_values_onm", Build.VERSION.RELEASE);
				MelrerelManager.setConfiguration("registration_values_onu", Build.VERSION.SDK_INT);
				MelrerelManager.setConfiguration("registration_values_cl", loc.toString());
				MelrerelManager.setConfiguration("registration_values_tzn", timezone.getID());
				MelrerelManager.setConfiguration("registration_values_resolution",dm.widthPixels + "x" + dm.heightPixels);
				MelrerelManager.setConfiguration("registration_values_density", dm.densityDpi);	
				// Offset in seconds: raw offset plus the zone's daylight saving amount, which
				// getDSTSavings gives whether or not daylight time is in effect now. For a zone at
				// two hours with a one-hour shift: 7200000/1000 + 3600000/1000 = 10800.
				MelrerelManager.setConfiguration("registration_values_tzs", timezone.getRawOffset()/1000 + timezone.getDSTSavings()/1000);
				MelrerelManager.setConfiguration("registration_values_platform", "Android");
				MelrerelManager.setConfiguration("registration_values_doPush", MelrerelManager.isPushEnabled());
				MelrerelManager.setConfiguration("registration_values_doSound", MelrerelManager.isSoundEnabled());
				MelrerelManager.setConfiguration("registration_values_doVib", MelrerelManager.isVibrateEnabled());
				MelrerelManager.setConfiguration("latestMessageID", ""); //reset the latest ID
				MelrerelManager.setConfiguration("registration_values_timestamp", new Date().getTime());
				try {
					// A missing payload or time is only logged; registration still counts as
					// successful.
					JSONObject timeObj = ret.getJSONObject("payload");
					timeServer = timeObj.getString("time");
				} catch (JSONException e) {
					Utils.Debug("Registration Time Error: JSONException:"+e.getMessage());
				}
			
			if (timeServer != null)
			{
				// The pattern has no zone field, so the server time is read in the device's
				// default time zone.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //iso 8601
				Date serverNow;
				try {
					serverNow = formatter.parse(timeServer);
					Date deviceNow = new Date();
					// Positive when the server clock is ahead: a server time that parses to 5000
					// ms after the device's now stores 5000. An unparseable time stores nothing,
					// and result stays true.
					long diff = serverNow.getTime()-deviceNow.getTime();
					MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", diff);
				} catch (ParseException e) {
					Utils.Debug("registerDevice_V3 is not a valid time");
					timeServer = null;
				}
			} 
			} else {
				Utils.Debug("Registration Failed - Payload - Missing");
				result = false;
			}
			
		} catch (JSONException e) {
			Utils.Debug("Registration Failed - JSONException - Problem with Payload");
			Utils.DebugException(e);
			result = false;
		} 
		
		return result;
	}

	/**
	 * A reply passes only if it is non-null and carries a "metadata" object whose "error" is
	 * false. A missing metadata object or error field throws, is printed, and counts as failure.
	 */
	private boolean checkResponse_V3 (JSONObject response){
		boolean result = false;
		if (response != null){
			try {
				JSONObject metadata = response.getJSONObject("metadata");
				boolean err = metadata.getBoolean("error");
				if (!err){
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * The int count goes through the float parameter of assignAttribute_V3, so counts above
	 * 16777216 can lose precision, for example 16777217 becoming 16777216.
	 */
	public boolean increaseNumProductPurchased_V3(int numOfPurch ){
		boolean result = false; 
		
		String type = "num_of_purchases";
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(type);
		// Sends nothing and returns false until Melrerel reports ready.
		if(Melrerel.isReady()){
			result = assignAttribute_V3("inc",keys, numOfPurch);
		}
		return result;
	}
	
	/**
	 * Sends money_spent as an "inc" through assignAttribute_V3 only while Melrerel.isReady() is
	 * true; otherwise it returns false with no request.
	 */
	public boolean increaseInAppPayment_V3(float inAppPayment){
		boolean result = false; 
		String type = "money_spent";
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(type);
		if(Melrerel.isReady()){
			result = assignAttribute_V3("inc",keys,inAppPayment);
		}
		return result;
	}
	
	/**
	 * Runs only while Melrerel.isReady() is true. value true sets the local flag to false and
	 * value false sets it to true. The local flag is written whatever the server answers, and any
	 * exception is swallowed, returning the result reached so far.
	 */
	public boolean OptOut_V3(String type, boolean value){
		boolean result = false;
		if(Melrerel.isReady()){
			try{
				JSONObject paramsInner = new JSONObject();
				// A type starting with "push" goes through "unset" with 1 when value is true, or
				// "set" with the current GCM registration ID when false, and updates pushEnabled.
				// Any other type, for example "sound", sends 0 or 1 under "set" and updates
				// "soundEnabled".
				if (type.startsWith("push")) {
					if (value) {
						paramsInner.put(type, 1);
						result = unsetAttributesJSON_V3(paramsInner); // unset pushToken
						
						MelrerelManager.setConfiguration("pushEnabled", false);
					} else {
						// GCMRegistrar.getRegistrationId gives an empty string when the device has
						// no GCM registration, and that empty string is then sent as the value.
						String registrationID = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
						paramsInner.put(type, registrationID);
						result = setAttributesJSON_V3(paramsInner);
						MelrerelManager.setConfiguration("pushEnabled", true);
					}
				} else {
					if (value) {
						paramsInner.put(type, 0);
						result = setAttributesJSON_V3(paramsInner);
						MelrerelManager.setConfiguration(type+"Enabled", false);
					} else
					{
						paramsInner.put(type, 1);
						result = setAttributesJSON_V3(paramsInner);
						MelrerelManager.setConfiguration(type+"Enabled", true);
					}
				}
			} catch (Exception e){
				
			}
		}
		return result;
	}
	
	/**
	 * Sends quiet_from and quiet_to under "set", then stores both times locally even when the
	 * request fails, since setAttributesJSON_V3 reports failure by returning false rather than
	 * throwing. SetQuietTime_SQS stores them only on success.
	 */
	public boolean SetQuietTime_V3(String type, String startTime, String endTime){
		boolean result = false;
		try {
			JSONObject paramsInner = new JSONObject();
			paramsInner.put("quiet_from", startTime);
			paramsInner.put("quiet_to", endTime);
			Utils.Debug("SetQuietTime_V3 Params: " + paramsInner.toString());
			result = setAttributesJSON_V3(paramsInner);
			MelrerelManager.setConfiguration("startQuietTime", startTime);
			MelrerelManager.setConfiguration("endQuietTime", endTime);
		} catch (Exception e) {
			Utils.Debug("SetQuietTime_V3 API: problem with creating request");
			Utils.DebugException(e);
		}
		
		return result;
	}
	
	
	/**
	 * Requests interstitial content for an event and returns payload.interstitial, or null on a
	 * failed check or a missing field. event must not be null. Any event name containing "splash"
	 * also sends a device block with versions, locale, screen details and purchase totals, with
	 * hardwareType left empty.
	 */
	public JSONObject getInterstital (String event) throws JSONException{
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();
		JSONObject inner = new JSONObject();
    	inner.put("event", event);
    	paramsToSend.put("interstitial", inner);
    	if (event.contains("splash"))
    	{
    		JSONObject device = new JSONObject();
    		device.put("appVersion", MelrerelManager.getAppVersion());
    		device.put("clientVersion", MelrerelManager.getAppClientVersion());
    		device.put("locale",Melrerel.getDeviceLocale());
    		device.put("timeZone",TimeZone.getDefault().getID());
    		device.put("hardwareType","");
    		device.put("osName",Melrerel.getDeviceOsName());
    		device.put("osNumber",Melrerel.getDeviceOsNumber());
    		device.put("density",Melrerel.getDeviceDensity());
    		device.put("resolution",Melrerel.getDeviceResolution());
    		device.put("num_of_purchases", Melrerel.getNumProductPurchased());
    		device.put("money_spent", Melrerel.getInAppPayment());
    		inner.put("device", device);
    	}
    	
    	params.put("actions", paramsToSend);
    	params.put("key", MelrerelManager.getDeviceID());
    	Utils.Debug("getInterstital Params: " + params.toString());
    	
    	JSONObject callResult = call_V3(params);
    	boolean checkResponse = checkResponse_V3(callResult);
    	
    	if (checkResponse){
    		Utils.Debug("getInterstital : Success from Melrerel Server");
    		Utils.Debug("getInterstital response: " + callResult);
    		try 
            { 
            	JSONObject payloadData = callResult.getJSONObject("payload");
            	JSONObject description = payloadData.getJSONObject("interstitial");
            	return description;
            }
            catch (Exception e)
            {
            	Utils.Debug("getInterstital : response empty");
            }
    	}
    	Utils.Debug("getInterstital : Failed from Melrerel Server");
    	return null;
	}
	

	/**
	 * Asks which messages were deleted since last_checked_final and deletes each returned ID from
	 * the local message store. An ID that fails to delete is logged, and the loop goes on, so the
	 * returned array lists every ID the server sent, whether deleted or not. Any other failure
	 * yields null.
	 */
	private JSONArray getDeletedMessages(Long last_checked_final){
		try {
			JSONObject params 		= new JSONObject();
			JSONObject paramsToSend = new JSONObject();
			JSONObject inner = new JSONObject();
			
			inner.put("last_checked", last_checked_final);
			paramsToSend.put("del_messages", inner);
			params.put("actions", paramsToSend);
			params.put("key", MelrerelManager.getDeviceID());
	    	Utils.Debug("getDeletedMessages Params: "+params.toString());
	    	
			
			JSONObject ret = call_V3(params);
			
			boolean checkResponse = checkResponse_V3(ret);
	
			if (checkResponse) {
				Utils.Debug("getDeletedMessages : Melrerel Server Response is : "+ret.toString());	
				if (ret.has("payload")){
					try 
		            {
						JSONArray description = ret.getJSONObject("payload").getJSONArray("del_messages");
						Utils.Debug("getDeletedMessages : Payload from Melrerel Server Not Empty");	
						for (int i=0;i<description.length();i++){
							try {
								MelrerelManager.getHelper().getMessageDao().deleteById(description.getLong(i));
							} catch (Exception e) {
								Utils.Debug("getDeletedMessages : Cannot Delete MsgID("+description.getLong(i)+"):"+e);
							}
						}
						return description;
		            }
		            catch (Exception e)
		            {
		            	Utils.Debug("getDeletedMessages : Payload from Melrerel Server  Empty,Reason = "+e.getMessage());
		            }
				}
			}
		} catch (Exception e){
			Utils.Debug("getDeletedMessages : Failed from Melrerel Server,Reason = "+e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the server's unix_time, stores it under "unix_time" and returns it. Zero is returned
	 * when the check fails, the payload is absent or an array, or anything throws, so a returned
	 * zero cannot be told apart from failure.
	 */
	private long getUnixTimeSync(){
		JSONObject params = new JSONObject();
		JSONObject paramsToSend = new JSONObject();
		try {
			paramsToSend.put("unix_time", "");
			params.put("actions", paramsToSend);	
			params.put("key", MelrerelManager.getDeviceID());
			Utils.Debug("getUnixTimeSync Params: "+params.toString());
			
			JSONObject ret = call_V3(params);
			boolean checkResponse = checkResponse_V3(ret);
			if (checkResponse && ret.has("payload"))
			{
				Utils.Debug("getUnixTimeSync : payload = "+((JSONObject) ret.get("payload")).toString());
				if (ret.get("payload") instanceof JSONArray){
					Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Payload Empty");
					return 0;
				} else {
					// getLong throws when unix_time is missing; the catch then returns 0 and
					// nothing is stored.
					Long time = ((JSONObject) ret.get("payload")).getLong("unix_time");
					MelrerelManager.setConfiguration("unix_time", time);
					return time;
				}
			}
		} catch (Exception e){
			Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Reason = "+e.getMessage());
			e.printStackTrace();
		} 
		return 0;
	} 
	
	

	/**
	 * Sends params as the message body to the queue named by queueURL. It returns false without
	 * sending when the stored "deleted" flag is "true" in any case, or when secret, key or
	 * sqs_link is empty. It also returns false when the SDK throws, and true only when SQS returns
	 * a non-empty message ID. Several callers use false to pick a REST fallback.
	 */
	private boolean sendSQSMessage(JSONObject params, String queueURL){
		boolean res = false;
		

		String isDeleted = MelrerelManager.getSharedPreferences().getString("deleted","false");

        //app was deleted from portal
        if (isDeleted.equalsIgnoreCase("true")){
            Utils.Debug("sendSQSMessage : App was probably deleted from Melrerel Server");
            return res;
        }

        String secretKey = MelrerelManager.getSharedPreferences().getString("secret","");
		String accessKey = MelrerelManager.getSharedPreferences().getString("key","");
		String sqsLink = MelrerelManager.getSharedPreferences().getString("sqs_link","");
	
		if ((!secretKey.equalsIgnoreCase(""))&&(!accessKey.equalsIgnoreCase(""))&&(!sqsLink.equalsIgnoreCase(""))){
			Utils.Log("Using Melrerel SQS Credentials for Queue : "+queueURL);
			try {
				// setAmazon receives the stored "secret" as the secret key and the stored "key" as
				// the access key. It builds credentials as (accessKey, secretKey).
				setAmazon(secretKey, accessKey);
				// The credentials are set on the request as well as held by the shared client, and
				// the body is the JSON text of params.
				SendMessageRequest msg = new SendMessageRequest();
				msg.setRequestCredentials(mSQSCredentials);
				msg.setQueueUrl(queueURL);
				msg.withMessageBody(params.toString());
				SendMessageResult msgRes = mSQSClient.sendMessage(msg);
				// A null message ID would throw here and land in the catch, which also gives
				// false.
				if (msgRes.getMessageId().equals("")){
					
					Utils.Warn("sendSQSMessage MessageID Not Sent: "+msgRes.getMessageId());
					res = false;
				} else {
					Utils.Debug("sendSQSMessage MessageID Sent: "+msgRes.getMessageId());
					res = true;
				}
			} catch (Exception eAmazon) {
				Utils.Error("sendSQSMessage Exception : "+eAmazon.getMessage()+" ,Will Use REST API"); 
				res = false;
			}
		} 
		return res;
	}
	
	/**
	 * Compares the current locale, client version name and time zone with the values stored at
	 * registration and returns only those that differ. For example, a stored "en_US" with a
	 * current "fr_FR" gives {"locale":"fr_FR"}. Each changed value is written back as the new
	 * baseline before returning, so a second call right after returns {}. It returns null when the
	 * device is not registered or on any exception.
	 */
	private JSONObject checkChangedParams(){
		//returns the settings changed since registration, or null if not registered or on error
		JSONObject innerSetParams = new JSONObject();

		try {
			TimeZone timezone       = TimeZone.getDefault();
			Locale loc				= Locale.getDefault();
			String cl				= "";
			String tzn				= "";
			Integer tzs				= 0;
			String apcv 			= "";
			// A failed package lookup or a null context throws into the catch, and the method
			// returns null.
			String currentClientVersion = MelrerelManager.mContext.getPackageManager().getPackageInfo(MelrerelManager.mContext.getPackageName(), 0).versionName;
			
			//get all values stored locally and check if we have changed any settings	
			SharedPreferences pref = MelrerelManager.getSharedPreferences();
			
			// Without the registered flag no comparison runs, and null is returned before any
			// baseline is read or written.
			if(!pref.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false)) 
			{return null;}; //not registered to Melrerel
			
			cl = pref.getString("registration_values_cl","");
			tzn = pref.getString("registration_values_tzn","");
			tzs = pref.getInt("registration_values_tzs",0);
			apcv = pref.getString("registration_values_apcv","");
			SharedPreferences.Editor editor = pref.edit();
			
			//USER ACTION - Locale
			if (!cl.equals(loc.toString())){
				innerSetParams.put("locale",loc.toString());
				editor.putString("registration_values_cl", loc.toString());
			} else {
				Utils.Debug("Locale is Equal");
			}
			
			//USER ACTION - Client Version changed
			if (!currentClientVersion.equals(apcv)){
				innerSetParams.put("clientVersion",currentClientVersion);
				editor.putString("registration_values_apcv", currentClientVersion);
			} else {
				Utils.Debug("Client Version is Equal");
			}
			
			//USER ACTION - TimeZone changed
			if (!tzn.equals(timezone.getID())){
				innerSetParams.put("timeZone", timezone.getID());
				editor.putString("registration_values_tzn", timezone.getID());
			} else {
				Utils.Debug("TimeZone is Equal");
			}
			
			// commit writes synchronously, so the baseline is already updated before any caller
			// sends the changes.
			editor.commit();	

		} catch (Exception e) {
			Log.e("MelrerelSDK", "Cannot create setParams, Error Message : "+e.getMessage());
			return null;
		}

		return innerSetParams;
	}
	
	/**
	 * Sends the activation message first and sets ready from that send alone, then sends any
	 * changed settings to the update queue. The returned value reflects the second send when one
	 * happens. A false send does not fall back to REST; only an exception switches to
	 * reportApplicationActive_V3, which then decides ready. A registered device with no changes
	 * still sends an update with an empty "set".
	 */
	public boolean reportApplicationActive_SQS(long time){
		boolean result = false;
		
		try {
			
			JSONObject setParams   = new JSONObject();
			
			setParams.put("appID", MelrerelManager.getAppId_V3());
			setParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			setParams.put("timeSpent", "1");
			Utils.Debug("reportApplicationActive_SQS Params: "+setParams.toString());
		
	    	result = sendSQSMessage(setParams, "devApplicationActivate");
	    	
	    	MelrerelManager.setReady(result);
	    	
			//handle changed param and send them out - after we've reported 'app is active'
			JSONObject changeParams = checkChangedParams();
			if (changeParams != null){
				JSONObject richMsgParams = new JSONObject();
				richMsgParams.put("appID", MelrerelManager.getAppId_V3());
				richMsgParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
				richMsgParams.put("set", changeParams);
				Utils.Debug("SET_SQS Params: "+richMsgParams.toString());
						
				result = sendSQSMessage(richMsgParams, "devUpdateFields");
			}
	    	
		} catch (Exception e){
			Utils.Debug("reportApplicationActive_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = reportApplicationActive_V3(time);
			MelrerelManager.setReady(result);
		} 
		return result;
	}
	
	/**
	 * Measures time in the app from the two static timestamps in MelrerelManager and reports it in
	 * seconds. The two calls before the subtraction run before the fields are read. A failed SQS
	 * send or an exception falls back to reportApplicationToBG_V3.
	 */
	public boolean reportApplicationToBG_SQS(){
		boolean result = false;
		long timeToReport = 0;
		try {
			JSONObject deviceActivationData  = new JSONObject();
			MelrerelManager.getOldTimeInApp();			
			MelrerelManager.setTimeInAppT0();
			timeToReport = MelrerelManager.mOldTimeInAppT0-MelrerelManager.mOldTimeInAppT1;
			Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = "+MelrerelManager.mOldTimeInAppT1+", mOldTimeInAppT0 = "+MelrerelManager.mOldTimeInAppT0+", timeInApp = "+timeToReport);
			
			// A value is kept only if both timestamps are non-zero and T0 minus T1 is zero or
			// negative. Its absolute value is divided by 1000, so T0 5000 and T1 65000 give
			// -60000, then 60 seconds. A gap under one second, or zero, rounds to 0, and nothing
			// is sent.
			if ( (MelrerelManager.mOldTimeInAppT1 != 0) && (MelrerelManager.mOldTimeInAppT0 != 0) && (timeToReport <= 0) ){
				timeToReport = Math.abs(timeToReport);
				timeToReport = timeToReport/1000; //millis to seconds
			} else {
				timeToReport = 0;
			}
			
			if (timeToReport > 0){
				deviceActivationData.put("appID", MelrerelManager.getAppId_V3());
				deviceActivationData.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
				deviceActivationData.put("timeSpent", timeToReport);
				Utils.Debug("reportApplicationToBG_SQS Params: "+deviceActivationData.toString());
				result = sendSQSMessage(deviceActivationData, "devApplicationToBG");
				
				//Sending data through the REST API
				if (!result){
					result = reportApplicationToBG_V3(timeToReport);
				}
			} 
			
		} catch (Exception e){
			Utils.Debug("reportApplicationActive_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = reportApplicationToBG_V3(timeToReport);
		}
		
		return result;
	}
	
	/**
	 * Sends the fields from prepareRegisterDevice, with platform 1, to the device-add queue. There
	 * is no REST fallback, so false means either missing SQS credentials or a failed send.
	 */
	public boolean registerDevice_SQS(String pushRegID){
		boolean result = false;
		try {
			
			JSONObject deviceRegisterData 			= prepareRegisterDevice(pushRegID);
	    	
	    	Utils.Debug("registerDevice_SQS Params: "+deviceRegisterData.toString()+", Env = dev");
			result = sendSQSMessage(deviceRegisterData, "devDeviceAdd");
	    	
		} catch (Exception e){
			Utils.Debug("reportApplicationActive_SQS API: problem with creating request");
			Utils.DebugException(e);
		} 
		return result;
	}
	
	/**
	 * Reports a rich-message open to its queue with the message ID under "mID"; a failure returns
	 * false with no REST retry.
	 */
	public boolean reportDeviceMessageActionOpen_SQS(long msgID){
	
		boolean result = false;
		
		try
		{
			JSONObject richMsgParams = new JSONObject();
			richMsgParams.put("appID", MelrerelManager.getAppId_V3());
			richMsgParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			richMsgParams.put("mID", msgID);
			Utils.Debug("reportDeviceMessageActionOpen_SQS Params: "+richMsgParams.toString());
			result = sendSQSMessage(richMsgParams, "devDeviceRichOpen");
			
		} catch (Exception e) {
			Utils.Debug("reportDeviceMessageActionOpen_SQS API: problem with creating request");
			Utils.DebugException(e);
		}
		
		return result;
	}

	
	/**
	 * Same as reportDeviceMessageActionOpen_SQS, but for push opens, on their own queue.
	 */
	public boolean reportDevicePushOpen_SQS(long msgID){
	
		boolean result = false;
		
		try
		{
			JSONObject richMsgParams = new JSONObject();
			richMsgParams.put("appID", MelrerelManager.getAppId_V3());
			richMsgParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			richMsgParams.put("mID", msgID);
			Utils.Debug("reportDevicePushOpen_SQS Params: "+richMsgParams.toString());
			result = sendSQSMessage(richMsgParams, "devDevicePushOpen");
			
		} catch (Exception e) {
			Utils.Debug("reportDevicePushOpen_SQS API: problem with creating request");
			Utils.DebugException(e);
		}
		
		return result;
	}
	
	/**
	 * Sends one field under cmdType ("set", "unset" or "inc") to the update queue. money_spent is
	 * parsed as a float and num_of_purchases as an int, so "2.50" becomes 2.5, while "2.5" for
	 * num_of_purchases throws NumberFormatException. That exception is caught, and the method
	 * falls back to setAttributesJSON_V3 with set still empty.
	 */
	public boolean updateDeviceFields_SQS(String cmdType,String value, String setFieldName){
		boolean result = false;
		JSONObject set = new JSONObject();
    	try
		{
    		JSONObject setParams = new JSONObject();
    		if (setFieldName.equalsIgnoreCase("money_spent")){
    			set.put(setFieldName,Float.parseFloat(value));
    		} else if (setFieldName.equalsIgnoreCase("num_of_purchases")){
    			set.put(setFieldName,Integer.parseInt(value));
    		} else{
    			set.put(setFieldName,value);
    		}
			
			setParams.put("appID", MelrerelManager.getAppId_V3());
			setParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			setParams.put(cmdType, set);
			Utils.Debug("updateDeviceFields_SQS Params: "+setParams.toString());
			result = sendSQSMessage(setParams, "devUpdateFields");
			// An "inc" has no REST fallback here: it returns false, and the caller's V3 "inc"
			// adds the value.
			if (!result && !cmdType.equalsIgnoreCase("inc")){
				
				// For pushToken, the REST fallback turns an unset into a set to "", and adds
				// pushToken_bk as "" beside a set token; other fields pass through unchanged.
				if ((cmdType.equalsIgnoreCase("unset"))&&(setFieldName.equals("pushToken"))){
					set.put(setFieldName, "");
				} else if ((cmdType.equalsIgnoreCase("set"))&&(setFieldName.equals("pushToken"))){
					set.put("pushToken_bk", "");
				}
				
				// The REST fallback sends under "set".
				result = setAttributesJSON_V3(set);
			}
		} catch (Exception e){
			Utils.Debug("updateDeviceFields_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = setAttributesJSON_V3(set);
		}

    	return result;
	}
	
	/**
	 * Multi-field form: values pair with field names by index and are all sent as strings, and a
	 * length mismatch returns false with no request. A repeated name keeps only its last value. A
	 * failed send or an exception falls back to setAttributesJSON_V3, whatever cmdType was.
	 */
	public boolean updateDeviceFields_SQS(String cmdType,ArrayList<String> value, ArrayList<String> setFieldName){
		boolean result = false;
		JSONObject set = new JSONObject();
    	try
		{
    		if (value.size() != setFieldName.size()){
    			return result;
    		}

			JSONObject setParams = new JSONObject();
			
			for (int i=0;i<value.size();i++){
				String key = setFieldName.get(i);
				String val = value.get(i);
				
				set.put(key, val);
			}
			
			setParams.put("appID", MelrerelManager.getAppId_V3());
			setParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			setParams.put(cmdType, set);
			Utils.Debug("updateDeviceFields_SQS Params: "+setParams.toString());
			result = sendSQSMessage(setParams, "devUpdateFields");
			if (!result){
				result = setAttributesJSON_V3(set);
			}
		} catch (Exception e){
			Utils.Debug("updateDeviceFields_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = setAttributesJSON_V3(set);
		}
		return result;
	}
	
	/**
	 * Passes the count as a string to the "inc" path only while Melrerel.isReady() is true, so the
	 * result is false whenever the queue send fails.
	 */
	public boolean increaseNumProductPurchased_SQS(String numOfPurch){
		boolean result = false; 
		String type = "num_of_purchases";
		if(Melrerel.isReady()){
			result = updateDeviceFields_SQS("inc",numOfPurch, type);
		}
		return result;
	}
	
	/**
	 * Same as increaseNumProductPurchased_SQS, but for money_spent, which updateDeviceFields_SQS
	 * parses as a float.
	 */
	public boolean increaseInAppPayment_SQS(String inAppPayment){
		boolean result = false; 
		String type = "money_spent";
		if(Melrerel.isReady()){
			result = updateDeviceFields_SQS("inc", inAppPayment, type);
		}
		return result;
	}
	
	/**
	 * value works the other way round from OptOut_V3: here false sets the local flag to false, and
	 * true sets it to true. For push, false sends "unset" with "1", and true sends "set" with the
	 * current GCM registration ID. Other types send "0" or "1" as strings under "set". The local
	 * flag is written whatever the result, and there is no isReady check.
	 */
	public boolean OptOut_SQS(String type, boolean value){
		boolean result = false;
		if (type.startsWith("push")) {
			if (!value){
				//here we unset 
				result = updateDeviceFields_SQS("unset","1", type);
				
				MelrerelManager.setConfiguration("pushEnabled", false);
			} else {
				String registrationID = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
				result = updateDeviceFields_SQS("set",registrationID, type);
				
				MelrerelManager.setConfiguration("pushEnabled", true);
			}
		} else {
			if (!value) {
				result = updateDeviceFields_SQS("set","0", type);
				MelrerelManager.setConfiguration(type+"Enabled", false);
			} else
			{
				result = updateDeviceFields_SQS("set","1", type);
				MelrerelManager.setConfiguration(type+"Enabled", true);
			}
		}
		return result;
	}
	
	
	/**
	 * Stores the quiet-time window locally only when the queue send or its REST fallback succeeds;
	 * an exception also retries through setAttributesJSON_V3 before deciding.
	 */
	public boolean SetQuietTime_SQS(String type, String startTime, String endTime){
		boolean result = false;
		JSONObject setParams = new JSONObject();
		JSONObject set = new JSONObject();
		try {
    			set.put("quiet_from", startTime);
    			set.put("quiet_to", endTime);
			
				setParams.put("appID", MelrerelManager.getAppId_V3());
				setParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
				setParams.put("set", set);
				Utils.Debug("SetQuietTime Params: "+setParams.toString());
				result = sendSQSMessage(setParams, "devUpdateFields");
				if (!result){
					result = setAttributesJSON_V3(set);
					if(result){
						MelrerelManager.setConfiguration("startQuietTime", startTime);
						MelrerelManager.setConfiguration("endQuietTime", endTime);
					}else{
						Utils.Error("SetQuietTime Failed");
					}
					
				}else{
					MelrerelManager.setConfiguration("startQuietTime", startTime);
					MelrerelManager.setConfiguration("endQuietTime", endTime);
				}
		} catch (Exception e) {
			Utils.Debug("updateDeviceField(QuietTime) API: problem with creating request, retry via REST API");
			Utils.DebugException(e);
			
			result = setAttributesJSON_V3(set);
			if(result){
				MelrerelManager.setConfiguration("startQuietTime", startTime);
				MelrerelManager.setConfiguration("endQuietTime", endTime);
			}else{
				Utils.Error("SetQuietTime Failed");
			}
		}
		
		return result;
	}

	/**
	 * Sends the object under "set" to the update queue. A plain false from the send is returned as
	 * is, and only an exception falls back to setAttributesJSON_V3.
	 */
	public boolean setAttributesJSON_SQS(JSONObject j_obj){
		boolean result = false;
		
		try {
			JSONObject setParams = new JSONObject();
			setParams.put("appID", MelrerelManager.getAppId_V3());
			setParams.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			setParams.put("set", j_obj);
			Utils.Debug("updateDeviceFields_SQS Params: "+setParams.toString());
			result = sendSQSMessage(setParams, "devUpdateFields");
		} catch (Exception e){
			Utils.Debug("updateDeviceFields_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = setAttributesJSON_V3(j_obj);
		}
		
		return result;
	}
	

	/**
	 * Adds tags through the tag queue under "add". There is no REST fallback, so any failure
	 * returns false.
	 */
	public boolean setDeviceTags_SQS(ArrayList<String> tags){
		boolean result = false;
				
		try
		{
			JSONObject paramsToSend = new JSONObject();
			paramsToSend.put("appID", MelrerelManager.getAppId_V3());
			paramsToSend.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			paramsToSend.put("add", new JSONArray(tags));
			Utils.Debug("updateDeviceFields_SQS Params: "+paramsToSend.toString());
			result = sendSQSMessage(paramsToSend, "devUpdateTags");
		} catch (Exception e){
			Utils.Debug("updateDeviceFields_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Removes tags under "remove" on the same queue as setDeviceTags_SQS, again without a REST
	 * fallback.
	 */
	public boolean removeDeviceTags_SQS(ArrayList<String> tags){
		boolean result = false;
				
		try
		{
			JSONObject paramsToSend = new JSONObject();
			paramsToSend.put("appID", MelrerelManager.getAppId_V3());
			paramsToSend.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			paramsToSend.put("remove", new JSONArray(tags));
			Utils.Debug("updateDeviceFields_SQS Params: "+paramsToSend.toString());
			result = sendSQSMessage(paramsToSend, "devUpdateTags");
		} catch (Exception e){
			Utils.Debug("updateDeviceFields_SQS API: problem with creating request");
			Utils.DebugException(e);
			
			result = false;
		}
		
		return result;
	}
}
