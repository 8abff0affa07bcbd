/*
 * Static logging facade that, once initialised, sends each message to helpers chosen by the
 * configured output type. In STANDARD mode messages from code go straight to the standard helper;
 * in FILE mode they are queued in both the memory and file helpers. Before each new entry,
 * whatever the logcat helper returns is flushed into the memory queue, and in FILE mode into the
 * file queue too. All state is static and every public method is synchronized on the class, so
 * init must run first; logging, refresh and zip requests are ignored until it has. A zip request
 * delivers a content URI later, on the main thread, through a one-shot callback.
 */
package it.norbero.callforwarding_sdk.logger;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import it.norbero.callforwarding_sdk.logger.helpers.FileLogHelper;
import it.norbero.callforwarding_sdk.logger.helpers.FileLogHelperCallBack;
import it.norbero.callforwarding_sdk.logger.helpers.LogcatHelper;
import it.norbero.callforwarding_sdk.logger.helpers.MemoryLogHelper;
import it.norbero.callforwarding_sdk.logger.helpers.StandardLogHelper;
import it.norbero.callforwarding_sdk.logger.models.LogItem;
import it.norbero.callforwarding_sdk.logger.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class Log {

    private static String packageName;
    private static String appName;
    /**
     * Set only at the end of a successful init and cleared by finish; while false, log calls,
     * refresh and zip requests return at once.
     */
    private static boolean initialized;
	/**
	 * Captured once at init and stamped on every LogItem built from code.
	 */
	private static int processId;
    private static MemoryLogHelper memoryLogHelper;
    private static LogcatHelper logcatHelper;
    private static StandardLogHelper standardLogHelper;
    private static FileLogHelper fileLogHelper;
    /**
     * Receiver for the next zip result only; it is cleared after one delivery.
     */
    private static LogCallBack logCallBack;
    private static LogConfiguration logConfiguration;

    /**
     * Start the Log Facility
     * @param context the context used to read application info and to build the zip file uri
     * @param logConfiguration specifies the configuration to be used for the new logging facility engine.
     * @return true if correctly started. Otherwise, it returns false
     */
    public static synchronized boolean init(Context context, LogConfiguration logConfiguration) throws IOException, GeneralSecurityException {
        // A second init returns false and keeps the existing helpers and configuration; call
        // finish first to reinitialise.
        if (initialized) {
            android.util.Log.d(appName, "[Log] Already initialized!");
            return false;
        }

        Log.logConfiguration = logConfiguration;

        processId = android.os.Process.myPid();
        packageName = context.getPackageName();
        // The app label is the tag written into each LogItem from code.
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        memoryLogHelper = new MemoryLogHelper(context, logConfiguration);
        memoryLogHelper.start();

        logcatHelper = new LogcatHelper(context, logConfiguration);
        // The logcat helper is started only in FILE mode; in STANDARD mode it is constructed but
        // never started.
        if (logConfiguration.getOutputType() != LogConfiguration.OutputType.STANDARD)
            logcatHelper.start();

        standardLogHelper = new StandardLogHelper();
        fileLogHelper = new FileLogHelper(context, logConfiguration, new FileLogHelperCallBack() {
            @Override
            public void onLogDirZipped(String zipFilePath) {
                // Posting to the main looper means the URI is built and the LogCallBack runs on
                // the main thread, whatever thread reports the zip.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
						// The authority is the package name plus ".provider", so the app must
						// declare a FileProvider with that authority or getUriForFile throws
						// IllegalArgumentException.
						Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(zipFilePath));
                        if (logCallBack != null)
                            logCallBack.onLogZipFileGot(uri);
						// Clearing makes the callback one-shot: a later zip result with no new
						// request finds null and is dropped.
						logCallBack = null;
                    }
                });
            }
        });
        fileLogHelper.start();

        // Set last, so if a helper constructor or start throws, initialized stays false and init
        // can be retried.
        initialized = true;
        return true;
    }

	/**
	 * @return the configuration that is used as a LOG Facility
	 */
	public static synchronized LogConfiguration getLogConfiguration() {
		return logConfiguration;
	}

	public static synchronized boolean isEncryptionEnabled() {
		return logConfiguration != null && logConfiguration.isEncryptionEnabled();
	}

    /**
     * Stop Logging system facility
     */
    public static synchronized boolean finish() {
        return finish(null);
    }

    /**
     * Stop Logging system facility
     * @param logs if not null, they are logged as an error before stopping
     */
    public static synchronized boolean finish(Object... logs) {
        // Finishing a logger that is not running still reports success.
        if (!initialized) return true;

        // Both branches flush pending logcat entries, since e() runs logLatestFromLogcat through
        // log(); finish() reaches here with a null array and takes the else branch.
        if (logs != null)
            e(logs);
        else
            logLatestFromLogcat();

        memoryLogHelper.stop();
        if (logConfiguration.getOutputType() != LogConfiguration.OutputType.STANDARD)
            logcatHelper.stop();

        fileLogHelper.stop();

        // After the reset a new init builds fresh helpers.
        initialized = false;
        return true;
    }

	/**
	 * The public shortcuts map to priorities 0 verbose, 1 debug, 2 info, 3 warning and 4 error;
	 * logcat entries are flushed first so they come before this message in the queues.
	 */
	private static synchronized void log(int priority, Object... objects) {
		if (!initialized) return;

		// log the latest from the logcat lib
		logLatestFromLogcat();
		// log latest from code
		logLatestFromCode(priority, objects);
	}

	public static synchronized void v(Object... objects) {
		log(0, objects);
	}

    public static synchronized void d(Object... objects) {
        log(1, objects);
    }

    public static synchronized void i(Object... objects) {
        log(2, objects);
    }

    public static synchronized void w(Object... objects) {
        log(3, objects);
    }

    public static synchronized void e(Object... objects) {
        log(4, objects);
    }

    /**
     * Pushes the logcat helper's current list into memory and, in FILE mode only, into the file
     * queue as well.
     */
    private static synchronized void logLatestFromLogcat() {
        if (!initialized) return;

        LinkedList<LogItem> latestLogFromLogcat = logcatHelper.getList();

        memoryLogHelper.addToQueue(latestLogFromLogcat);
        if (logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE)
            fileLogHelper.addToQueue(latestLogFromLogcat);
    }

    /**
     * The message text is every argument joined by Utils.objectsToString, stamped with the current
     * time, process id and calling thread id.
     */
    private static synchronized void logLatestFromCode(int priority, Object... objects) {
        LogItem logItem = new LogItem(
                Calendar.getInstance().getTime(),
                processId,
                Thread.currentThread().getId(),
                packageName,
                priority,
                appName,
                Utils.objectsToString(objects)
        );

		// In STANDARD mode the entry is not added to the memory queue, so getLatestLogsFromMemory
		// will not return it.
		if (logConfiguration.getOutputType() == LogConfiguration.OutputType.STANDARD)
			standardLogHelper.log(logItem);
        else if (logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE) {
            memoryLogHelper.addToQueue(logItem);
            fileLogHelper.addToQueue(logItem);
        }
    }

    public static synchronized List<String> getLatestLogsFromMemory() {
        // All six priority bands are included.
        return getLatestLogsFromMemory(true, true, true, true, true, true);
    }

    public static synchronized List<String> getLatestLogsFromMemory(
            boolean verbose,
            boolean debug,
            boolean info,
            boolean warning,
            boolean error,
            boolean other
    ) {
        // Refreshing first pulls in the latest logcat lines before the memory snapshot is read.
        refresh();
        return memoryLogHelper.getLatestLogStringList(verbose, debug, info, warning, error, other);
    }

    /**
     * Write latest logs into memory/file (based on configuration)
     */
    public static synchronized void refresh() {
        if (!initialized) return;

        logLatestFromLogcat();

        // In FILE mode, queued entries are forced to disk now instead of waiting for the file
        // helper.
        if (logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE)
            fileLogHelper.writeOnceToFile();
    }

    public static synchronized void deleteLogs() {
        // Memory, then logcat, then files; the file step does nothing outside FILE mode.
        deleteMemoryLog();
        deleteLogcatLog();
        deleteFileLog();
    }

    public static synchronized void deleteMemoryLog() {
        memoryLogHelper.clear();
    }

    public static synchronized void deleteLogcatLog() {
        logcatHelper.clear();
    }

    public static synchronized void deleteFileLog() {
        if (logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE)
            fileLogHelper.deleteAllFiles();
    }

    /**
     * Used to get zipped version file VIA callback: {@link LogCallBack#onLogZipFileGot(Uri)}
     * @param logCallBack the instance of callback class
     */
    public static synchronized void getLogZipFile(LogCallBack logCallBack) {

        // In STANDARD mode no callback is stored and nothing is zipped, so the caller never hears
        // back.
        if (!initialized) return;

        logLatestFromLogcat();

        if (logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE) {
            // A newer request replaces one still waiting, so only the last callback receives the
            // URI.
            Log.logCallBack = logCallBack;
            fileLogHelper.zipLogDir();
        }
    }

}
