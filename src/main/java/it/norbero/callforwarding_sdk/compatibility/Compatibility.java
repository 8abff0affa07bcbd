/*
 * Picks a versioned notification or audio helper for the running platform version, testing
 * thresholds from newest to oldest with Version.sdkAboveOrEqual. The first threshold the device
 * meets decides which class builds the result. Most builders step down through 26, 21, 16 and 11,
 * then fall back to ApiFivePlus. Wake-up and incoming-call builders accept only 29 and up and
 * throw a checked Exception otherwise. Callers pass the same arguments on every version, and some
 * branches drop the arguments that their builder does not take.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import org.linphone.mediastream.Version;

/**
 * Holds only static dispatch methods and keeps no state; channel state is kept in
 * ApiTwentySixPlus.
 */
public class Compatibility {
	
	// WakeUp notification
	public static Notification createWakeUpNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) throws Exception {
		// The gate is 29 even though the builder is ApiTwentySixPlus. On 26, 27 or 28 the caller
		// gets the Exception and must handle it.
		if(Version.sdkAboveOrEqual(29)) {
			return ApiTwentySixPlus.createWakeUpNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else {
			throw new Exception("Incoming Call Notifications are available only for API >= 29");
		}
	}
	
	// Alarm notification
	public static Notification createAlarmNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		// Checks run newest first, so an API 30 device matches the 26 test and never reaches the
		// 21 branch. An API 18 device fails the 26 and 21 tests and is handled by ApiSixteenPlus.
		// Reordering the tests would change which builder runs.
		if(Version.sdkAboveOrEqual(26)) {
			return ApiTwentySixPlus.createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(21)) {
			return ApiTwentyOnePlus.createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(16)) {
			return ApiSixteenPlus.createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(11)) {
			return ApiElevenPlus.createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else {
			return ApiFivePlus.createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		}
	}
	
	// ServiceState notification
	public static Notification createServiceStateNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		// Uses the same threshold ladder as the alarm builder.
		if(Version.sdkAboveOrEqual(26)) {
			return ApiTwentySixPlus.createServiceStateNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(21)) {
			return ApiTwentyOnePlus.createServiceStateNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(16)) {
			return ApiSixteenPlus.createServiceStateNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(11)) {
			return ApiElevenPlus.createServiceStateNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else {
			return ApiFivePlus.createServiceStateNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		}
	}
	
	// IncomingCall notification
	public static Notification createIncomingCallNotification(Context context, String deviceName, String manufacturer, int lightColor, Bitmap icon, String dId, PendingIntent pendingIntent) throws Exception {
		// Only 29 and up are accepted; every lower version, including 26 through 28, gets the
		// checked Exception.
		if(Version.sdkAboveOrEqual(29)) {
			return ApiTwentySixPlus.createIncomingCallNotification(context, deviceName, manufacturer, lightColor, icon, dId, pendingIntent);
		} else {
			throw new Exception("Incoming Call Notifications are available only for API >= 29");
		}
	}
	
	// InCall notification
	public static Notification createInCallNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, String sessionName, PendingIntent pendingIntent) {
		// On 26 and up, sessionName becomes the notification title. Below 11, only context,
		// deviceName, dId, lightColor and pendingIntent are passed; icon and sessionName are
		// dropped.
		if(Version.sdkAboveOrEqual(26)) {
			return ApiTwentySixPlus.createInCallNotification(context, deviceName, dId, lightColor, icon, sessionName, pendingIntent);
		} else if(Version.sdkAboveOrEqual(21)) {
			return ApiTwentyOnePlus.createInCallNotification(context, deviceName, dId, lightColor, icon, sessionName, pendingIntent);
		} else if(Version.sdkAboveOrEqual(16)) {
			return ApiSixteenPlus.createInCallNotification(context, deviceName, dId, lightColor, icon, sessionName, pendingIntent);
		} else if(Version.sdkAboveOrEqual(11)) {
			return ApiElevenPlus.createInCallNotification(context, deviceName, dId, lightColor, icon, sessionName, pendingIntent);
		} else {
			return ApiFivePlus.createInCallNotification(context, deviceName, dId, lightColor, pendingIntent);
		}
	}
	
	// Cloud notification
	public static Notification createCloudNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		// Uses the same ladder as the alarm builder. On 26 and up the result comes from the alarm
		// channel.
		if(Version.sdkAboveOrEqual(26)) {
			return ApiTwentySixPlus.createCloudNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(21)) {
			return ApiTwentyOnePlus.createCloudNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(16)) {
			return ApiSixteenPlus.createCloudNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else if(Version.sdkAboveOrEqual(11)) {
			return ApiElevenPlus.createCloudNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		} else {
			return ApiFivePlus.createCloudNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
		}
	}
	
	// Service notification
	public static Notification createNotification(Context context, String subject, String body, int light_color_id, int level, Bitmap icon, PendingIntent pending_intent,
												  boolean add_hangup_option, int call_notif_id) {
		// From 16 upward, both add_hangup_option and call_notif_id are passed on. The 11 branch
		// drops call_notif_id, and the lowest branch also drops icon.
		if(Version.sdkAboveOrEqual(26)) {
			return ApiTwentySixPlus.createNotification(context, subject, body, light_color_id, level, icon, pending_intent, add_hangup_option, call_notif_id);
		} else if(Version.sdkAboveOrEqual(21)) {
			return ApiTwentyOnePlus.createNotification(context, subject, body, light_color_id, level, icon, pending_intent, add_hangup_option, call_notif_id);
		} else if(Version.sdkAboveOrEqual(16)) {
			return ApiSixteenPlus.createNotification(context, subject, body, light_color_id, level, icon, pending_intent, add_hangup_option, call_notif_id);
		} else if(Version.sdkAboveOrEqual(11)) {
			return ApiElevenPlus.createNotification(context, subject, body, light_color_id, level, icon, pending_intent, add_hangup_option);
		} else {
			return ApiFivePlus.createNotification(context, subject, body, light_color_id, level, pending_intent, add_hangup_option);
		}
	}
	
	/**
	 * Audio mode setup is split only at 11. For example, API 10 uses ApiFivePlus and API 11 or
	 * later uses ApiElevenPlus.
	 */
	public static void setAudioManagerInCallMode(AudioManager manager) {
		if (Version.sdkAboveOrEqual(11)) {
			ApiElevenPlus.setAudioManagerInCallMode(manager);
		} else {
			ApiFivePlus.setAudioManagerInCallMode(manager);
		}
	}

	/**
	 * Returns true only when Build.MODEL begins with the exact, case-sensitive prefix "1717."; a
	 * model of "1717" without the dot does not match.
	 */
	public static boolean isDeviceMax() {
		return (android.os.Build.MODEL.startsWith("1717.")) ? true : false;
	}

}
