/*
 * Static factories, one per notification kind, each building a fresh notification with
 * Notification.Builder. Alarm and cloud notifications come from the same builder chain, and
 * service state differs only by its expandable text. These three ask for default sound, vibration
 * and lights and cancel on tap; the in-call and generic notifications set no defaults and stay
 * after a tap.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds notifications for API 16 to 20. There are no channels yet, so the priority stands in for
 * the channel importance used from API 26: MAX for alarm, service state and cloud, LOW for the
 * quiet VoIP notifications. Category and visibility come only with API 21.
 */
@TargetApi(16)
class ApiSixteenPlus {

	/**
	 * setAutoCancel(true) removes the notification when it is tapped.
	 */
	static Notification createAlarmNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return new Notification.Builder(context)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setPriority(Notification.PRIORITY_MAX)
			.setAutoCancel(true)
			.build();
	}
	
	/**
	 * BigTextStyle repeats dId so that, when expanded, the whole text shows instead of the single
	 * truncated line.
	 */
	static Notification createServiceStateNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return new Notification.Builder(context)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setPriority(Notification.PRIORITY_MAX)
			.setAutoCancel(true)
			.setStyle(new Notification.BigTextStyle().bigText(dId))
			.build();
	}
	
	static Notification createCloudNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		return createAlarmNotification(context, deviceName, dId, lightColor, icon, pendingIntent);
	}
	
	/**
	 * deviceName is not read: the title parameter is shown instead, and lightColor is the small
	 * icon resource id.
	 */
	static Notification createInCallNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, String title, PendingIntent pendingIntent) {
		return new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setAutoCancel(false)
			.setContentIntent(pendingIntent)
			.setLargeIcon(icon)
			.setPriority(Notification.PRIORITY_LOW)
			.build();
	}
	
	/**
	 * add_hangup_option and call_notif_id are not used. A null icon sets no large icon.
	 */
	static Notification createNotification(Context context, String title, String dId, int light_color_id, int level, Bitmap icon, PendingIntent pending_intent,
											boolean add_hangup_option, int call_notif_id) {
		// level picks the image of a level-list small icon; the priority is LOW and no defaults
		// are set, so the notification makes no sound.
		return new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(dId)
			.setSmallIcon(light_color_id, level)
			.setLargeIcon(icon)
			.setContentIntent(pending_intent)
			.setPriority(Notification.PRIORITY_LOW)
			.build();
	}
}
