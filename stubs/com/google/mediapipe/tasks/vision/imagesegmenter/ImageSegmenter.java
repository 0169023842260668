// Stand-in for MediaPipe Tasks Vision (ImageSegmenter): the selfie model cannot run here, and the
// model asset is only a placeholder that is never opened. segmentWithResultListener instead
// computes the mask from the picture's own pixels (standin.ForegroundMask) and hands it to the
// result listener at once, on the calling thread, as the real IMAGE mode does. The category mask
// has one byte per pixel, row by row, at the input's size: 0 for foreground, 255 for background.
// A failure while computing goes to the error listener.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.ByteBufferImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.nio.ByteBuffer;
import java.util.Optional;

import standin.ForegroundMask;

public class ImageSegmenter {
    private final ImageSegmenterOptions mOptions;

    private ImageSegmenter(ImageSegmenterOptions options) {
        mOptions = options;
    }

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
        return new ImageSegmenter(options);
    }

    public void segmentWithResultListener(MPImage image) {
        ImageSegmenterResult result;
        try {
            Optional<MPImage> categoryMask = Optional.empty();
            if (mOptions.mOutputCategoryMask) {
                categoryMask = Optional.of(categoryMask(BitmapExtractor.extract(image)));
            }
            result = new ImageSegmenterResult(categoryMask);
        } catch (RuntimeException e) {
            if (mOptions.mErrorListener == null) {
                throw e;
            }
            mOptions.mErrorListener.onError(e);
            return;
        }
        mOptions.mResultListener.run(result, image);
    }

    public void close() {
    }

    private static MPImage categoryMask(Bitmap bitmap) {
        boolean[] foreground = ForegroundMask.compute(bitmap);
        ByteBuffer buffer = ByteBuffer.allocateDirect(foreground.length);
        for (boolean fg : foreground) {
            buffer.put(fg ? (byte) 0 : (byte) 255);
        }
        buffer.rewind();
        return new ByteBufferImageBuilder(buffer, bitmap.getWidth(), bitmap.getHeight()).build();
    }

    public static class ImageSegmenterOptions {
        final boolean mOutputCategoryMask;
        final OutputHandler.ResultListener<ImageSegmenterResult, MPImage> mResultListener;
        final ErrorListener mErrorListener;

        private ImageSegmenterOptions(Builder builder) {
            mOutputCategoryMask = builder.mOutputCategoryMask;
            mResultListener = builder.mResultListener;
            mErrorListener = builder.mErrorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean mOutputCategoryMask = false;
            private OutputHandler.ResultListener<ImageSegmenterResult, MPImage> mResultListener;
            private ErrorListener mErrorListener;

            private Builder() {
            }

            /** Accepted but not read: no model is loaded. */
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setOutputCategoryMask(boolean outputCategoryMask) {
                mOutputCategoryMask = outputCategoryMask;
                return this;
            }

            /** Accepted but not read: the stand-in produces no confidence masks. */
            public Builder setOutputConfidenceMasks(boolean outputConfidenceMasks) {
                return this;
            }

            /** Accepted but not read: every call is handled as IMAGE mode. */
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setResultListener(OutputHandler.ResultListener<ImageSegmenterResult, MPImage> resultListener) {
                mResultListener = resultListener;
                return this;
            }

            public Builder setErrorListener(ErrorListener errorListener) {
                mErrorListener = errorListener;
                return this;
            }

            public ImageSegmenterOptions build() {
                return new ImageSegmenterOptions(this);
            }
        }
    }
}
