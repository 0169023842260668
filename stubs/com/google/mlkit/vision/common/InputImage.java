// Stand-in for ML Kit (InputImage): holds the Bitmap to analyse. The app only passes rotation 0,
// and the stand-in does not rotate.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap mBitmap;

    private InputImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    /** Read by the subject segmenter stand-in. */
    public Bitmap getBitmapInternal() {
        return mBitmap;
    }
}
