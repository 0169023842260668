// Stand-in for MediaPipe Tasks (BaseOptions): holds the model asset path; the stand-in segmenter
// never opens it.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private final String mModelAssetPath;

    private BaseOptions(String modelAssetPath) {
        mModelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mModelAssetPath;

        private Builder() {
        }

        public Builder setModelAssetPath(String modelAssetPath) {
            mModelAssetPath = modelAssetPath;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(mModelAssetPath);
        }
    }
}
