// Stand-in for Google Play services Tasks: a Task that is already complete, with either a result or an exception.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Complete from construction. Each listener added is posted once to the main looper; success
 * listeners are posted only when the task succeeded.
 */
public final class CompletedTask<TResult> extends Task<TResult> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean successful;
    private final TResult result;
    private final Exception exception;

    private CompletedTask(boolean successful, TResult result, Exception exception) {
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> CompletedTask<TResult> withResult(TResult result) {
        return new CompletedTask<>(true, result, null);
    }

    public static <TResult> CompletedTask<TResult> withException(Exception exception) {
        return new CompletedTask<>(false, null, exception);
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Throws the task's exception, wrapped, when the task failed.
     */
    @Override
    public TResult getResult() {
        if (!successful) {
            // A failed task throws IllegalStateException here, unlike Play services, which throws
            // RuntimeExecutionException.
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        handler.post(() -> listener.onComplete(this));
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) {
            handler.post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
