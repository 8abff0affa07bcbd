package it.norbero.callforwarding_sdk.application;

import android.app.Application;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFUncaughtExceptionHandler;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.LogConfigurationBuilder;

/**
 * Base Application of the SDK. Before the app's own setup it installs the process-wide uncaught
 * exception handler and starts the logging facility that the whole SDK writes to.
 */
public class UCFBaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new UCFUncaughtExceptionHandler(this));

        // FILE output, because the log sharing gestures (About, Login) get their zip only in FILE
        // mode and LogActivity reads code entries from memory only in FILE mode. The files are
        // encrypted with the public key in R.raw.rsapublickey; Log.isEncryptionEnabled() then lets
        // the SDK log request and response contents.
        LogConfiguration logConfiguration = LogConfigurationBuilder.newBuilder()
                .outputType(LogConfiguration.OutputType.FILE)
                .encryptionEnabled(true)
                .publicKeyResId(R.raw.rsapublickey)
                .build();
        try {
            Log.init(this, logConfiguration);
        } catch (Exception e) {
            // Without the facility every Log call is silently skipped, so the failure goes to
            // logcat.
            android.util.Log.e(UCFBaseApplication.class.getName(), "Log facility not started", e);
        }
    }
}
