/*
 * Keeps the most recent log items in memory, up to a fixed capacity, for later reading. Producers
 * add items to a concurrent queue from any thread; a background thread moves them into the bounded
 * list, evicting the oldest, and applies clear requests. Readers take logItemsLock, the same lock
 * the worker holds for each insertion and for the clear, so each read sees a consistent list. stop
 * waits on a semaphore the worker releases after leaving its loop.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;
import android.util.Log;

import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryLogHelper implements Runnable {

    /**
     * Number of items kept by the constructor that takes no capacity.
     */
    public static final int DEFAULT_CAPACITY = 10000;
    private static final int DEFAULT_SLEEP_INTERVAL = 100;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private final AtomicBoolean clearEnabled = new AtomicBoolean(false);

    private Thread thread;
    private ConcurrentLinkedQueue<LogItem> logQueue = new ConcurrentLinkedQueue<>();
    Semaphore stopSemaphore = new Semaphore(0);
    /**
     * Guards logItems, which the worker changes while reader methods iterate it.
     */
    private final Object logItemsLock = new Object();

    private String packageName = "";
    private String appName = "noAppName";
    /**
     * Ordered oldest first.
     */
    private LinkedList<LogItem> logItems = new LinkedList<>();
    private LogConfiguration logConfiguration;
    private int capacity;
    private int sleepInterval;

    public MemoryLogHelper(Context context, LogConfiguration logConfiguration, int capacity, int sleepInterval) {
        this.packageName = context.getPackageName();
        this.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        this.logConfiguration = logConfiguration;
        this.capacity = capacity;
        this.sleepInterval = sleepInterval;
    }

    public MemoryLogHelper(Context context, LogConfiguration logConfiguration) {
        this(context, logConfiguration, DEFAULT_CAPACITY, DEFAULT_SLEEP_INTERVAL);
    }

    public MemoryLogHelper(Context context, LogConfiguration logConfiguration, int capacity) {
        this(context, logConfiguration, capacity, DEFAULT_SLEEP_INTERVAL);
    }

    public void start() {

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[MemoryLogHelper] Starting..");
        }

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

    /**
     * Returns each held item passed through LogItem.copyOf, in a new list, oldest first.
     */
    public LinkedList<LogItem> getList() {
        synchronized (logItemsLock)
        {
            LinkedList<LogItem> logItemList = new LinkedList<>();

            for (LogItem logItem : logItems) {
                logItemList.add(LogItem.copyOf(logItem));
            }

            return logItemList;
        }
    }

    /**
     * Formats every held item with its default toString, oldest first; formatting happens under
     * the lock, so the worker waits meanwhile.
     */
    public List<String> getLatestLogStringList() {
        synchronized (logItemsLock)
        {
            List<String> items = new ArrayList<>();

            for(LogItem logItem : logItems) {
                items.add(logItem.toString());
            }

            return items;
        }
    }

    /**
     * Forwards the six flags to LogItem's toString overload for each held item, oldest first.
     */
    public List<String> getLatestLogStringList(boolean includePriority, boolean includeTag, boolean includeFileAndLine, boolean includeProcessAndThread, boolean includeDateTime, boolean includeMessage) {
        synchronized (logItemsLock)
        {
            List<String> items = new ArrayList<>();

            for(LogItem logItem : logItems) {
                items.add(logItem.toString(includePriority, includeTag, includeFileAndLine, includeProcessAndThread, includeDateTime, includeMessage));
            }

            return items;
        }
    }

    /**
     * Only raises the flag; the worker empties the list after its next drain, so items queued
     * before that pass are discarded too.
     */
    public void clear() {
        clearEnabled.set(true);
    }

    /**
     * Waits until the worker leaves its loop and releases the semaphore; an interrupt while
     * waiting is only printed under deep logging.
     */
    public void stop() {
        running.set(false);

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[MemoryLogHelper] Stopping (1)...");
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

    @Override
    public void run() {

        while (running.get()) {

            if (sleepInterval > 0) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    System.out.println("MemoryLogHelper thread was interrupted, Failed to complete operation");
                }
            }

            LogItem logItem;
            do{
                logItem = logQueue.poll();
                if(logItem != null) {
                    // Each insertion takes the lock on its own, so readers can run between items
                    // of a single drain.
                    synchronized (logItemsLock)
                    {
                        // Ring buffer: drop the oldest item once capacity is reached
                        if(logItems.size() == capacity) {
                            // With capacity 3 holding A, B, C, adding D removes A and leaves B, C,
                            // D.
                            logItems.removeFirst();
                        }

                        logItems.addLast(logItem);
                    }
                }
            }
            while (logItem != null);

            // Checked after the drain, so the clear also removes what this pass just added.
            if(clearEnabled.get()) {
                synchronized (logItemsLock)
                {
                    logItems.clear();
                }
                clearEnabled.set(false);
            }
        }

        if(this.logConfiguration.isDeepLogEnabled()) {
            Log.d(appName, "[MemoryLogHelper] Stopping (2)...");
        }

        stopSemaphore.release();
    }
}
