/*
 * Builds Android notifications that are tied to notification channels, keeping five
 * NotificationChannel objects in static fields. Each create method checks its own channel field
 * for null and, if it is null, runs the constructor, which fills all five fields at once. The
 * method then registers that channel with the NotificationManager and builds a Notification
 * against the channel's ID. Wake-up and incoming-call notifications are high-priority, ongoing,
 * full-screen call alerts. Alarm and cloud notifications share one channel, and in-call and
 * generic notifications go to a quiet low-importance VoIP channel.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Package-private, so only classes in this package, such as Compatibility, can call these static
 * builders.
 */
class ApiTwentySixPlus {

	/**
	 * Each channel uses the same string for its ID and its user-visible name. The ID is what links
	 * a built notification to its channel, so changing an ID creates a separate channel instead of
	 * renaming the old one.
	 */
	private static final String WAKEUP_CHANNEL_ID = "Wake Up Notification";
	private static final String WAKEUP_CHANNEL_NAME = "Wake Up Notification";
	private static final String INCOMINGCALL_CHANNEL_ID = "Incoming Call Notification";
	private static final String INCOMINGCALL_CHANNEL_NAME = "Incoming Call Notification";
	private static final String ALARM_CHANNEL_ID = "Alarm Notification";
	private static final String ALARM_CHANNEL_NAME = "Alarm Notification";
	private static final String SERVICE_STATE_CHANNEL_ID = "Service State Notification";
	private static final String SERVICE_STATE_CHANNEL_NAME = "Service State Notification";
	private static final String VOIP_CHANNEL_ID = "VoIP Service";
	private static final String VOIP_CHANNEL_NAME = "VoIP Service";
	private static final String CHANNEL_DESCRIPTION = "";
	
	/**
	 * These fields are static, so they are shared by all instances and calls. Only the constructor
	 * assigns them, so one construction initializes every channel even when just one field was
	 * null.
	 */
	private static NotificationChannel wakeUpChannel;
	private static NotificationChannel alarmChannel;
	private static NotificationChannel serviceStateChannel;
	private static NotificationChannel voipChannel;
	private static NotificationChannel incomingCallChannel;
	
