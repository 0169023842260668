// JNI methods of the geometry tools (rotate, crop, horizon, perspective, mirror, resize, measure). Only the
// perspective tool has a native method; the others work in Java.
#include "common.hpp"

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// At a tilt of ±100 the narrowed edge loses this part of its length on each side.
const float kMaxInset = 0.25f;

// Keystone correction. vert > 0 widens the top edge (verticals that lean together towards the top stand
// straight), vert < 0 the bottom one; horiz > 0 heightens the right edge, horiz < 0 the left one. The
// source quad lies inside the image, so the output (same size) has no empty borders.
void keystone(const cv::Mat &src, cv::Mat &dst, int vert, int horiz, bool grid, bool finalRender) {
    float w = (float) src.cols, h = (float) src.rows;
    cv::Mat out;
    if (vert == 0 && horiz == 0) {
        out = src.clone();
    } else {
        float a = kMaxInset * w * std::min(std::abs(vert), 100) / 100.f;
        float b = kMaxInset * h * std::min(std::abs(horiz), 100) / 100.f;
        float top = vert > 0 ? a : 0.f, bottom = vert < 0 ? a : 0.f;
        float right = horiz > 0 ? b : 0.f, left = horiz < 0 ? b : 0.f;
        cv::Point2f from[4] = {{top, left}, {w - top, right}, {w - bottom, h - right}, {bottom, h - left}};
        cv::Point2f to[4] = {{0.f, 0.f}, {w, 0.f}, {w, h}, {0.f, h}};
        cv::Mat m = cv::getPerspectiveTransform(from, to);
        cv::warpPerspective(src, out, m, src.size(), finalRender ? cv::INTER_CUBIC : cv::INTER_LINEAR,
                            cv::BORDER_REPLICATE);
    }
    if (grid) {
        // A guide of ninths, to line verticals and horizontals up against.
        cv::Scalar white = cv::Scalar::all(255);
        for (int i = 1; i < 9; i++) {
            int x = (int) (w * i / 9.f), y = (int) (h * i / 9.f);
            cv::line(out, cv::Point(x, 0), cv::Point(x, out.rows - 1), white, 1);
            cv::line(out, cv::Point(0, y), cv::Point(out.cols - 1, y), white, 1);
        }
    }
    out.copyTo(dst);
}

}  // namespace

extern "C" {

// mx is the vertical tilt and my the horizontal one (PerspectiveTool passes mVert, mHoriz), -100..100;
// drawGrid draws the guide in previews; finalRender is set only for the full-size result.
JNIEXPORT void JNICALL TOOL(PerspectiveTool_WarpPerspective)(JNIEnv *, jobject, jlong input, jlong output, jint mx,
                                                             jint my, jboolean drawGrid, jboolean finalRender) {
    keystone(mat(input), mat(output), mx, my, drawGrid, finalRender);
}

}  // extern "C"
