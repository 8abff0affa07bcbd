/*
 * Captures the device log on a background thread by running logcat in threadtime format, parsing
 * each line into a LogItem and queueing it; callers drain the queue with getList. The worker
 * clears the log buffer once at start, then repeatedly spawns a logcat process and reads it line
 * by line, leaving the read loop when a clear is requested or running is turned off. The outer
 * loop then clears if asked and starts a new process. stop waits on a semaphore the worker
 * releases after its loop ends.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;
import android.util.Log;

import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;
import it.norbero.callforwarding_sdk.logger.models.LogPriority;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogcatHelper implements Runnable {

    /**
     * Zero means no pause between logcat restarts.
     */
    private static final int DEFAULT_SLEEP_INTERVAL = 0;

    private static final SimpleDateFormat logcatSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private final AtomicBoolean running = new AtomicBoolean(false);

    private final AtomicBoolean clearEnabled = new AtomicBoolean(false);

    private Thread thread;
    private ConcurrentLinkedQueue<LogItem> logQueue = new ConcurrentLinkedQueue<>();
    Semaphore stopSemaphore = new Semaphore(0);
    /**
     * Serialises getList callers so one call's drain is not interleaved with another's.
     */
    private final Object queueReadLock = new Object();

    private String packageName = "";
    private String appName = "noAppName";
    private LogConfiguration logConfiguration;
    private int sleepInterval;

    public LogcatHelper(Context context, LogConfiguration logConfiguration, int sleepInterval) {
        this.packageName = context.getPackageName();
        this.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        this.logConfiguration = logConfiguration;
        this.sleepInterval = sleepInterval;
    }

    public LogcatHelper(Context context, LogConfiguration logConfiguration) {
        this(context, logConfiguration, DEFAULT_SLEEP_INTERVAL);
    }

    public void start() {

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[LogcatHelper] Starting..");
        }
        running.set(true);
        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Moves every queued item into a new list in arrival order and empties the queue; returns an
     * empty list when nothing is queued.
     */
    public LinkedList<LogItem> getList() {
        synchronized (queueReadLock)
        {
            LinkedList<LogItem> logItemList = new LinkedList<>();

            LogItem logItem;
            do{
                logItem = logQueue.poll();
                if(logItem != null) {
                    logItemList.add(logItem);
                }
            }
            while (logItem != null);

            return logItemList;
        }
    }

    /**
     * Only raises the flag; the worker notices it on the next line it reads, ends that logcat
     * process and runs logcat -c before starting a new one.
     */
    public void clear() {
        clearEnabled.set(true);
        Log.d(appName, "[LogcatHelper] Clearing...");
    }

    /**
     * Since the stop flag is checked only after a line is read, this returns after the next log
     * line arrives or the stream ends. An interrupt while waiting is ignored.
     */
    public void stop() {
        running.set(false);
        Log.d(appName, "[LogcatHelper] Stopping (1)...");
        try {
            stopSemaphore.acquire(1);
        }
        catch (Exception e) {

        }
    }

    @Override
    public void run() {

        // Clears the log buffer first, so only entries written after start are captured.
        performClearing();

        while (running.get()) {

            if(clearEnabled.get()) {
                performClearing();
                clearEnabled.set(false);
            }

            if (sleepInterval > 0) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    System.out.println("LogcatHelper thread was interrupted, Failed to complete operation");
                }
            }

            Process logProcess = null;
            BufferedReader logReader = null;
            try {
                // The threadtime layout is what processLine expects; any failure starting or
                // reading the process is ignored and the outer loop starts over.
                logProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"});
                logReader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()), 2048);

                String line;
                while ((line = logReader.readLine()) != null) {

                    if(clearEnabled.get()) {
                        break;
                    }

                    if(!running.get()) {
                        break;
                    }

                    processLine(line);
                }
            }
            catch (Exception e) {
            }
            finally {
                if (logProcess != null) {
                    // Destroying the process on every exit path means each loop pass leaves no
                    // logcat child behind before spawning the next.
                    logProcess.destroy();
                }
                if (logReader != null) {
                    try {
                        logReader.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[LogcatHelper] Stopping (2)...");
        }
        stopSemaphore.release();
    }

    private void performClearing() {

        try {
            // The clearing process is started but not waited for.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Expects lines as "MM-dd HH:mm:ss.SSS pid tid priority tag: message"
    private void processLine(String line) {
        // Splitting on whitespace runs yields date, time, pid, tid and priority in the first five
        // fields; at least seven fields are required, so a header line such as --------- beginning
        // of main, with four, is skipped.
        String[] lineData = line.split("\\s+");

        if(lineData.length >= 7) {

            Date date = null;
            try {
                // logcat omits the year, so the current year is prepended before parsing; if
                // parsing fails, date stays null and the line is dropped.
                date = logcatSimpleDateFormat.parse(Calendar.getInstance().get(Calendar.YEAR) + "-" + lineData[0] + " " + lineData[1]);
            } catch (Exception e) {

            }
            if(date != null) {
                try {
                    int pid = Integer.parseInt(lineData[2]);
                    long mid = Long.parseLong(lineData[3]);
                    // A value of -1 from LogPriority.fromString means the field was not mapped,
                    // and such lines are dropped.
                    int priority = LogPriority.fromString(lineData[4]);

                    if(priority != -1) {
                        // The tag starts three characters after the space before the one-letter
                        // priority, just past the space after it; the message starts after the
                        // first colon-space. For a line ending 1234 5678 D MyTag: hi the tag is
                        // MyTag and the message hi. A line without colon-space makes substring
                        // throw, and it is dropped.
                        int tagBegIndex = line.indexOf(" " + lineData[4] + " ") + 3;
                        int msgBegIndex = line.indexOf(": ") + 2;

                        String tag = line.substring(tagBegIndex, msgBegIndex - 2);
                        String message = line.substring(msgBegIndex);

                        LogItem item = new LogItem(date, pid, mid, "?", priority, tag, message);
                        logQueue.add(item);
                    }

                } catch (Exception e) {

                }
            }

        }
    }
}