	/**
	 * Construction is used only for its side effect: it overwrites all five static channel fields
	 * with new objects. The vibration pattern {0, 1000} means no delay, then vibrate for 1000 ms.
	 */
	ApiTwentySixPlus() {
		wakeUpChannel = new NotificationChannel(WAKEUP_CHANNEL_ID, WAKEUP_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX);
	    wakeUpChannel.setDescription(CHANNEL_DESCRIPTION);
	    wakeUpChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	    wakeUpChannel.enableLights(true);
	    wakeUpChannel.setShowBadge(false);
	    wakeUpChannel.setLightColor(Color.GREEN);
	    wakeUpChannel.enableVibration(true);
	    wakeUpChannel.setVibrationPattern(new long[]{ 0, 1000 });
	    
		// The VoIP channel has low importance, with lights, sound and vibration off, so the
		// service and in-call notifications posted to it show without interrupting the user.
		voipChannel = new NotificationChannel(VOIP_CHANNEL_ID, VOIP_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
		voipChannel.setDescription(CHANNEL_DESCRIPTION);
		voipChannel.enableLights(false);
		voipChannel.setShowBadge(false);
		// Passing null for both the sound and its audio attributes leaves the channel with no
		// sound at all.
		voipChannel.setSound(null, null);
		voipChannel.enableVibration(false);
		voipChannel.setVibrationPattern(new long[]{ 0, 0 });
				
		incomingCallChannel = new NotificationChannel(INCOMINGCALL_CHANNEL_ID, INCOMINGCALL_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX);
		incomingCallChannel.setDescription(CHANNEL_DESCRIPTION);
		incomingCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		incomingCallChannel.enableLights(true);
		incomingCallChannel.setShowBadge(false);
		incomingCallChannel.setLightColor(Color.GREEN);
		incomingCallChannel.enableVibration(true);
		incomingCallChannel.setVibrationPattern(new long[]{ 0, 1000 });
		
	    // Unlike the wake-up and incoming-call channels, this channel sets no lock-screen
	    // visibility and uses a red light; the service-state channel uses yellow.
	    alarmChannel = new NotificationChannel(ALARM_CHANNEL_ID, ALARM_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX);
	    alarmChannel.setDescription(CHANNEL_DESCRIPTION);
	    alarmChannel.enableLights(true);
	    alarmChannel.setShowBadge(false);
	    alarmChannel.setLightColor(Color.RED);
		alarmChannel.enableVibration(true);
	    alarmChannel.setVibrationPattern(new long[]{ 0, 1000 });
	    
	    serviceStateChannel = new NotificationChannel(SERVICE_STATE_CHANNEL_ID, SERVICE_STATE_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX);
	    serviceStateChannel .setDescription(CHANNEL_DESCRIPTION);
	    serviceStateChannel .enableLights(true);
	    serviceStateChannel .setShowBadge(false);
	    serviceStateChannel .setLightColor(Color.YELLOW);
	    serviceStateChannel .enableVibration(true);
	    serviceStateChannel .setVibrationPattern(new long[]{ 0, 1000 });
	}
	
	static Notification createWakeUpNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		if(wakeUpChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(wakeUpChannel);
		// Ongoing plus auto-cancel means the user cannot swipe the notification away, but tapping
		// it dismisses it. The same PendingIntent is used for the tap and for the full-screen
		// launch. On channel-based releases the channel's IMPORTANCE_MAX decides how loud the
		// alert is, not setPriority.
		return new Notification.Builder(context, WAKEUP_CHANNEL_ID)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setLargeIcon(icon)
			.setCategory(Notification.CATEGORY_CALL)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setPriority(Notification.PRIORITY_HIGH)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setShowWhen(true)
			.setOngoing(true)
		    .setFullScreenIntent(pendingIntent, true)
			.build();
	}
	
	static Notification createAlarmNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		if(alarmChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(alarmChannel);
		// DEFAULT_ALL asks for the default sound, vibration and lights. VISIBILITY_PRIVATE hides
		// the content text on a secure lock screen.
		return new Notification.Builder(context, ALARM_CHANNEL_ID)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setVisibility(Notification.VISIBILITY_PRIVATE)
			.setAutoCancel(true)
			.build();
	}
	
	static Notification createServiceStateNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		if(serviceStateChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(serviceStateChannel);
		// Same as the alarm notification, but on its own yellow-light channel. BigTextStyle
		// repeats dId so that long text can be expanded instead of cut off.
		return new Notification.Builder(context, SERVICE_STATE_CHANNEL_ID)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setVisibility(Notification.VISIBILITY_PRIVATE)
			.setAutoCancel(true)
			.setStyle(new Notification.BigTextStyle().bigText(dId))
			.build();
	}
	
	/**
	 * Builds a notification identical to createAlarmNotification on the same alarm channel, so
	 * both kinds share one set of user channel settings.
	 */
	static Notification createCloudNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, PendingIntent pendingIntent) {
		if(alarmChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(alarmChannel);
		return new Notification.Builder(context, ALARM_CHANNEL_ID)
			.setContentTitle(deviceName)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setLargeIcon(icon)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setVisibility(Notification.VISIBILITY_PRIVATE)
			.setAutoCancel(true)
			.build();
	}
	
	/**
	 * The content text joins manufacturer and dId with one space. For example, manufacturer
	 * "north" and dId "42" give "north 42".
	 */
	static Notification createIncomingCallNotification(Context context, String deviceName, String manufacturer, int lightColor, Bitmap icon, String dId, PendingIntent pendingIntent) {
		if(incomingCallChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(incomingCallChannel);
		return new Notification.Builder(context, INCOMINGCALL_CHANNEL_ID)
				.setContentTitle(deviceName)
				.setContentText(manufacturer + " " + dId)
				.setSmallIcon(lightColor)
				.setContentIntent(pendingIntent)
				.setLargeIcon(icon)
				.setCategory(Notification.CATEGORY_CALL)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(Notification.PRIORITY_HIGH)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setShowWhen(true)
				.setOngoing(true)
		    	.setFullScreenIntent(pendingIntent, true)
				.build();
	}
	
	/**
	 * The title argument is used as the heading and dId as the text. Auto-cancel is false, so
	 * tapping the notification opens the intent and leaves the notification in place.
	 */
	static Notification createInCallNotification(Context context, String deviceName, String dId, int lightColor, Bitmap icon, String title, PendingIntent pendingIntent) {
		if(voipChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(voipChannel);
		return new Notification.Builder(context, VOIP_CHANNEL_ID)
			.setContentTitle(title)
			.setContentText(dId)
			.setSmallIcon(lightColor)
			.setAutoCancel(false)
			.setContentIntent(pendingIntent)
			.setLargeIcon(icon)
			.setCategory(Notification.CATEGORY_CALL)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.build();
	}
	
	/**
	 * setSmallIcon(light_color_id, level) picks a level within a level-list drawable.
	 * VISIBILITY_SECRET keeps the notification off a secure lock screen. The builder is given
	 * VOIP_CHANNEL_NAME, which holds the same string as VOIP_CHANNEL_ID, so the notification lands
	 * on the VoIP channel registered just above.
	 */
	static Notification createNotification(Context context, String title, String dId, int light_color_id, int level, Bitmap icon, PendingIntent pending_intent,
											boolean add_hangup_option, int call_notif_id) {
		if(voipChannel == null) {
			new ApiTwentySixPlus();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(voipChannel);
		
		// The two branches differ only in setLargeIcon, which is skipped when icon is null.
		if(icon != null) {
			return new Notification.Builder(context, VOIP_CHANNEL_NAME)
				.setContentTitle(title)
				.setContentText(dId)
				.setSmallIcon(light_color_id, level)
				.setLargeIcon(icon)
				.setContentIntent(pending_intent)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setVisibility(Notification.VISIBILITY_SECRET)
				.build();
		} else {
			return new Notification.Builder(context, VOIP_CHANNEL_NAME)
				.setContentTitle(title)
				.setContentText(dId)
				.setSmallIcon(light_color_id, level)
				.setContentIntent(pending_intent)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setVisibility(Notification.VISIBILITY_SECRET)
				.build();
		}
	}
}
