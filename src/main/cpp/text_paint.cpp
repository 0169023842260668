// PaintTool's natives: the coloured brush stamp and the painted-coverage mask of the paint layer.
#include "common.hpp"

extern "C" {

// The stamp in place: RGB := (r, g, b); alpha := the shape's own alpha (its coverage) · alpha / 255.
JNIEXPORT void JNICALL Java_com_belledex_yape_tools_PaintTool_MakeBrushStroke(JNIEnv *, jobject, jlong bmp, jlong r, jlong g,
                                                                          jlong b, jlong alpha) {
    cv::Mat &stamp = mat(bmp);
    if (stamp.channels() != 4)
        return;
    float k = std::min(std::max((float) alpha, 0.f), 255.f) / 255.f;
    for (int y = 0; y < stamp.rows; y++) {
        uchar *p = stamp.ptr<uchar>(y);
        for (int x = 0; x < stamp.cols; x++, p += 4) {
            p[0] = cv::saturate_cast<uchar>(r);
            p[1] = cv::saturate_cast<uchar>(g);
            p[2] = cv::saturate_cast<uchar>(b);
            p[3] = cv::saturate_cast<uchar>(p[3] * k);
        }
    }
}

// mask (CV_8UC1, zeroed) := 255 where the RGBA layer has any coverage (alpha > 0).
JNIEXPORT void JNICALL Java_com_belledex_yape_tools_PaintTool_GetMaskFromImage(JNIEnv *, jobject, jlong img, jlong mask) {
    cv::Mat a = alphaOf(mat(img));
    cv::Mat &m = mat(mask);
    cv::threshold(a, m, 0, 255, cv::THRESH_BINARY);
}

}  // extern "C"
