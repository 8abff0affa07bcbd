// Stand-in for Firebase Cloud Messaging: the service base class that receives push messages and new registration tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Subclasses override the two callbacks. Messages and tokens reach them only through direct calls,
 * since no messaging transport exists here.
 */
public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
        super();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
