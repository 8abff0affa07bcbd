/*
 * Static factories for notifications and the audio call mode on the oldest supported levels, each
 * filling a fresh Notification's public fields. Service state and cloud notifications simply
 * delegate to createAlarmNotification, so all three look and behave the same here. Only that
 * shared path asks for default sound, vibration and lights and for auto-cancel; the in-call and
 * generic notifications stay silent and remain after a tap.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

/**
 * Builds notifications below API 11, where there is no Notification.Builder: the fields are set
 * directly and setLatestEventInfo fills the standard layout. A large icon cannot be shown at these
 * levels, so the Bitmap parameters are ignored.
 */
class ApiFivePlus {

	/**
	 * lightColor goes into the small icon field as a drawable resource id, and dId becomes the
	 * content text.
	 */
	static Notification createAlarmNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		Notification notif = new Notification();
		notif.icon = lightColor;
		notif.when = System.currentTimeMillis();
		// |= keeps any bits already set; on a new Notification it turns on default sound,
		// vibration and lights.
		notif.defaults |= Notification.DEFAULT_ALL;
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.setLatestEventInfo(context, deviceName, dId, pendingIntent);
		return notif;
	}
	
	static Notification createServiceStateNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
	}
	
	static Notification createCloudNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
	}
	
	/**
	 * No session name reaches this level, so the device name is the title.
	 */
	static Notification createInCallNotification(Context context, String deviceName, String dId, int lightColor, PendingIntent pendingIntent) {
		// Without defaults or FLAG_AUTO_CANCEL this notification is silent and stays in the shade
		// after a tap.
		Notification notif = new Notification();
		notif.icon = lightColor;
		notif.when = System.currentTimeMillis();
		notif.setLatestEventInfo(context, deviceName, dId, pendingIntent);
		return notif;
	}
	
	/**
	 * level selects the image of a level-list small icon. add_hangup_option is not used.
	 */
	static Notification createNotification(Context context, String title, String dId, int light_color_id, int level, PendingIntent pending_intent,
											boolean add_hangup_option) {
		Notification notif = new Notification();
		notif.icon = light_color_id;
		notif.iconLevel = level;
		notif.when = System.currentTimeMillis();
		notif.setLatestEventInfo(context, title, dId, pending_intent);
		return notif;
	}
	
	/**
	 * MODE_IN_COMMUNICATION exists only from API 11, so the call mode is used here.
	 */
	static void setAudioManagerInCallMode(AudioManager manager) {
		manager.setMode(AudioManager.MODE_IN_CALL);
	}
}
