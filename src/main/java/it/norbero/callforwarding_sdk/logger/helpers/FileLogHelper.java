/*
 * Runs a background thread that turns queued log items into text lines, encrypted when configured,
 * and appends them to one file per day in a directory under the app's external Documents folder.
 * Any thread may call addToQueue; the worker polls the concurrent queue, buffers lines in
 * parsedFileLogItems and flushes them when enough time has passed since the last flush, on
 * request, before zipping, after stop and from a shutdown hook. writeOnceToFile, deleteAllFiles
 * and zipLogDir only raise flags that the worker handles on its next pass. stop must follow start,
 * since it blocks until the worker releases stopSemaphore.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import it.norbero.callforwarding_sdk.aesrsacrypt.aesrsacrypt.AESRSACrypt;
import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;
import it.norbero.callforwarding_sdk.logger.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileLogHelper implements Runnable {

    /**
     * Pause in milliseconds between worker passes, used by the constructor that takes no sleep
     * interval.
     */
    private static final int DEFAULT_SLEEP_INTERVAL = 100;

    /**
     * Formats a date as the daily file name and parses existing names back; the pattern sorts
     * lexically in date order, which the name comparisons in writeToFile and the file sorting rely
     * on.
     */
    private static final SimpleDateFormat fileSimpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Millisecond stamp appended to each zip archive name, so archives made in different
     * milliseconds get different names.
     */
    private static final SimpleDateFormat zipFileSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
    private static final SimpleDateFormat logcatSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Worker loop condition; stop clears it, and the shutdown hook reads it to decide whether to
     * flush.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Request flags set by the public methods and reset by the worker once handled, so repeated
     * requests before the next pass collapse into one.
     */
    private final AtomicBoolean writeOnceToFileEnabled = new AtomicBoolean(false);
    private final AtomicBoolean deleteAllFilesEnabled = new AtomicBoolean(false);
    private final AtomicBoolean zipLogDirEnabled = new AtomicBoolean(false);

    private Thread thread;
    private ConcurrentLinkedQueue<LogItem> logQueue = new ConcurrentLinkedQueue<>();
    /**
     * Starts with no permits; run releases one after its final flush and stop waits for it, which
     * makes stop behave as a join on the worker.
     */
    Semaphore stopSemaphore = new Semaphore(0);

    private String fileDirPath;
    /**
     * Reference for time-triggered flushes, compared against each item's own date rather than the
     * wall clock.
     */
    private Date writeToFileLastDate;

    private String packageName = "";
    private String appName = "noAppName";

    private LogConfiguration logConfiguration;
    private AESRSACrypt aesrsaCrypt = new AESRSACrypt();
    /**
     * Lines parsed but not yet written, in arrival order; writeToFile empties it.
     */
    private LinkedList<ParsedFileLogItem> parsedFileLogItems = new LinkedList<>();
    private int sleepInterval;

    FileLogHelperCallBack fileLogHelperCallBack;

    /**
     * Only the FILE output type sets up the directory, the encryption key from the given resource,
     * the last flush date and the shutdown hook; for other output types these stay unset.
     */
    public FileLogHelper(Context context, LogConfiguration logConfiguration, int sleepInterval, FileLogHelperCallBack fileLogHelperCallBack) throws IOException, GeneralSecurityException {
        this.packageName = context.getPackageName();
        this.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        this.logConfiguration = logConfiguration;
        this.sleepInterval = sleepInterval;
        this.fileLogHelperCallBack = fileLogHelperCallBack;

        if (this.logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE) {
            // The directory is the app-specific external Documents folder plus the configured
            // directory name.
            this.fileDirPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    + "/"
                    + this.logConfiguration.getFileDirName();

            // Creates only the last path segment; when the directory already exists the false
            // result is simply ignored.
            new File(this.fileDirPath).mkdir();

            if(this.logConfiguration.isEncryptionEnabled()) {
                aesrsaCrypt.initForEncryption(context, logConfiguration.getPublicKeyResId());
            }

            // Seeds writeToFileLastDate from the newest existing file name, or from the current
            // time when the directory is empty.
            this.extractFileLastDate();
            this.addShutdownHook();
        }

    }

    public FileLogHelper(Context context, LogConfiguration logConfiguration, FileLogHelperCallBack fileLogHelperCallBack) throws IOException, GeneralSecurityException {
        this(context, logConfiguration, DEFAULT_SLEEP_INTERVAL, fileLogHelperCallBack);
    }

    public void start() {

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[FileLogHelper] Starting..");
        }

        // Set before the thread starts so the first loop check in run sees true.
        running.set(true);
        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        return running.get();
    }

    public void addToQueue(LogItem item) {
        logQueue.add(item);
    }

    public void addToQueue(LinkedList<LogItem> items) {
        logQueue.addAll(items);
    }

    public void writeOnceToFile() {
        writeOnceToFileEnabled.set(true);
    }

    public void deleteAllFiles() {
        deleteAllFilesEnabled.set(true);
    }

    public void zipLogDir() {
        zipLogDirEnabled.set(true);
    }

    /**
     * Returns once the worker has left its loop and done its final flush; an interrupt while
     * waiting is only printed under deep logging.
     */
    public void stop() {
        running.set(false);

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[FileLogHelper] Stopping (1)...");
        }

        try {
            stopSemaphore.acquire(1);
        }
        catch (Exception e) {
            if(this.logConfiguration.isDeepLogEnabled()) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each pass sleeps, handles a pending delete, drains the queue, then handles write-once and
     * zip requests; after stop the buffer is flushed one last time before the semaphore is
     * released.
     */
    @Override
    public void run() {

        String zipFileName;

        while (running.get()) {

            if (sleepInterval > 0) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that sleep cleared; the loop itself keeps
                    // going until running is false.
                    Thread.currentThread().interrupt();
                    System.out.println("FileLogHelper thread was interrupted, Failed to complete operation");
                }
            }


            // Deletion runs before the drain, so lines still held in parsedFileLogItems survive
            // and are written to a fresh file later.
            if(deleteAllFilesEnabled.get()) {
                Utils.deleteAllFilesInDir(fileDirPath);
                deleteAllFilesEnabled.set(false);
            }

            LogItem logItem;
            do {
                logItem = logQueue.poll();
                if (logItem != null) {

                    // Parsed before the time check so that a flush triggered by this item also
                    // writes it.
                    parseLogItem(logItem);

                    // Flush to disk once the minimum saving interval has elapsed
                    if (logItem.getDate().getTime() - writeToFileLastDate.getTime() > logConfiguration.getMinFileSavingTime() * 1000) {
                        // With a minimum saving time of 60 seconds and a last flush at
                        // 10:00:00.000, an item dated 10:01:00.001 gives 60001 ms, which exceeds
                        // 60000 and triggers the flush; the item's date becomes the new reference.
                        writeToFileLastDate = logItem.getDate();
                        writeToFile();
                    }
                }
            }
            while (logItem != null);

            if (writeOnceToFileEnabled.get()) {
                writeToFile();
                writeOnceToFileEnabled.set(false);
            }

            if (zipLogDirEnabled.get()) {
                // Flushes first so the archive contains every line parsed so far.
                writeToFile();

                // The archive lands beside the log directory: the directory path with spaces
                // removed, an underscore, the millisecond stamp and .zip.
                zipFileName = this.fileDirPath.replace(" ", "") + "_" + zipFileSimpleDateFormat.format(Calendar.getInstance().getTime()) + ".zip";

                // The callback fires only on success; the flag is cleared either way, so a failed
                // zip is not retried.
                if (ZipHelper.zipFileAtPath(this.fileDirPath, zipFileName)) {
                    if (this.fileLogHelperCallBack != null) {
                        this.fileLogHelperCallBack.onLogDirZipped(zipFileName);
                    }
                }
                else{
                    if(this.logConfiguration.isDeepLogEnabled()) {
                        Log.d(appName, "[FileLogHelper] Zipping file failed!");
                    }
                }

                zipLogDirEnabled.set(false);
            }

        }

        // Final flush after stop so lines parsed in the last pass reach disk.
        writeToFile();

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[FileLogHelper] Stopping (2)...");
        }

        stopSemaphore.release();

    }

    /**
     * Each item becomes one line from its toString, encrypted when encryption is enabled; if
     * formatting or encryption throws, the item is dropped.
     */
    private void parseLogItem(LogItem logItem) {
        try{
            parsedFileLogItems.add(new ParsedFileLogItem(logItem.getDate(), (this.logConfiguration.isEncryptionEnabled() ? aesrsaCrypt.encrypt(logItem.toString()) : logItem.toString())));
        }
        catch (Exception e) {
            if(this.logConfiguration.isDeepLogEnabled()) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Prunes old files first, then walks the buffer tracking the latest day seen; when an item's
     * day is later than that day, the text gathered so far goes to the file named for that day and
     * a new chunk starts.
     */
    private void writeToFile() {

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[FileLogHelper] Writing log file...");
        }

        this.deleteAllFilesExceptOfLast(this.logConfiguration.getMaxFileCount());

        StringBuilder stringSB = new StringBuilder();
        Date lastParsedFileLogItemsDate = null;

        // Items are grouped into one file per day
        for(ParsedFileLogItem parsedLogItem : parsedFileLogItems) {

            if(lastParsedFileLogItemsDate != null) {
                // For items dated day A, A, then B, the two A lines are written to file A when the
                // B item is reached, and the B line stays in stringSB for the final write.
                if (fileSimpleDateFormat.format(parsedLogItem.getDate()).compareTo(fileSimpleDateFormat.format(lastParsedFileLogItemsDate)) > 0) {
                    writeStringToFile(this.fileDirPath + "/" + fileSimpleDateFormat.format(lastParsedFileLogItemsDate), stringSB.toString());
                    stringSB = new StringBuilder();
                }
            }

            // The tracked day only moves forward: an item whose day is earlier than it joins the
            // current chunk without changing it.
            if(lastParsedFileLogItemsDate == null || fileSimpleDateFormat.format(parsedLogItem.getDate()).compareTo(fileSimpleDateFormat.format(lastParsedFileLogItemsDate)) > 0) {
                lastParsedFileLogItemsDate = parsedLogItem.getDate();
            }

            stringSB.append(parsedLogItem.getContent()).append("\n");
        }

        if(stringSB.length() > 0) {
            // The remaining chunk is named from the current date at write time, not from the
            // items' own dates.
            writeStringToFile(this.fileDirPath + "/" +  fileSimpleDateFormat.format(Calendar.getInstance().getTime()), stringSB.toString());
        }

        // The buffer is emptied even when a write failed, so those lines are not retried.
        parsedFileLogItems.clear();

        // With encryption on, refreshAesKey runs after every flush, including ones that wrote
        // nothing; its failures are only printed.
        if(this.logConfiguration.isEncryptionEnabled()) {
            try {
                aesrsaCrypt.refreshAesKey();
            }
            catch (Exception e) {
                if(this.logConfiguration.isDeepLogEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens in append mode and creates the file when absent, so several flushes on the same day
     * accumulate in one file; any I/O error is only printed under deep logging.
     */
    private void writeStringToFile(String fileName, String text) {
        File file = new File(fileName);
        try{
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(text);
            myOutWriter.close();
            fOut.close();
        }
        catch (Exception e) {
            if(this.logConfiguration.isDeepLogEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Names are sorted descending, so the first file has the greatest yyyyMMdd name and parses to
     * midnight of that day; a name that fails to parse leaves the field unset.
     */
    private void extractFileLastDate() {

        List<File> files = Utils.getAllFilesInDir(fileDirPath);
        if(files == null || files.isEmpty()) {
            writeToFileLastDate = Calendar.getInstance().getTime();
        }
        else {

            if (files.size() > 1) {
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file2.getName().compareTo(file1.getName());
                    }
                });
            }

            try{
                writeToFileLastDate = fileSimpleDateFormat.parse(files.get(0).getName());
            }
            catch (Exception e) {
                if(this.logConfiguration.isDeepLogEnabled()) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * The hook flushes only while running is still true, that is before stop was called, and it
     * runs on the hook thread rather than the worker.
     */
    private void addShutdownHook() {

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {

                if(running.get()) {

                    if(logConfiguration.isDeepLogEnabled()) {
                        Log.d(appName, "[FileLogHelper] Shutdown hook...");
                    }

                    writeToFile();
                }

            }
        });
    }

    /**
     * Keeps the numberToSave files with the greatest names, which for yyyyMMdd names are the
     * latest days, and deletes the rest; with five files and numberToSave 3, the files at sorted
     * indices 3 and 4 are deleted. Nothing is deleted when the count is not above numberToSave.
     */
    public void deleteAllFilesExceptOfLast(int numberToSave)
    {
        List<File> files = Utils.getAllFilesInDir(fileDirPath);
        if(files != null && files.size() > numberToSave) {

            if (files.size() > 1) {
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file2.getName().compareTo(file1.getName());
                    }
                });
            }

            for(int i = numberToSave; i < files.size();i++) {
                files.get(i).delete();
            }

        }
    }

    /**
     * Pairs the item date, used for day grouping, with the final line text, encrypted or plain.
     */
    class ParsedFileLogItem {

        private Date date;
        private String content;

        public ParsedFileLogItem(Date date, String content) {
            this.date = date;
            this.content = content;
        }

        public Date getDate() {
            return date;
        }

        public String getContent() {
            return content;
        }

    }
}
