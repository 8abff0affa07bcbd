package it.norbero.callforwarding_sdk.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

/**
 * Builds notifications for API 11 to 15 with Notification.Builder. build() comes only with API 16,
 * so getNotification() is used, and there is no priority, style, category or visibility yet.
 */
@TargetApi(11)
class ApiElevenPlus {

	static Notification createAlarmNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return new Notification.Builder(context)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setAutoCancel(true)
			.getNotification();
	}
	
	static Notification createServiceStateNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
	}
	
	static Notification createCloudNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
	}
	
	static Notification createInCallNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, String title, PendingIntent pendingIntent) {
		return new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setAutoCancel(false)
			.setContentIntent(pendingIntent)
			.setLargeIcon(icon)
			.getNotification();
	}
	
	/**
	 * add_hangup_option is not used. A null icon sets no large icon.
	 */
	static Notification createNotification(Context context, String title, String dId, int light_color_id, int level, Bitmap icon, PendingIntent pending_intent,
											boolean add_hangup_option) {
		return new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(dId)
			.setSmallIcon(light_color_id, level)
			.setLargeIcon(icon)
			.setContentIntent(pending_intent)
			.getNotification();
	}
	
	static void setAudioManagerInCallMode(AudioManager manager) {
		manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
}
