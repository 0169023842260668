// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): an already finished
// task, made with Tasks.forResult/forException. As with the real one, each listener is called later
// on the main looper, never from inside addOn...Listener.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /** Like the real task, throws (wrapping the failure) when the task did not succeed. */
    public TResult getResult() {
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(mException));
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
