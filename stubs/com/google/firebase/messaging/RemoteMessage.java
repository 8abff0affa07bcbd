// Stand-in for Firebase Cloud Messaging: a received push message and its key/value data.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * The data is copied; a null map gives a message without data.
     */
    public RemoteMessage(Map<String, String> data) {
        // Firebase builds a RemoteMessage from a Bundle, not a Map.
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
