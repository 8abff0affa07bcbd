/*
 * Holds one log record and renders it as a single text line in which each prefix field can be
 * switched on or off. The no-argument toString turns on every field. The flagged toString builds
 * the line in a fixed order: time, process id, thread id, package name, priority letter, app name,
 * then ": " and the message. Each separator is written only when a following field calls for it.
 * Priority letters come from LogPriority.
 */
package it.norbero.callforwarding_sdk.logger.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogItem {
    /**
     * Each item owns its own formatter instance, and it renders times in Locale.US with
     * millisecond precision.
     */
    private final SimpleDateFormat logSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Date date;
    private int processId;
    private long threadId;
    private String packageName;
    private int priority;
    private String appName;
    private String message;

    public LogItem(Date date, int processId, long threadId, String packageName, int priority, String appName, String message) {
        this.date = date;
        this.processId = processId;
        this.threadId = threadId;
        this.packageName = packageName;
        this.priority = priority;
        this.appName = appName;
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public int getProcessId() {
        return processId;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public String getAppName() {
        return appName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The Date is rebuilt from its millisecond value, so the copy does not share the original's
     * mutable Date. The Strings are immutable and are passed along as they are.
     */
    public static LogItem copyOf(LogItem logItem){
        return new LogItem(
                new Date(logItem.getDate().getTime()),
                logItem.getProcessId(),
                logItem.getThreadId(),
                logItem.getPackageName(),
                logItem.getPriority(),
                logItem.getAppName(),
                logItem.getMessage());
    }

    @Override
    public String toString() {
        return toString(true, true, true, true, true, true);
    }

    /**
     * With every flag on, processId 1234, threadId 56, package "pkg", DEBUG and app "App", the
     * prefix is the time, then " 01234-00056/pkg D/App: ", then the message. The ids are
     * zero-padded to five digits and are not cut if they are longer.
     */
    @SuppressWarnings("SameParameterValue")
    public String toString(boolean showTime, boolean showProcessIds, boolean showThreadIds, boolean showPackageName, boolean showAppName, boolean showPriority) {
        StringBuilder s = new StringBuilder();
        if (showTime){
            s.append(logSimpleDateFormat.format(date));
            // The space after the time is added only if another field will follow it.
            if (showProcessIds || showThreadIds || showPackageName || showAppName || showPriority){
                s.append(" ");
            }
        }
        if (showProcessIds){
            s.append(String.format(Locale.US, "%05d", processId));
            // A "-" joins the process id to the thread id; without the thread id, a space follows
            // instead.
            if (showThreadIds){
                s.append("-");
            } else{
                s.append(" ");
            }
        }
        if (showThreadIds){
            s.append(String.format(Locale.US, "%05d", threadId));
            if (showPackageName){
                s.append("/");
            } else {
                s.append(" ");
            }
        }
        if (showPackageName){
            s.append(packageName);
            if (showPriority || showAppName){
                s.append(" ");
            }
        }
        if (showPriority){
            // A priority outside 0..4 renders as an empty string.
            s.append(LogPriority.toString(priority));
            if (showAppName){
                s.append('/');
            }
        }
        if (showAppName){
            s.append(appName);
        }

        // With every flag off there is no ": " and the result is just the message.
        if (showTime || showProcessIds || showThreadIds || showPriority || showPackageName || showAppName){
            s.append(": ");
        }
        s.append(message);
        return s.toString();
    }
}
