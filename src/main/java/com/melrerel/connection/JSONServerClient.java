/*
 * Sends JSON requests to the server through one shared Apache HttpClient and returns the parsed
 * JSON reply, or null when no reply could be parsed. The constructor's client uses the
 * MelrerelManager timeout both for connecting and for reading. call() adds a signed "auth" object
 * built by getAuth() and sends the body as a POST. call_V3() first checks two stored preference
 * gates, then sends the body as a PUT with the app id in a header. Both methods read only the
 * first line of the reply and consume the entity before parsing it. Both are synchronized, so
 * calls on one instance run one at a time.
 */
package com.melrerel.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.RandomString;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONServerClient {
	/**
	 * Both call methods use this client. Replacing it through setRestClient drops the timeouts
	 * that the constructor set on its default client.
	 */
	protected HttpClient restClient = null;

	public HttpClient getRestClient() {
		return restClient;
	}

	public void setRestClient(HttpClient restClient) {
		this.restClient = restClient;
	}

	public JSONServerClient() {
		// One MelrerelManager value serves both as the connect timeout and as the socket read
		// timeout.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				MelrerelManager.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParams,
				MelrerelManager.getConnectionTimeout());
		this.restClient = new DefaultHttpClient(httpParams);
	}

	/**
	 * Function Builds JSON Parsed Object Which Contains Authentication Data For
	 * Server
	 * 
	 * @return JSONObject With Authentication Data
	 */
	private JSONObject getAuth() {
		// The server can check a request by recomputing the hash from the shared secret and the
		// four values sent in clear, which are the timestamp, the signature, the key and the
		// random string.
		JSONObject auth = new JSONObject();
		// Getting time stamp in tenths of a second
		Long timestamp = new Date().getTime() / 100;
		String random = RandomString.getString();
		String id = MelrerelManager.getAppSDKId();
		String secret = MelrerelManager.getmAppSecret();
		// The concatenation order is timestamp, secret, id, random. For example, 12345, "s", "i"
		// and "r" give "12345sir", and the MD5 of that string becomes the signature.
		String signatureString = timestamp + secret + id + random;
		byte[] bytesOfMessage;
		byte[] thedigest;
		String signature = null;
		try {
			bytesOfMessage = signatureString.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			thedigest = md.digest(bytesOfMessage);
			// A 16-byte MD5 digest becomes 32 lowercase hex characters.
			signature = new String(Hex.encodeHex(thedigest));
			auth.put("timestamp", timestamp);
			auth.put("signature", signature);
			auth.put("AppSDKKey", id);
			auth.put("random", random);
		} catch (UnsupportedEncodingException e) {
			Utils.DebugException(e);
		} catch (NoSuchAlgorithmException e) {
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.DebugException(e);
		}

		// If an exception occurs, the object is still returned, possibly empty or only partly
		// filled, so the request goes out without full auth data.
		return auth;
	}

	/**
	 * Send HttpPost Request To Server, with JSONObject In Body
	 * @param params
	 *            -Relevant Data for Server root alias,action,data, Each Param
	 *            is NOT Optional
	 * @return JSONObject Response From Server Parsed
	 */
	public synchronized JSONObject call(JSONObject params) {
		HttpResponse response = null;
		JSONObject jso = null;
		// params is changed in place: its "auth" key is set, replacing any earlier one, before the
		// body is serialized.
		try {
			// Appending a JSON object Of Authentication Data to each One of
			// Server Calls

			params.put("auth", getAuth());
			HttpPost server = new HttpPost(MelrerelManager.GetUrl());
			Utils.Debug("Calling Melrerel Server:" + params);
			// The body is the full params JSON, including auth, encoded as UTF-8 bytes.
			server.setEntity(new ByteArrayEntity(params.toString().getBytes(
					"UTF8")));
			response = restClient.execute(server);
			InputStream is = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// The reply is expected on a single line. Only that line is parsed, so a JSON body
			// spread over several lines would fail to parse and yield null.
			String result = br.readLine();
			EntityUtils.consume(response.getEntity()); // releases the connection for the next call
			if(result != null){
			Utils.Debug("Response: " + result);

			jso = null;
			try {
				jso = new JSONObject(result);
			} catch (JSONException e) {
				Utils.Debug("JSONException : " + e.toString());
				Utils.DebugException(e);
				jso = null;
			}
			}
			else{
				Utils.Debug("JSONServerClient.call empty response!");
			}
		} catch (SocketException sock) {
			Utils.Log("SocketException: " + sock.getMessage());
			Utils.DebugException(sock);
		} catch (ClientProtocolException e) {
			Utils.Log("ClientProtocolException: " + e.getMessage());
			Utils.DebugException(e);
		} catch (IOException e) {
			Utils.Log("IOException: " + e.getMessage());
			Utils.DebugException(e);
		} catch (Exception generalException) {
			// When a response exists, its entity is read to a string so that the remaining content
			// is drained.
			if (response != null) {
				Utils.Debug("JSONServerClient.call error: "
						+ generalException.toString());
				Utils.DebugException(generalException);

				try {
					EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			} else {
				Utils.Log("HttpPost error: " + generalException.toString());
			}
		}
		// This is null after an empty reply, a JSON parse error or any caught exception.
		return jso;
	}
	
	
	/**
	 * Sending A HTTP Put To the Server
	 * @param params
	 * @return JSONObject Response From Server Parsed Or NULL if an error occurred 
	 */
	public synchronized JSONObject call_V3(JSONObject params) {
		HttpResponse response = null;
		JSONObject jso = null;
		// When the stored "deleted" flag is "true", only requests whose "actions" object contains
		// "app_conf" still go out. Every other request returns null here.
		String isDeleted = MelrerelManager.getSharedPreferences().getString("deleted", "false");
		JSONObject actions = params.optJSONObject("actions");
		if(isDeleted.equalsIgnoreCase("true") && (actions == null || !actions.has("app_conf"))){
			Utils.Debug("call_V3 : App was probably deleted from Melrerel Server");
			return null;
		}
		
		//Check if app is missing AppKey/AppSecret pair!
		SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
		// Both flags default to "false". Any stored value other than "false", ignoring case,
		// counts as set.
		String isKey = pref.getString("mSetAppSDKKey", "false");
		String isSecret = pref.getString("mSetAppSecretKey", "false");
		if(isKey.equalsIgnoreCase("false") || isSecret.equalsIgnoreCase("false")){
			Utils.Error("Missing AppKey/AppSecret Pair, Check initAsync Method in your code");
			return null;
		}
		
		HttpPut server = null;
		try {
			// Unlike call(), no auth object is added. The app id travels in the X_KEY header, and
			// the request goes to the production URL as a PUT.
			server = new HttpPut(MelrerelManager.GetUrlProd());
			server.setHeader("X_KEY", MelrerelManager.getAppSDKId());
			server.setEntity(new ByteArrayEntity(params.toString().getBytes(
					"UTF8")));
			response = restClient.execute(server);
			InputStream is = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String result = br.readLine();
			EntityUtils.consume(response.getEntity()); // releases the connection for the next call
			if(result != null){
				Utils.Debug("Melrerel Server Response: " + result);
				jso = null;
				try {
					jso = new JSONObject(result);
				} catch (JSONException e) {
					Utils.Log("Melrerel couldn't create JSON from Payload, Reason : " + e.toString());
					Utils.DebugException(e);
					jso = null;
				}
			}
			else{
				Utils.Debug("Melrerel Server Response Empty!");
				// An empty reply returns null immediately instead of falling through to the final
				// return.
				return null;
			}
		} catch (SocketException sock) {
			Utils.Log("Melrerel ServerClient.call() SocketException: " + sock.getMessage());
			Utils.DebugException(sock);
			// On a transport failure the request is aborted so its connection is not held before
			// null is returned.
			server.abort();
			return null;
		} catch (ClientProtocolException e) {
			Utils.Log("Melrerel ServerClient.call() ClientProtocolException: " + e.getMessage());
			Utils.DebugException(e);
			server.abort();
			return null;
		} catch (IOException e) {
			Utils.Log(" Melrerel ServerClient.call() IOException: " + e.getMessage());
			Utils.DebugException(e);
			server.abort();
			return null;
		} catch (Exception generalException) {
			if (response != null) {
				Utils.Log("Melrerel ServerClient.call() General Error: " + generalException.toString());
				Utils.DebugException(generalException);
				server.abort();
				try {
					// The entity is read to a string to drain whatever content is left after the
					// abort.
					EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			} else {
				server.abort();
			}
			return null;
		}
		return jso;
	}
}
