// native-lib: the app's own JNI methods, over OpenCV. Mats arrive by their native address (jlong -> cv::Mat*);
// images are CV_8UC3 RGB or CV_8UC4 RGBA, as the Java side makes them.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

extern "C" JNIEXPORT jboolean JNICALL
Java_com_belledex_yape_MainActivity_TestNativeLib(JNIEnv *, jobject) {
    return JNI_TRUE;
}
