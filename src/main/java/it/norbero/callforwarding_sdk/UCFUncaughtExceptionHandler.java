/*
 * Ends the whole process with exit status 2 when an uncaught exception reaches this handler, and
 * logs only if the exit call itself throws.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.util.Log;

public class UCFUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler  {

    /**
     * Static, so constructing another handler replaces the context for every instance.
     */
    private static Context context;

    public  UCFUncaughtExceptionHandler(Context ctx) {
        context = ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        try
        {
            System.exit(2);

        } catch (Throwable error) {

            Log.e(UCFUncaughtExceptionHandler.class.getName(), "Unexpected error");
        }
    }
}
