// Stand-in for the SIP engine's media library: static logging to android.util.Log.
package org.linphone.mediastream;

public final class Log {

    private static final String TAG = "Linphone";

    private Log() {
    }

    /** The objects' texts, joined without separator, at debug level. */
    public static void d(Object... objects) {
        android.util.Log.d(TAG, join(objects));
    }

    /** The objects' texts, joined without separator, at info level. */
    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects));
    }

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }
}
