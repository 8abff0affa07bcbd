// Stand-in for the SIP engine's media library: holder of the Android context the engine was given.
package org.linphone.mediastream;

import android.content.Context;

public class MediastreamerAndroidContext {

    private static Context context;

    /** Set when a core is created or given a context; anything but a Context is ignored. */
    public static void setContext(Object c) {
        if (c instanceof Context) context = (Context) c;
    }

    /** The context given to the engine, or null before any. */
    public static Context getContext() {
        return context;
    }
}
