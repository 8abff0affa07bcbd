package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.core.LinphoneLogHandler;

/**
 * Class to handle events in the native code of Linphone.
 */
public class UCFLinphoneLogHandler implements LinphoneLogHandler {

    /**
     * Levels not in the list below fall through the switch and are not logged.
     */
    @Override
    public void log(String domain, int level, String tag, String message, Throwable e) {
        // Levels: 1 debug, 2 trace, 4 message, 8 warning, 16 error, 32 fatal
        switch (level) {
            case 1:
                Log.d(message);
                break;
            case 2:
                Log.v(message);
                break;
            case 4:
                Log.i(message);
                break;
            case 8:
                Log.w(message);
                break;
            case 16:
            // Fatal messages are logged at error level.
            case 32:
                Log.e(message);
                break;
        }
    }
}
