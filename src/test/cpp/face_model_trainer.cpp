// Test helper: trains a small FacemarkLBF landmark model with OpenCV's face module (its training calls have no
// Java binding), from images and 68-point landmark sets that the test makes, each with its face box.
#include <jni.h>
#include <opencv2/face.hpp>
#include <vector>

namespace {

// The face detector of the training: the box that the test gives for the current image.
bool givenBox(cv::InputArray, cv::OutputArray faces, void *box) {
    cv::Mat(std::vector<cv::Rect>{*static_cast<cv::Rect *>(box)}).copyTo(faces);
    return true;
}

}  // namespace

// images: Mat addresses (grey or RGB); marks: Mat addresses of 68x2 CV_32F x, y; boxes: x, y, width, height a face.
extern "C" JNIEXPORT void JNICALL Java_com_belledex_yape_FaceToolsTest_trainFacemarks(
        JNIEnv *env, jclass, jlongArray images, jlongArray marks, jintArray boxes, jstring modelPath) {
    try {
    const char *path = env->GetStringUTFChars(modelPath, nullptr);
    cv::face::FacemarkLBF::Params params;
    params.model_filename = path;
    params.verbose = false;
    params.stages_n = 1;
    params.tree_n = 1;
    params.tree_depth = 2;
    params.initShape_n = 2;
    env->ReleaseStringUTFChars(modelPath, path);
    cv::Ptr<cv::face::FacemarkLBF> facemark = cv::face::FacemarkLBF::create(params);
    cv::Rect box;
    facemark->setFaceDetector(givenBox, &box);

    jsize n = env->GetArrayLength(images);
    std::vector<jlong> img(n), mark(n);
    std::vector<jint> b(4 * n);
    env->GetLongArrayRegion(images, 0, n, img.data());
    env->GetLongArrayRegion(marks, 0, n, mark.data());
    env->GetIntArrayRegion(boxes, 0, 4 * n, b.data());
    for (jsize i = 0; i < n; i++) {
        box = cv::Rect(b[4 * i], b[4 * i + 1], b[4 * i + 2], b[4 * i + 3]);
        cv::Mat m = *reinterpret_cast<cv::Mat *>(mark[i]);
        std::vector<cv::Point2f> points;
        for (int k = 0; k < m.rows; k++)
            points.emplace_back(m.at<float>(k, 0), m.at<float>(k, 1));
        facemark->addTrainingSample(*reinterpret_cast<cv::Mat *>(img[i]), points);
    }
    facemark->training();
    } catch (const std::exception &e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    }
}
