// Stand-in for MediaPipe Tasks (ErrorListener): receives a task's error.
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
