// Stand-in for MediaPipe Tasks (OutputHandler): only its ResultListener type, which receives a
// task's result together with the input it was computed from.
package com.google.mediapipe.tasks.core;

public final class OutputHandler {
    private OutputHandler() {
    }

    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
