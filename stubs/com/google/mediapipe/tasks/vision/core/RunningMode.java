// Stand-in for MediaPipe Tasks Vision (RunningMode): the app segments single images only.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
