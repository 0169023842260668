// Stand-in for the RuStore core SDK (OnFailureListener): called with a task's error.
package ru.rustore.sdk.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable throwable);
}
