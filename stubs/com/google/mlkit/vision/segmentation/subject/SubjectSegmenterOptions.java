// Stand-in for ML Kit subject segmentation (SubjectSegmenterOptions): which outputs to produce;
// the app asks only for the foreground confidence mask.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmenterOptions {
    final boolean mForegroundConfidenceMask;

    private SubjectSegmenterOptions(boolean foregroundConfidenceMask) {
        mForegroundConfidenceMask = foregroundConfidenceMask;
    }

    public static class Builder {
        private boolean mForegroundConfidenceMask = false;

        public Builder enableForegroundConfidenceMask() {
            mForegroundConfidenceMask = true;
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions(mForegroundConfidenceMask);
        }
    }
}
