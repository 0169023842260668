// Stand-in for MediaPipe (MPImage): an image held either as a Bitmap (the segmenter's input) or as
// a one-byte-per-pixel ByteBuffer (the segmenter's category mask).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class MPImage {
    final Bitmap mBitmap;
    final ByteBuffer mBuffer;
    private final int mWidth;
    private final int mHeight;

    MPImage(Bitmap bitmap, ByteBuffer buffer, int width, int height) {
        mBitmap = bitmap;
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
