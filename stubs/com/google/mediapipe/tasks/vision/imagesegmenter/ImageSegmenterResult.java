// Stand-in for MediaPipe Tasks Vision (ImageSegmenterResult): the category mask of one picture.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;

import java.util.Optional;

public class ImageSegmenterResult {
    private final Optional<MPImage> mCategoryMask;

    ImageSegmenterResult(Optional<MPImage> categoryMask) {
        mCategoryMask = categoryMask;
    }

    public Optional<MPImage> categoryMask() {
        return mCategoryMask;
    }
}
