// Stand-in for the RuStore core SDK (Task): an already finished task. As with the real one, each
// listener is called later on the main looper, never from inside addOn...Listener.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Throwable mError;

    private Task(T result, Throwable error) {
        mResult = result;
        mError = error;
    }

    /** Used by the other RuStore stand-ins to answer with a result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** Used by the other RuStore stand-ins to answer with an error. */
    public static <T> Task<T> forError(Throwable error) {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (mError == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (mError != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(mError));
        }
        return this;
    }
}
