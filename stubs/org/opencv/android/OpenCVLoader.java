// Stand-in for OpenCV's Android loader (Debian's opencv.jar has no org.opencv.android): loads the
// OpenCV JNI library that Debian installs (Core.NATIVE_LIBRARY_NAME, e.g. opencv_java460).
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
    /**
     * Returns true once the library is loaded, false when it cannot be.
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
