// The filter adapters' JNI methods (PhotoFilters, InstaFilters, MovieFilters, DecolorizeFilters and
// ChristmasFilters): colour look-up tables and procedural looks. The adapters pass CV_8UC3 RGB Mats and a
// pre-allocated destination; an alpha channel, if any, is kept.
#include "common.hpp"

#define ADAPTER(name) Java_com_belledex_yape_adapters_##name

namespace {

inline float luma(const float *c) {
    return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
}

// S-shaped contrast curve on 0..255 (smoothstep).
inline float sCurve(float v) {
    float t = std::min(std::max(v / 255.f, 0.f), 1.f);
    return t * t * (3.f - 2.f * t) * 255.f;
}

// Calls f(rgb) on the colour channels of every pixel (as floats) and writes them to dst, saturated.
template <class F>
void eachPixel(const cv::Mat &src, cv::Mat &dst, F f) {
    dst.create(src.size(), src.type());
    int ch = src.channels();
    for (int y = 0; y < src.rows; y++) {
        const uchar *s = src.ptr<uchar>(y);
        uchar *d = dst.ptr<uchar>(y);
        for (int x = 0; x < src.cols; x++, s += ch, d += ch) {
            float c[3] = {(float) s[0], (float) s[1], (float) s[2]};
            f(c);
            for (int k = 0; k < 3; k++)
                d[k] = cv::saturate_cast<uchar>(c[k]);
            if (ch == 4)
                d[3] = s[3];
        }
    }
}

inline void saturate(float *c, float amount) {
    float l = luma(c);
    for (int k = 0; k < 3; k++)
        c[k] = l + (c[k] - l) * amount;
}

inline void contrast(float *c, float amount) {
    for (int k = 0; k < 3; k++)
        c[k] = 128.f + (c[k] - 128.f) * amount;
}

inline void sepia(float *c) {
    float r = c[0], g = c[1], b = c[2];
    c[0] = 0.393f * r + 0.769f * g + 0.189f * b;
    c[1] = 0.349f * r + 0.686f * g + 0.168f * b;
    c[2] = 0.272f * r + 0.534f * g + 0.131f * b;
}

void justCopy(jlong src, jlong dst) {
    mat(src).copyTo(mat(dst));
}

// lut: an n×n×n table laid out as an (n·n)×n strip, pixel (x = b·n + r, y = g) holding the output colour
// for the input (r, g, b)·255/(n-1). Nearest cell, or trilinear between the 8 surrounding cells when
// `smooth` (the adapters' high-quality flag).
void applyCubeLut(jlong srcAddr, jlong dstAddr, jlong lutAddr, bool smooth) {
    const cv::Mat &src = mat(srcAddr), &lut = mat(lutAddr);
    cv::Mat &dst = mat(dstAddr);
    int n = lut.rows, lc = lut.channels();
    if (n < 2 || lut.cols != n * n || lc < 3) {
        src.copyTo(dst);
        return;
    }
    int i0[256], i1[256];
    float w[256];
    for (int v = 0; v < 256; v++) {
        float pos = v * (n - 1) / 255.f;
        if (smooth) {
            i0[v] = std::min((int) pos, n - 1);
            i1[v] = std::min(i0[v] + 1, n - 1);
            w[v] = pos - i0[v];
        } else {
            i0[v] = i1[v] = (int) std::lround(pos);
            w[v] = 0.f;
        }
    }
    auto cell = [&](int r, int g, int b) { return lut.ptr<uchar>(g) + (b * n + r) * lc; };
    eachPixel(src, dst, [&](float *c) {
        int r = (int) c[0], g = (int) c[1], b = (int) c[2];
        float wr = w[r], wg = w[g], wb = w[b];
        float out[3] = {0.f, 0.f, 0.f};
        for (int corner = 0; corner < 8; corner++) {
            float k = ((corner & 1) ? wr : 1.f - wr) * ((corner & 2) ? wg : 1.f - wg) * ((corner & 4) ? wb : 1.f - wb);
            if (k <= 0.f)
                continue;
            const uchar *p = cell((corner & 1) ? i1[r] : i0[r], (corner & 2) ? i1[g] : i0[g], (corner & 4) ? i1[b] : i0[b]);
            for (int ch = 0; ch < 3; ch++)
                out[ch] += k * p[ch];
        }
        for (int ch = 0; ch < 3; ch++)
            c[ch] = out[ch];
    });
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_JustCopy)(JNIEnv *, jclass, jlong src, jlong dst) {
    justCopy(src, dst);
}

JNIEXPORT void JNICALL ADAPTER(InstaFiltersAdapter_JustCopy)(JNIEnv *, jclass, jlong src, jlong dst) {
    justCopy(src, dst);
}

JNIEXPORT void JNICALL ADAPTER(MovieFiltersAdapter_JustCopy)(JNIEnv *, jclass, jlong src, jlong dst) {
    justCopy(src, dst);
}

JNIEXPORT void JNICALL ADAPTER(DecolorizeFiltersAdapter_JustCopy)(JNIEnv *, jclass, jlong src, jlong dst) {
    justCopy(src, dst);
}

JNIEXPORT void JNICALL ADAPTER(ChristmasFiltersAdapter_JustCopy)(JNIEnv *, jclass, jlong src, jlong dst) {
    justCopy(src, dst);
}

JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_ApplyCubeLut)(JNIEnv *, jclass, jlong src, jlong dst, jlong lut, jboolean hq) {
    applyCubeLut(src, dst, lut, hq);
}

JNIEXPORT void JNICALL ADAPTER(InstaFiltersAdapter_ApplyCubeLut)(JNIEnv *, jclass, jlong src, jlong dst, jlong lut, jboolean hq) {
    applyCubeLut(src, dst, lut, hq);
}

