// Stand-in for Firebase Cloud Messaging: the registration token of this app instance.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Holds at most one token. There is none until setToken is called; deleteToken removes it again.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Succeeds with the current token, or fails when there is none.
     */
    public synchronized Task<String> getToken() {
        // Firebase would create a token itself; this stub fails until setToken gives one, and its
        // tasks are already finished.
        if (token == null) {
            return CompletedTask.withException(new IOException("No registration token available"));
        }
        return CompletedTask.withResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return CompletedTask.withResult(null);
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
