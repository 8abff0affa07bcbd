/*
 * Stateless static helpers: Gson storage of objects in default shared preferences, plain or passed
 * through Crypt; reflective lookup of int constant names; SHA-1 hex digests; date parsing and
 * locale formatting; dp and pixel conversion; MAC address reshaping and validation; and launching
 * an app with a market-page fallback. Each encrypted getter decrypts whatever is stored under its
 * key, so it must be paired with the matching encrypted setter.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.logger.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UCFUtils {

	public static <T> void setObjectIntoPreferences(Context context, String key, T obj){
		String value = new Gson().toJson(obj);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static <T> T getObjectFromPreferences(Context context, Class<T> tClass, String key, T defaultValue){
		// A missing key reads as an empty string, which returns defaultValue instead of being
		// parsed.
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		if(json.isEmpty())
			return defaultValue;
		else
			return new Gson().fromJson(json, tClass);
	}

	public static <T> void setObjectIntoEncryptedPreferences(Context context, String key, T obj){
		String json = new Gson().toJson(obj);
		// The JSON is stored encrypted, so only getObjectFromEncryptedPreferences can read it
		// back.
		String encrypted = Crypt.encryptString(json);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, encrypted).apply();
	}

	public static <T> T getObjectFromEncryptedPreferences(Context context, Class<T> tClass, String key, T defaultValue){
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		if(json.isEmpty())
			return defaultValue;
		else {
			String decrypted = Crypt.decryptString(json);
			return new Gson().fromJson(decrypted, tClass);
		}
	}

	/**
	 * Maps the value of every static final int field of c and its superclasses to the field's
	 * name, then looks up value; it returns null when nothing matches. Superclass fields are put
	 * later, so they win over subclass fields with the same value.
	 */
	public static String geIntFieldName(Class c, int value)
	{
		Map<Integer,String> map=new HashMap<>();
		List<Field> l=new ArrayList<>();
		getAllFields(l,c);
		for (Field f : l)
			if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()) && Integer.TYPE==f.getType()){
				try {
					// getInt(null) works because the field is static; fields that are not
					// accessible throw and are skipped after printing.
					map.put(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		return map.get(value);
	}
	/**
	 * Appends c's declared fields, then recurses upward until the superclass is null, returning
	 * the same list it was given.
	 */
	public static List<Field> getAllFields(List<Field> l, Class<?> c) {
		l.addAll(Arrays.asList(c.getDeclaredFields()));
		if (c.getSuperclass()!=null)
			getAllFields(l, c.getSuperclass());
		return l;
	}

	public static void setNotificationBarColor(Activity activity, int colorId){
		// The status bar color only takes effect once translucency is cleared and the window draws
		// the system bar background.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorId));
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the loop runs twice per
	 * byte, the second pass using the low nibble, so byte 0x3F gives "3f".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((char)(halfbyte <=0x09 ? ('0'+halfbyte) : ('a'+(halfbyte-0x0A))));
				halfbyte = b & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String calculateSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		MessageDigest md=MessageDigest.getInstance("SHA-1");
		byte[] bytes=text.getBytes(StandardCharsets.UTF_8);
		md.update(bytes,0,bytes.length);
		byte[] sha1hash=md.digest();
		// A 20-byte digest becomes 40 hex characters.
		return convertToHex(sha1hash);
	}

	public static Date getDateTime(String dateTime, String pattern){
		// Stays null when parsing fails; the pattern uses the default locale and time zone.
		Date date = null;
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			date = df.parse(dateTime);
		}catch (ParseException e){
			Log.d("Exception"+e.getLocalizedMessage());
		}
		return date;
	}

	public static String getLocalDateTimeString(String dateTime, String pattern, int dateFormat){
		// Unlike getDateTime, a parse failure leaves the current time, so the current moment is
		// formatted instead of failing. getLocalDateString and getLocalTimeString fall back the
		// same way.
		Date date = new Date();
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			date = df.parse(dateTime);
		}catch (ParseException e){
			Log.d("Exception"+e.getLocalizedMessage());
		}
		// dateFormat is a DateFormat style constant, applied to both the date and time parts.
		return DateFormat.getDateTimeInstance(dateFormat,dateFormat, Locale.getDefault()).format(date);
	}

	public static String getLocalDateString(String dateTime, String pattern, int dateFormat, boolean withYear){
		Date date = new Date();
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			date = df.parse(dateTime);
		}catch (ParseException e){
			Log.d("Exception"+e.getLocalizedMessage());
		}
		if (withYear)
			return DateFormat.getDateInstance(dateFormat, Locale.getDefault()).format(date);
		else {
			// The locale pattern for the style has its year letters removed, together with one
			// adjacent non-word character on each side; for example "dd/MM/yyyy" becomes "dd/MM".
			String localDatePattern = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(dateFormat)).toPattern(); // locale date pattern, e.g. d/m/y
			localDatePattern = localDatePattern.replaceAll("\\W?[Yy]+\\W?", ""); // regex to strip out the year
			localDatePattern = localDatePattern.replace(",", ""); // some patterns have , in, so strip it out further
			String dateString = new SimpleDateFormat(localDatePattern, Locale.getDefault()).format(date);
			return dateString;
		}
	}

	public static String getLocalTimeString(String dateTime, String pattern, int dateFormat){
		Date date = new Date();
		try {
			DateFormat df = new SimpleDateFormat(pattern);
			date = df.parse(dateTime);
		}catch (ParseException e){
			Log.d("Exception"+e.getLocalizedMessage());
		}
		return DateFormat.getTimeInstance(dateFormat, Locale.getDefault()).format(date);
	}

	public static Date setDateToMidnight(Date date){
		// Formatting to a date-only string and parsing it back drops the time, leaving midnight in
		// the default time zone; the result is null if parsing fails.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final String newDateString = sdf.format(date);
		try {
			date = sdf.parse(newDateString);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		}
		return date;
	}

	public static int getRandomNumber(int min,int max) {
		// Math.random is below 1, so for min 1 and max 5 the truncated result ranges from 1 to 4,
		// and max itself is never returned.
		return (int) ((Math.random()*(max-min))+min);
	}

	public static float convertDpToPixel(float dp, Context context){
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// 160 dpi is the baseline density, so at 480 dpi 10 dp gives 30 px; convertPixelsToDp
		// divides by the same factor.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context){
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static String extractMacAddressFromCompactString(String compactAddress){
		// Only the first 12 characters are used, as six pairs joined by colons: "A1B2C3D4E5F6"
		// gives "A1:B2:C3:D4:E5:F6". Their content is not checked, and null or shorter input
		// returns null.
		if (compactAddress!=null && compactAddress.length() >= 12){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++){
				if (i != 0) {
					sb.append(":");
				}
				sb.append(compactAddress.substring(i * 2, i * 2 +2));
			}
			return sb.toString();
		}
		return null;
	}

	public static String getLastFourMacDigits(String macString){
		if (macString!=null && macString.length() >= 12){
			// The length check happens before trimming and colon removal; for a 12-digit address,
			// the substring from index 8 keeps the last four digits, so "A1:B2:C3:D4:E5:F6" gives
			// "E5F6".
			return macString.trim().replace(":","").substring(8);
		}
		return null;
	}

	public static boolean isMacAddressValid(String macString){
		if (macString!=null){
			// matches() tests the whole string, accepting either six colon-separated hex pairs or
			// 12 bare hex digits in either case.
			if (macString.matches("^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})|([0-9a-fA-F]{12})$")==true){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	public static void launchApp(Context context, String packageName){
		try {
			// getLaunchIntentForPackage returns null when the package has no launch activity, and
			// the resulting exception opens the market page instead. NEW_TASK lets a context that
			// is not an Activity start the intent.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} catch (Exception ex) {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
