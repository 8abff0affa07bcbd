// Stand-in for Google Play services Tasks: the result of an asynchronous operation, as used by the push token and in-app update calls.
package com.google.android.gms.tasks;

/**
 * Result of an operation. Listeners added to a complete task are called on the main thread.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
