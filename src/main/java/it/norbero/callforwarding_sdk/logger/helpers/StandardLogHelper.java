/*
 * Forwards a log item to Android's Log at the level given by its priority, using the item's app
 * name as the tag.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.util.Log;

import it.norbero.callforwarding_sdk.logger.models.LogItem;

public class StandardLogHelper {
    public void log(LogItem logItem) {

        // A priority outside 0 to 4 matches no case, so such an item is not logged at all.
        int priority = logItem.getPriority();

        // Priorities 0..4: verbose, debug, info, warn, error
        switch(priority) {
            case 0:
                Log.v(logItem.getAppName(), logItem.getMessage());
                break;
            case 1:
                Log.d(logItem.getAppName(), logItem.getMessage());
                break;
            case 2:
                Log.i(logItem.getAppName(), logItem.getMessage());
                break;
            case 3:
                Log.w(logItem.getAppName(), logItem.getMessage());
                break;
            case 4:
                Log.e(logItem.getAppName(), logItem.getMessage());
                break;
        }

    }
}
