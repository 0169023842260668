// Stand-in for MediaPipe (BitmapExtractor): gives the Bitmap of a bitmap-backed MPImage; the image
// segmenter stand-in reads its input with it.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {
    }

    public static Bitmap extract(MPImage image) {
        if (image.mBitmap == null) {
            throw new IllegalArgumentException("MPImage is not backed by a Bitmap");
        }
        return image.mBitmap;
    }
}
