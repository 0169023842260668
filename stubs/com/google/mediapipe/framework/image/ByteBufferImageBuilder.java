// Stand-in for MediaPipe (ByteBufferImageBuilder): wraps a one-byte-per-pixel buffer as an MPImage;
// the image segmenter stand-in builds its category mask with it. (The real builder also takes an
// image format; only single-channel masks are built here.)
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public class ByteBufferImageBuilder {
    private final ByteBuffer mBuffer;
    private final int mWidth;
    private final int mHeight;

    public ByteBufferImageBuilder(ByteBuffer byteBuffer, int width, int height) {
        mBuffer = byteBuffer;
        mWidth = width;
        mHeight = height;
    }

    public MPImage build() {
        return new MPImage(null, mBuffer, mWidth, mHeight);
    }
}
