// Stand-in for ML Kit subject segmentation (SubjectSegmentationResult): the foreground confidence
// mask of one picture (null when it was not asked for).
package com.google.mlkit.vision.segmentation.subject;

import java.nio.FloatBuffer;

public class SubjectSegmentationResult {
    private final FloatBuffer mForegroundConfidenceMask;

    SubjectSegmentationResult(FloatBuffer foregroundConfidenceMask) {
        mForegroundConfidenceMask = foregroundConfidenceMask;
    }

    public FloatBuffer getForegroundConfidenceMask() {
        return mForegroundConfidenceMask;
    }
}
