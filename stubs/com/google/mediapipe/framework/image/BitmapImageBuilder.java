// Stand-in for MediaPipe (BitmapImageBuilder): wraps a Bitmap as an MPImage.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap mBitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(mBitmap, null, mBitmap.getWidth(), mBitmap.getHeight());
    }
}
