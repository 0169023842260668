// Stand-in for Google Play services Tasks (OnCompleteListener): called with the finished task,
// whether it succeeded or failed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
