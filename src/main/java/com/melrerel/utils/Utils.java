/*
 * Static helpers shared across the library: log wrappers tagged "Melrerel", time and date
 * validation, bitmap loading, and text templating for push descriptions. Debug output appears only
 * when MelrerelManager reports debug mode. checkForDynamicText is the main path: it finds
 * {field-format} placeholders and looks each value up in shared preferences or cached defaults. It
 * then routes the value to handleNumberFormat, handleDateFormat or handleStringFormat, depending
 * on whether it parses as a number, a date or neither.
 */
package com.melrerel.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.MelrerelClientException;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class Utils {

	public final static String FORMATTER_SEPARATOR = "-";
	public final static String DAYS_AGO_FORMAT = "days_ago";
	public final static String TODAY = "today";
	public final static String YESTERDAY = "yesterday";
	public final static String DAYS_AGO = " days ago";
	public final static String TOMORROW = "tomorrow";
	
	// Milliseconds in 24 hours, used to turn time differences into day counts.
	final public static long MILLIS_IN_DAY = 1000L * 60 * 60 * 24;
	final LogConfigurator logConfigurator = new LogConfigurator();
	private static final Logger log = Logger.getLogger(Utils.class);

	// Configures log4j to write to Logcat only, with no file appender, and to pass every level.
	public static void setupLogger() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setRootLevel(Level.ALL);
		logConfigurator.configure();
	}

	// String.valueOf turns a null exception message into the text "null".
	public static void DebugException(final Exception e) {
		if (MelrerelManager.isDebug())
			Log.e("Melrerel", String.valueOf(e.getMessage()));
	}

	public static void Log(final String v) {
		Log.i("Melrerel", v);
	}

	public static void Debug(final String v) {
		if (MelrerelManager.isDebug())
			Log.d("Melrerel", v);
	}

	public static void Error(final String v) {
		Log.e("Melrerel", v);
	}

	public static void Warn(final String v) {
		Log.w("Melrerel", v);
	}

	// Accepts 24-hour H:mm or HH:mm times, e.g. "7:05" and "23:59" pass while "24:00" and "7:5"
	// fail; matches() requires the whole string to fit.
	public static boolean Validate(final String time) {
		final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
		final Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
		final Matcher matcher = pattern.matcher(time);
		return matcher.matches();
	}

	// Parses an HH:mm time with inputFormat, declared below. Unparseable input yields the epoch
	// Date(0) instead of an exception.
	public static Date parseDate(final String date) {
		SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat,
				Locale.US);
		try {
			return inputParser.parse(date);
		} catch (ParseException e) {
			return new Date(0);
		}
	}

	public static final String inputFormat = "HH:mm";
	
	// Numeric strings are formatted with the default locale's grouping. "currency" appends a
	// dollar sign, e.g. "1234.5" becomes "1,234.5$" in a US locale, and any other format leaves
	// val untouched. A non-numeric val makes parseDouble throw.
	public static String handleNumberFormat(String val, String format) {
		Utils.Debug("handleNumberFormat() -> val(before) = " + val + ",format = " + format);
		if (format != null) {
			if (format.equals("currency")) {
				NumberFormat defaultFormat = DecimalFormat.getNumberInstance();
				val = defaultFormat.format(Double.parseDouble(val));
				val += "$";
			} else if (format.equals("comma")) {
				NumberFormat defaultFormat = DecimalFormat.getNumberInstance();
				val = defaultFormat.format(Double.parseDouble(val));
				val = val.replace("$", "");
			}
		}
		Utils.Debug("handleNumberFormat() -> val(after) = " + val);
		return val;
	}
	
	// A null format returns val unchanged, as do unknown formats and firstCap on an empty string.
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public static String handleStringFormat(String val, String format) {
		String res = "";
		Utils.Debug("handleStringFormat() -> val = " + val + ",format = " + format);
		if (format == null) {
			res = val;
		} else if (format.equalsIgnoreCase("caps")) {
			res = Utils.capitalizeString(val);
		} else if (format.equals("firstCap") && !val.isEmpty()) {
			res = Character.toUpperCase(val.charAt(0)) + val.substring(1);
		} else if (format.equals("upper")) {
			res = val.toUpperCase();
		} else if (format.equals("lower")) {
			res = val.toLowerCase();
		} else {
			res =  val;
		}
		
		Utils.Debug("handleStringFormat() -> val = " + val + ",result = " + res);
		return res;
	}
	
	// Lowercases the text, then capitalizes the first letter at the start and after each space,
	// period or apostrophe, e.g. "o'NEIL jr." becomes "O'Neil Jr.".
	public static String capitalizeString(final String string) {
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i] == '.'
					|| chars[i] == '\'') {
				found = false;
			}
		}
		return String.valueOf(chars); 
	}
	
	// True only if the locale parser consumes the whole string. "12a" stops at index 2 of 3 and
	// fails; an empty string leaves the index at 0, equal to its length, and passes.
	public static boolean isNumeric(String str) {
	    NumberFormat formatter = NumberFormat.getInstance();
	    ParsePosition pos = new ParsePosition(0);
	    formatter.parse(str, pos);
	    if (str.length() != pos.getIndex())
	        return false;
	    return true;
	}
	

	// Returns the text with each {field-format} placeholder replaced by its formatted value.
	// Placeholders that cannot be resolved stay as written.
	public static String checkForDynamicText(String aPushParam) {
		
		/*
		 * Placeholders have the form {field-format}. The format describes how
		 * to format the data: caps, firstCap, comma, currency, upper, lower,
		 * or "days_ago" for dates.
		 */
		String push_description = aPushParam;
		// get string inside { }: if there are multiple ones - will return a
		// list with all the strings
		Pattern pattern = Pattern.compile("\\{(.*?)\\}");

		// use matcher to find the first match
		Matcher matcher = pattern.matcher(push_description);
		Matcher matcher2 = pattern.matcher(push_description);
		// check all occurrences
		boolean found = false;
		ArrayList<String> fieldsToGet = new ArrayList<String>();
		JSONObject response = null;
		JSONObject resultDefaults = null;
		while (matcher.find()) {
			String dynamicText = matcher.group(1);
			String[] resArray = dynamicText.split(FORMATTER_SEPARATOR);
			String field = resArray[0];
			fieldsToGet.add(field);
		}

		try {
			resultDefaults = new JSONObject(MelrerelManager.getSharedPreferences().getString("default_values", ""));
		} catch (JSONException e1) {
			Utils.Error("Cannot get from Cache DefaultValues of DynamicText");
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}

		// Each placeholder is split on "-" into field and format. A placeholder without a format
		// throws on resArray[1], which the catch below logs, and the placeholder stays in the
		// text.
		while (matcher2.find()) {
			String dynamicText = matcher2.group(1);
			Utils.Debug("DynamicText: " + dynamicText);
			Utils.Debug("Response: " + response);
			try {
				String[] resArray = dynamicText.split(FORMATTER_SEPARATOR);
				String field = resArray[0];
				String type = resArray[1];
				Utils.Debug("DynamicText: Field = " + field + ", type=" + type);
				
				String customValue = null;

				// A value stored under the field name in shared preferences wins over the cached
				// default_values JSON. A field found in neither throws, and its placeholder is
				// skipped.
				Object resFromCache = MelrerelManager.getSharedPreferences().getAll().get(field);
				String resFromJSON = resFromCache != null ? resFromCache.toString() : resultDefaults.getString(field);
				boolean isNumber = false;
				try {
					// Values that parse as numbers go to handleNumberFormat. Others are tried as a
					// yyyy-MM-dd'T'hh:mm:ss date and, failing that, formatted as plain text.
					Float.parseFloat(resFromJSON);
					Double.parseDouble(resFromJSON);
					isNumber = true;
					Utils.Debug("DynamicText: field is a number->"+ resFromJSON);
				} catch (Exception numberException) {
					isNumber = false;
					Utils.Debug("DynamicText: field is not a number->"+ field);
				}
				
				if (isNumber) {
					Utils.Debug("DynamicText: resFromJSON is a number->" + resFromJSON);
					customValue = handleNumberFormat(resFromJSON, type);
				} else {
					Utils.Debug("DynamicText: resFromJSON is a String/Date->" + resFromJSON.toString());
					String pattern1 = "yyyy-MM-dd'T'hh:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern1);
					try {
							Date d = sdf.parse(String.valueOf(resFromJSON));
							Utils.Debug("manipulatePushString(resFromJSON) instanceof Date : " + d);
							customValue = handleDateFormat(d, type);
						} catch (Exception e) {
							Utils.Debug("manipulatePushString(resFromJSON) Not Date : " + e.getMessage());
							customValue = handleStringFormat(String.valueOf(resFromJSON),type);
					} 
				}

				// replace swaps every occurrence of this exact placeholder, so a repeated
				// placeholder is filled on its first match.
				if (customValue != null)
					push_description = push_description.replace("{"+ dynamicText + "}", customValue);

			} catch (Exception e) {
				Utils.Debug("DynamicText: resFromJSON Error->" + e.getMessage());
				e.printStackTrace();
			}
			found = true;
		}
		if (!found) {
			System.out.println("No match found In entire Msg");
		}
		Utils.Debug("manipulatePushString() push_description : "
				+ push_description);
		return push_description;
	}
	
	// days_ago rounds the elapsed time to whole days: 1.6 days ago rounds to 2 and reads "2 days
	// ago", -1 reads "tomorrow", -3 reads "in 3 days", 0 reads "today" and 1 reads "yesterday".
	// Any other non-null format is applied as a SimpleDateFormat pattern.
	private static String handleDateFormat(Date date, String format) {
		String res = "";
		if (format == null) {
			res = date.toString();
		} else if(format.equals(DAYS_AGO_FORMAT)){
				long timeFromDate = date.getTime();
				long timeFromCurrentDate = new Date().getTime();
				Long days = Math.round((timeFromCurrentDate - timeFromDate)/(double) MILLIS_IN_DAY);
				if (days == -1) {
					res = TOMORROW;
				} else if (days < -1) {
					res = "in " + Math.abs(days) + " days";
				} else if (days == 0) {
					res = TODAY;
				} else if (days == 1) {
					res = YESTERDAY;
				} else {
					res = days + DAYS_AGO;
				}
						
		} else {
			String pattern1 = "yyyy-MM-dd'T'hh:mm:ss";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern1);
			simpleDateFormat.applyPattern(format);
			res = simpleDateFormat.format(date);	
		}
		return res;
	}

	// Downloads and decodes an image over a blocking connection. Any failure, including an
	// undecodable stream, returns null.
	public static Bitmap getImageBitmap(final String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
			Utils.DebugException(e);
		}
		return bm;
	}
	

	// A BitmapDrawable hands back its own bitmap. Any other drawable is drawn once into a new
	// ARGB_8888 bitmap at its intrinsic size.
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
	
	// Strict parsing rejects out-of-range fields, so "25:10" with "HH:mm" is invalid. Null input
	// and any parse failure return false.
	public static boolean isThisDateValid(String dateToValidate, String dateFromat){

		if(dateToValidate == null){
			return false;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
		sdf.setLenient(false);

		try {

			//if not valid, it will throw ParseException
			Date date = sdf.parse(dateToValidate);
			System.out.println(date);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
