/*
 * Stand-in for the Melrerel server, which can't be had here. It serves one app, read from a JSON
 * data file (see app.json beside it), and keeps each device's state in memory; every answer is
 * computed from that state. It speaks the SDK's protocol: an HTTP PUT of
 * {"key": deviceId, "actions": {...}} to api/v3/device with the app's SDK key in the X_KEY header,
 * answered by {"metadata": {"error": ...}, "payload": {...}}.
 *
 * Start it with the README's command (main: PORT DATA_FILE), and point the SDK at the URL it prints
 * through the system property melrerel.server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrerelServer implements HttpHandler {

	public static final String PATH = "/api/v3/device";

	private final HttpServer server;
	private final JSONObject app;
	private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();

	private MelrerelServer(int port, String dataFile) throws IOException, JSONException {
		app = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this);
		server.start();
	}

	/** Starts serving the app of the data file on the port (0: any free one). */
	public static MelrerelServer start(int port, String dataFile) throws IOException, JSONException {
		return new MelrerelServer(port, dataFile);
	}

	public static void main(String[] args) throws Exception {
		MelrerelServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Melrerel stand-in server at " + server.url() + " (use -Dmelrerel.server=" + server.url() + ")");
	}

	/** The base URL to give the SDK as melrerel.server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A device's state: attributes (what it registered and set), tags, activations, and the
	 * message ids under rich_open and push_open.
	 */
	public synchronized JSONObject device(String key) throws JSONException {
		JSONObject device = devices.get(key);
		if (device == null) {
			device = new JSONObject().put("attributes", new JSONObject()).put("tags", new JSONArray())
					.put("activation", new JSONArray()).put("rich_open", new JSONArray()).put("push_open", new JSONArray());
			devices.put(key, device);
		}
		return device;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] reply;
		synchronized (this) {
			reply = answer(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X_KEY"), body)
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String answer(String method, String sdkKey, String body) {
		JSONObject payload = new JSONObject();
		String error = null;
		try {
			if (!"PUT".equals(method)) {
				error = "PUT only";
			} else if (!app.getString("sdkKey").equals(sdkKey)) {
				error = "unknown SDK key";
			} else {
				JSONObject request = new JSONObject(body);
				JSONObject device = device(request.getString("key"));
				JSONObject actions = request.getJSONObject("actions");
				for (Iterator<String> names = actions.keys(); error == null && names.hasNext();) {
					String name = names.next();
					error = act(device, name, actions.get(name), payload);
				}
			}
		} catch (JSONException | ClassCastException e) {
			error = "bad request: " + e.getMessage();
		}
		try {
			return new JSONObject().put("metadata", new JSONObject().put("error", error != null).put("message", error == null ? "" : error))
					.put("payload", payload).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Carries out one action; returns an error text, or null. */
	private String act(JSONObject device, String name, Object value, JSONObject payload) throws JSONException {
		JSONObject attributes = device.getJSONObject("attributes");
		switch (name) {
		case "app_conf":
		case "default_values":
		case "app_tags":
		case "messages": // the app's messages, oldest first, as the data file holds them
			payload.put(name, app.get(name));
			break;
		case "time":
			payload.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
			break;
		case "register":
			JSONObject registration = (JSONObject) value;
			set(attributes, registration);
			attributes.put("platform", "Android".equals(registration.optString("platform")) ? 1 : 0);
			break;
		case "set":
			set(attributes, (JSONObject) value);
			break;
		case "unset":
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();)
				attributes.remove(keys.next());
			break;
		case "inc":
			JSONObject increments = (JSONObject) value;
			for (Iterator<String> keys = increments.keys(); keys.hasNext();) {
				String key = keys.next();
				Number by = (Number) increments.get(key);
				Number old = attributes.has(key) ? (Number) attributes.get(key) : Integer.valueOf(0);
				if (isWhole(by) && isWhole(old))
					attributes.put(key, old.longValue() + by.longValue());
				else
					attributes.put(key, old.doubleValue() + by.doubleValue());
			}
			break;
		case "get":
			JSONArray asked = (JSONArray) value;
			if (asked.length() == 1 && "tags".equals(asked.getString(0))) {
				payload.put("get", new JSONObject().put("tags", device.getJSONArray("tags")));
			} else {
				StringBuilder got = new StringBuilder();
				for (int i = 0; i < asked.length(); i++) {
					String key = asked.getString(i);
					got.append(i == 0 ? "" : ",").append(new JSONObject().put(key, String.valueOf(attributes.opt(key) == null ? "" : attributes.get(key))));
				}
				payload.put("get", got.toString());
			}
			break;
		case "tags":
			return tags(device.getJSONArray("tags"), (JSONObject) value);
		case "activation":
			device.getJSONArray("activation").put(value);
			break;
		case "rich_open":
		case "push_open":
			device.getJSONArray(name).put(((JSONObject) value).getLong("id"));
			break;
		default:
			return "unknown action " + name;
		}
		return null;
	}

	/** Stores the attributes; a locale also gives the device's country code. */
	private static void set(JSONObject attributes, JSONObject values) throws JSONException {
		for (Iterator<String> keys = values.keys(); keys.hasNext();) {
			String key = keys.next();
			attributes.put(key, values.get(key));
		}
		if (values.has("locale")) {
			String[] locale = values.getString("locale").split("_");
			attributes.put("countryCode", locale.length > 1 ? locale[1] : "");
		}
	}

	/** Sets and removes device tags; only the app's tags can be set. */
	private String tags(JSONArray deviceTags, JSONObject change) throws JSONException {
		JSONArray toSet = change.optJSONArray("set");
		JSONArray toRemove = change.optJSONArray("remove");
		for (int i = 0; toSet != null && i < toSet.length(); i++)
			if (indexOf(app.getJSONArray("app_tags"), toSet.getString(i)) < 0)
				return "not a tag of the app: " + toSet.getString(i);
		for (int i = 0; toSet != null && i < toSet.length(); i++)
			if (indexOf(deviceTags, toSet.getString(i)) < 0)
				deviceTags.put(toSet.getString(i));
		for (int i = 0; toRemove != null && i < toRemove.length(); i++) {
			int at = indexOf(deviceTags, toRemove.getString(i));
			if (at >= 0)
				deviceTags.remove(at);
		}
		return null;
	}

	private static int indexOf(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getString(i).equals(value))
				return i;
		return -1;
	}

	private static boolean isWhole(Number n) {
		return n instanceof Integer || n instanceof Long;
	}
}
