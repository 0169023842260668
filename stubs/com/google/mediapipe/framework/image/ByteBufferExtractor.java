// Stand-in for MediaPipe (ByteBufferExtractor): gives a read-only view, from the start, of a
// buffer-backed MPImage's bytes.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {
    }

    public static ByteBuffer extract(MPImage image) {
        if (image.mBuffer == null) {
            throw new IllegalArgumentException("MPImage is not backed by a ByteBuffer");
        }
        ByteBuffer buffer = image.mBuffer.asReadOnlyBuffer();
        buffer.rewind();
        return buffer;
    }
}