JNIEXPORT void JNICALL ADAPTER(MovieFiltersAdapter_ApplyCubeLut)(JNIEnv *, jclass, jlong src, jlong dst, jlong lut, jboolean hq) {
    applyCubeLut(src, dst, lut, hq);
}

JNIEXPORT void JNICALL ADAPTER(DecolorizeFiltersAdapter_ApplyCubeLut)(JNIEnv *, jclass, jlong src, jlong dst, jlong lut, jboolean hq) {
    applyCubeLut(src, dst, lut, hq);
}

JNIEXPORT void JNICALL ADAPTER(ChristmasFiltersAdapter_ApplyCubeLut)(JNIEnv *, jclass, jlong src, jlong dst, jlong lut, jboolean hq) {
    applyCubeLut(src, dst, lut, hq);
}

// "Vignette": darkens towards the corners (radius 1 from the adapter).
JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_VignetteEffect)(JNIEnv *, jclass, jlong src, jlong dst, jfloat radius) {
    vignette(mat(src), mat(dst), radius, true);
}

// "Lomo": saturated colours, contrasty reds and greens, dark corners.
JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_LomoEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    cv::Mat &out = mat(dst);
    eachPixel(mat(src), out, [](float *c) {
        saturate(c, 1.4f);
        c[0] = sCurve(c[0]);
        c[1] = 0.5f * (c[1] + sCurve(c[1]));
    });
    vignette(out, out, 0.7f, true);
}

// "XPro" (cross processing): contrasty red and green, blue lifted in the shadows and lowered in the
// highlights (blue shadows, yellow highlights).
JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_XProEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    eachPixel(mat(src), mat(dst), [](float *c) {
        c[0] = sCurve(c[0]);
        c[1] = 0.3f * c[1] + 0.7f * sCurve(c[1]);
        c[2] = 48.f + c[2] * 0.6f;
    });
}

// "Bone": the brightness through OpenCV's bone colour map (bluish grey).
JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_BoneEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    cv::Mat ramp(1, 256, CV_8UC1), bgr;
    for (int v = 0; v < 256; v++)
        ramp.at<uchar>(0, v) = (uchar) v;
    cv::applyColorMap(ramp, bgr, cv::COLORMAP_BONE);
    eachPixel(mat(src), mat(dst), [&bgr](float *c) {
        const cv::Vec3b &m = bgr.at<cv::Vec3b>(0, cv::saturate_cast<uchar>(luma(c)));
        c[0] = m[2];
        c[1] = m[1];
        c[2] = m[0];
    });
}

// "Charcoal" (factor 3): each channel reduced to `factor` evenly spaced levels.
JNIEXPORT void JNICALL ADAPTER(PhotoFiltersAdapter_ColorReduction)(JNIEnv *, jclass, jlong src, jlong dst, jint factor) {
    float steps = (float) std::max(factor, 2) - 1.f;
    eachPixel(mat(src), mat(dst), [steps](float *c) {
        for (int k = 0; k < 3; k++)
            c[k] = std::round(c[k] * steps / 255.f) * 255.f / steps;
    });
}

// "1977": brighter, a little more contrast and saturation, a pink screen over it.
JNIEXPORT void JNICALL ADAPTER(InstaFiltersAdapter_Filter1977)(JNIEnv *, jclass, jlong src, jlong dst) {
    static const float tint[3] = {243.f, 106.f, 188.f};
    eachPixel(mat(src), mat(dst), [](float *c) {
        contrast(c, 1.1f);
        saturate(c, 1.3f);
        for (int k = 0; k < 3; k++) {
            float v = std::min(std::max(c[k] * 1.1f, 0.f), 255.f);
            float screen = 255.f - (255.f - v) * (255.f - tint[k]) / 255.f;
            c[k] = 0.7f * v + 0.3f * screen;
        }
    });
}

// "Brannan": half sepia, strong contrast, a violet "lighten" over it.
JNIEXPORT void JNICALL ADAPTER(InstaFiltersAdapter_BrannanFilter)(JNIEnv *, jclass, jlong src, jlong dst) {
    static const float tint[3] = {161.f, 44.f, 199.f};
    eachPixel(mat(src), mat(dst), [](float *c) {
        float s[3] = {c[0], c[1], c[2]};
        sepia(s);
        for (int k = 0; k < 3; k++)
            c[k] = 0.5f * (c[k] + std::min(s[k], 255.f));
        contrast(c, 1.4f);
        for (int k = 0; k < 3; k++) {
            float v = std::min(std::max(c[k], 0.f), 255.f);
            c[k] = 0.69f * v + 0.31f * std::max(v, tint[k]);
        }
    });
}

// "Grayscale": the brightness in all three channels.
JNIEXPORT void JNICALL ADAPTER(DecolorizeFiltersAdapter_GrayscaleEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    eachPixel(mat(src), mat(dst), [](float *c) {
        c[0] = c[1] = c[2] = luma(c);
    });
}

// "Sepia": the classic sepia tone matrix.
JNIEXPORT void JNICALL ADAPTER(DecolorizeFiltersAdapter_SepiaEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    eachPixel(mat(src), mat(dst), [](float *c) {
        sepia(c);
    });
}

// "Ansel": high-contrast black and white (the brightness through a steep S-curve).
JNIEXPORT void JNICALL ADAPTER(DecolorizeFiltersAdapter_AnselEffect)(JNIEnv *, jclass, jlong src, jlong dst) {
    eachPixel(mat(src), mat(dst), [](float *c) {
        c[0] = c[1] = c[2] = sCurve(sCurve(luma(c)));
    });
}

}  // extern "C"
