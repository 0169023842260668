// Helpers shared by native-lib's JNI methods. Images are CV_8UC3 RGB or CV_8UC4 RGBA; a Mat may be a ROI.
#pragma once

#include <jni.h>
#include <algorithm>
#include <cmath>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

inline cv::Mat &mat(jlong addr) {
    return *reinterpret_cast<cv::Mat *>(addr);
}

// Box-blurs twice (close to a Gaussian) with a window of about `strength` pixels; 0 copies.
inline void blurImage(const cv::Mat &in, cv::Mat &out, cv::Mat &tmp, long strength) {
    if (strength <= 0) {
        in.copyTo(out);
        return;
    }
    int k = (int) strength | 1;
    cv::blur(in, tmp, cv::Size(k, k), cv::Point(-1, -1), cv::BORDER_REFLECT);
    cv::blur(tmp, out, cv::Size(k, k), cv::Point(-1, -1), cv::BORDER_REFLECT);
}

// Scales by `scale` and turns by `angle` degrees (clockwise on screen) into the turned bounding box; what
// falls outside the source is 0 (transparent for RGBA). At scale 1, angle 0 the result is an exact copy.
inline void warpScaleRotate(const cv::Mat &src, cv::Mat &dst, float scale, float angle, int interpolation) {
    if (std::fabs(scale - 1.f) < 1e-6f && std::fmod(std::fabs(angle), 360.f) < 1e-6f) {
        src.copyTo(dst);
        return;
    }
    cv::Point2f c(src.cols / 2.f, src.rows / 2.f);
    cv::Mat m = cv::getRotationMatrix2D(c, -angle, scale);
    cv::Rect2f box = cv::RotatedRect(c, cv::Size2f(src.cols * scale, src.rows * scale), angle).boundingRect2f();
    int w = std::max(1, (int) std::lround(box.width)), h = std::max(1, (int) std::lround(box.height));
    m.at<double>(0, 2) += w / 2.0 - c.x;
    m.at<double>(1, 2) += h / 2.0 - c.y;
    cv::Mat out;
    cv::warpAffine(src, out, m, cv::Size(w, h), interpolation, cv::BORDER_CONSTANT, cv::Scalar::all(0));
    dst = out;
}

// Blends fg (its mask weighted by opacity/100) onto out, fg centred at (cx, cy) of out; clipped to out.
// fg and out may differ in channel count (RGB/RGBA): the common colour channels are blended, and an alpha
// channel of out takes the blend of fg's alpha (or 255) too.
inline void blendAt(cv::Mat &out, const cv::Mat &fg, const cv::Mat &mask, int cx, int cy, int opacity) {
    int x0 = cx - fg.cols / 2, y0 = cy - fg.rows / 2;
    cv::Rect dstRect = cv::Rect(x0, y0, fg.cols, fg.rows) & cv::Rect(0, 0, out.cols, out.rows);
    if (dstRect.empty())
        return;
    cv::Rect srcRect(dstRect.x - x0, dstRect.y - y0, dstRect.width, dstRect.height);
    int fc = fg.channels(), oc = out.channels();
    float k = std::min(std::max(opacity, 0), 100) / 100.f;
    for (int y = 0; y < dstRect.height; y++) {
        const uchar *f = fg.ptr<uchar>(srcRect.y + y) + srcRect.x * fc;
        const uchar *m = mask.ptr<uchar>(srcRect.y + y) + srcRect.x;
        uchar *o = out.ptr<uchar>(dstRect.y + y) + dstRect.x * oc;
        for (int x = 0; x < dstRect.width; x++, f += fc, o += oc) {
            float a = m[x] / 255.f * k;
            if (a <= 0.f)
                continue;
            for (int ch = 0; ch < 3; ch++)
                o[ch] = cv::saturate_cast<uchar>(o[ch] * (1.f - a) + f[ch] * a);
            if (oc == 4)
                o[3] = cv::saturate_cast<uchar>(o[3] * (1.f - a) + (fc == 4 ? f[3] : 255) * a);
        }
    }
}

// The alpha channel of an RGBA image (all 255 for RGB).
inline cv::Mat alphaOf(const cv::Mat &rgba) {
    if (rgba.channels() < 4)
        return cv::Mat(rgba.size(), CV_8UC1, cv::Scalar(255));
    cv::Mat a;
    cv::extractChannel(rgba, a, 3);
    return a;
}

// Darkens (radius > 0) or lightens (radius < 0) towards the corners (elliptic falloff) or towards the left and
// right sides; |radius| is the strength, 0 leaves the image as it is.
inline void vignette(const cv::Mat &in, cv::Mat &out, float radius, bool fromCorners) {
    in.copyTo(out);
    if (radius == 0.f)
        return;
    int ch = out.channels();
    float cx = (out.cols - 1) / 2.f, cy = (out.rows - 1) / 2.f;
    for (int y = 0; y < out.rows; y++) {
        uchar *p = out.ptr<uchar>(y);
        float dy = cy > 0 ? (y - cy) / cy : 0.f;
        for (int x = 0; x < out.cols; x++, p += ch) {
            float dx = cx > 0 ? (x - cx) / cx : 0.f;
            float d = fromCorners ? std::sqrt(dx * dx + dy * dy) / std::sqrt(2.f) : std::fabs(dx);
            float f = d * d * std::fabs(radius);
            for (int c = 0; c < 3; c++) {
                float v = p[c];
                v = radius > 0 ? v * (1.f - std::min(f, 1.f)) : v + (255.f - v) * std::min(f, 1.f);
                p[c] = cv::saturate_cast<uchar>(v);
            }
        }
    }
}
