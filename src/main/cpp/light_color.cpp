// JNI methods of the light and colour tools: wheel adjustments (contrast, exposure, saturation, hue,
// temperature, sharpness, invert), night mode, vignette, white balance, duotone and the colour-splash repaint.
// Images are CV_8UC3 RGB or CV_8UC4 RGBA (alpha is kept as it is); a Mat may be a ROI.
#include "common.hpp"

#include <opencv2/ximgproc.hpp>

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// A 256-entry table with the channel count of img: colour channel c maps v to f(c, v), alpha stays.
template <class F>
void applyCurves(const cv::Mat &src, cv::Mat &dst, F f) {
    int ch = src.channels();
    cv::Mat lut(1, 256, CV_8UC(ch));
    for (int v = 0; v < 256; v++) {
        uchar *p = lut.ptr<uchar>(0) + v * ch;
        for (int c = 0; c < ch; c++)
            p[c] = c < 3 ? cv::saturate_cast<uchar>(f(c, v)) : (uchar) v;
    }
    cv::Mat out;
    cv::LUT(src, lut, out);
    out.copyTo(dst);
}

// Runs f on the RGB part of src into dst (src's type); an alpha channel is carried over from src.
template <class F>
void onRgb(const cv::Mat &src, cv::Mat &dst, F f) {
    cv::Mat rgb = src, out;
    if (src.channels() == 4)
        cv::cvtColor(src, rgb, cv::COLOR_RGBA2RGB);
    f(rgb, out);
    if (src.channels() == 4) {
        cv::Mat rgba;
        cv::cvtColor(out, rgba, cv::COLOR_RGB2RGBA);
        int fromTo[] = {3, 3};
        cv::mixChannels(&src, 1, &rgba, 1, fromTo, 1);
        out = rgba;
    }
    out.copyTo(dst);
}

float toLinear(float v) {
    return v <= 0.04045f ? v / 12.92f : std::pow((v + 0.055f) / 1.055f, 2.4f);
}

float toSrgb(float v) {
    return v <= 0.0031308f ? v * 12.92f : 1.055f * std::pow(v, 1.f / 2.4f) - 0.055f;
}

// Low-light enhancement: divides by a smoothed illumination map (max of R, G, B), so dark regions are
// lifted and bright ones kept; flash tames the highlights, enhance adds local contrast.
void enhanceLowLight(const cv::Mat &rgb, cv::Mat &out, bool enhance, bool flash) {
    cv::Mat img;
    rgb.convertTo(img, CV_32FC3, 1 / 255.0);
    std::vector<cv::Mat> ch;
    cv::split(img, ch);
    cv::Mat t = cv::max(cv::max(ch[0], ch[1]), ch[2]);

    // The map is smoothed, edge-aware, on a copy whose longer side is at most 512.
    double s = std::min(1.0, 512.0 / std::max(rgb.cols, rgb.rows));
    cv::Mat small, smooth;
    cv::resize(t, small, cv::Size(), s, s, cv::INTER_AREA);
    int r = std::max(2, std::min(small.cols, small.rows) / 40);
    cv::ximgproc::guidedFilter(small, small, smooth, r, 0.01);
    cv::resize(smooth, t, t.size(), 0, 0, cv::INTER_LINEAR);
    t = cv::max(t, 0.04f);
    cv::pow(t, 0.8, t);

    for (auto &c : ch) {
        cv::divide(c, t, c);
        if (flash) {
            // Highlights (where the map is near 1) are pulled down by up to a quarter.
            cv::Mat k = 1.f - 0.25f * cv::min(cv::max((t - 0.6f) / 0.4f, 0.f), 1.f);
            cv::multiply(c, k, c);
        }
    }
    cv::merge(ch, img);
    img.convertTo(out, CV_8UC3, 255.0);

    if (enhance) {
        cv::Mat lab;
        cv::cvtColor(out, lab, cv::COLOR_RGB2Lab);
        std::vector<cv::Mat> l;
        cv::split(lab, l);
        cv::createCLAHE(2.0, cv::Size(8, 8))->apply(l[0], l[0]);
        cv::merge(l, lab);
        cv::cvtColor(lab, out, cv::COLOR_Lab2RGB);
    }
}

// Per-channel gains that make `ref` neutral (its strongest channel stays as it is).
cv::Vec3f neutralGains(cv::Vec3f ref) {
    float top = std::max(ref[0], std::max(ref[1], ref[2]));
    cv::Vec3f g;
    for (int c = 0; c < 3; c++)
        g[c] = ref[c] > 0.5f ? top / ref[c] : 1.f;
    return g;
}

// Tones of the duotone buttons r, g, b (as the swatches show them).
const cv::Vec3f kTones[3] = {{229, 57, 53}, {67, 160, 71}, {30, 136, 229}};

}  // namespace

extern "C" {

// Contrast around mid-grey: factor (100 + percent) / 100, so -100 is flat grey and 100 doubles it.
JNIEXPORT void JNICALL TOOL(ContrastTool_ChangeContrast)(JNIEnv *, jobject, jlong ori, jlong out, jfloat percent) {
    float f = (100.f + percent) / 100.f;
    applyCurves(mat(ori), mat(out), [f](int, int v) { return (v - 127.5f) * f + 127.5f; });
}

// Exposure in linear light: fraction / 50 stops (-100..100 is -2..+2 EV).
JNIEXPORT void JNICALL TOOL(ExposureTool_ChangeExposure)(JNIEnv *, jobject, jlong src, jlong dst, jfloat fraction) {
    if (fraction == 0.f) {
        mat(src).copyTo(mat(dst));
        return;
    }
    float gain = std::pow(2.f, fraction / 50.f);
    applyCurves(mat(src), mat(dst), [gain](int, int v) {
        return 255.f * toSrgb(std::min(1.f, toLinear(v / 255.f) * gain));
    });
}

// Moves every colour away from (or towards) its grey by 1 + value / 128: -128 is grey.
JNIEXPORT void JNICALL TOOL(SaturationTool_ChangeSaturation)(JNIEnv *, jobject, jlong src, jlong dst, jfloat value) {
    const cv::Mat &in = mat(src);
    cv::Mat out(in.size(), in.type());
    float k = 1.f + value / 128.f;
    int ch = in.channels();
    for (int y = 0; y < in.rows; y++) {
        const uchar *p = in.ptr<uchar>(y);
        uchar *o = out.ptr<uchar>(y);
        for (int x = 0; x < in.cols; x++, p += ch, o += ch) {
            float g = 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
            for (int c = 0; c < 3; c++)
                o[c] = cv::saturate_cast<uchar>(g + (p[c] - g) * k);
            if (ch == 4)
                o[3] = p[3];
        }
    }
    out.copyTo(mat(dst));
}

// Turns the hue by val in OpenCV units (0..180 is the full circle).
JNIEXPORT void JNICALL TOOL(HueTool_ChangeHue)(JNIEnv *, jobject, jlong src, jlong dest, jfloat val) {
    int shift = ((int) std::lround(val) % 180 + 180) % 180;
    if (shift == 0) {
        mat(src).copyTo(mat(dest));
        return;
    }
    onRgb(mat(src), mat(dest), [shift](const cv::Mat &rgb, cv::Mat &out) {
        cv::Mat hsv;
        cv::cvtColor(rgb, hsv, cv::COLOR_RGB2HSV);
        for (int y = 0; y < hsv.rows; y++) {
            uchar *p = hsv.ptr<uchar>(y);
            for (int x = 0; x < hsv.cols; x++, p += 3)
                p[0] = (uchar) ((p[0] + shift) % 180);
        }
        cv::cvtColor(hsv, out, cv::COLOR_HSV2RGB);
    });
}

// Warm (positive) raises red and lowers blue, cool (negative) the other way round.
JNIEXPORT void JNICALL TOOL(TemperatureTool_ChangeTemperature)(JNIEnv *, jobject, jlong src, jlong out, jfloat t) {
    float a = t / 100.f;
    const float gains[3] = {1.f + 0.25f * a, 1.f + 0.05f * a, 1.f - 0.25f * a};
    applyCurves(mat(src), mat(out), [&gains](int c, int v) { return v * gains[c]; });
}

// Unsharp mask: src + (value / 50) * (src - blurred); alpha is kept.
JNIEXPORT void JNICALL TOOL(SharpnessTool_ChangeSharpness)(JNIEnv *, jobject, jlong src, jlong dst, jlong blurred,
                                                           jlong value) {
    const cv::Mat &in = mat(src), &b = mat(blurred);
    if (value <= 0 || b.size() != in.size() || b.type() != in.type()) {
        in.copyTo(mat(dst));
        return;
    }
    float a = value / 50.f;
    cv::Mat out;
    cv::addWeighted(in, 1.f + a, b, -a, 0, out);
    if (in.channels() == 4) {
        int fromTo[] = {3, 3};
        cv::mixChannels(&in, 1, &out, 1, fromTo, 1);
    }
    out.copyTo(mat(dst));
}

// Blends the colours with their negative by val %: 100 is the full negative.
JNIEXPORT void JNICALL TOOL(InvertTool_InverseColors)(JNIEnv *, jobject, jlong src, jlong dest, jfloat val) {
    float k = val / 100.f;
    applyCurves(mat(src), mat(dest), [k](int, int v) { return v + (255.f - 2.f * v) * k; });
}

// fixed = the enhanced image, made off the UI thread; NightMode then blends towards it.
JNIEXPORT void JNICALL TOOL(NightModeTool_PrepareFixedImage)(JNIEnv *, jobject, jlong src, jlong fixed,
                                                             jboolean addEnhance, jboolean hasFlash) {
    cv::Mat out;
    onRgb(mat(src), out, [&](const cv::Mat &rgb, cv::Mat &o) { enhanceLowLight(rgb, o, addEnhance, hasFlash); });
    mat(fixed) = out;
}

// dst = src blended towards fixed by multiplier %; while fixed is not ready, a copy of src.
JNIEXPORT void JNICALL TOOL(NightModeTool_NightMode)(JNIEnv *, jobject, jlong src, jlong fixed, jlong dst,
                                                     jfloat multiplier) {
    const cv::Mat &in = mat(src);
    cv::Mat f = mat(fixed);
    if (f.empty() || f.size() != in.size() || f.type() != in.type() || multiplier <= 0.f) {
        in.copyTo(mat(dst));
        return;
    }
    float k = std::min(multiplier, 100.f) / 100.f;
    cv::Mat out;
    cv::addWeighted(in, 1.f - k, f, k, 0, out);
    out.copyTo(mat(dst));
}

JNIEXPORT void JNICALL TOOL(VignetteTool_Vignette)(JNIEnv *, jclass, jlong in, jlong out, jfloat radius,
                                                   jboolean fromCorners) {
    vignette(mat(in), mat(out), radius, fromCorners);
}

// type 0 gray world, 1 per-channel histogram equalisation, 2 the white point of a window at (x, y) (its mean
// or, gtmode 1, its maximum); the result is blended with the input by power %.
JNIEXPORT void JNICALL TOOL(WhiteBalanceTool_WhiteBalance)(JNIEnv *, jobject, jlong rgbIn, jlong rgbOut, jint type,
                                                           jint gtmode, jint power, jfloat x, jfloat y) {
    const cv::Mat &in = mat(rgbIn);
    cv::Mat rgb = in;
    if (in.channels() == 4)
        cv::cvtColor(in, rgb, cv::COLOR_RGBA2RGB);
    cv::Mat balanced;
    if (type == 1) {
        std::vector<cv::Mat> ch;
        cv::split(rgb, ch);
        for (auto &c : ch)
            cv::equalizeHist(c, c);
        cv::merge(ch, balanced);
    } else {
        cv::Vec3f ref;
        if (type == 2) {
            int half = std::max(1, std::min(rgb.cols, rgb.rows) / 30);
            int cx = (int) std::floor(x * rgb.cols), cy = (int) std::floor(y * rgb.rows);
            cv::Rect win = cv::Rect(cx - half, cy - half, 2 * half + 1, 2 * half + 1) & cv::Rect(0, 0, rgb.cols, rgb.rows);
            if (win.empty())
                win = cv::Rect(0, 0, rgb.cols, rgb.rows);
            if (gtmode == 1) {
                std::vector<cv::Mat> ch;
                cv::split(rgb(win), ch);
                for (int c = 0; c < 3; c++) {
                    double mx;
                    cv::minMaxLoc(ch[c], nullptr, &mx);
                    ref[c] = (float) mx;
                }
            } else {
                cv::Scalar m = cv::mean(rgb(win));
                ref = cv::Vec3f((float) m[0], (float) m[1], (float) m[2]);
            }
        } else {
            // Gray world over the pixels that are not clipped.
            cv::Mat gray, unclipped;
            cv::cvtColor(rgb, gray, cv::COLOR_RGB2GRAY);
            unclipped = gray < 250;
            cv::Scalar m = cv::countNonZero(unclipped) > 0 ? cv::mean(rgb, unclipped) : cv::mean(rgb);
            ref = cv::Vec3f((float) m[0], (float) m[1], (float) m[2]);
        }
        cv::Vec3f g = neutralGains(ref);
        cv::multiply(rgb, cv::Scalar(g[0], g[1], g[2]), balanced);
    }
    float k = std::min(std::max((int) power, 0), 100) / 100.f;
    cv::Mat out;
    cv::addWeighted(rgb, 1.f - k, balanced, k, 0, out);
    if (in.channels() == 4) {
        cv::Mat rgba;
        cv::cvtColor(out, rgba, cv::COLOR_RGB2RGBA);
        int fromTo[] = {3, 3};
        cv::mixChannels(&in, 1, &rgba, 1, fromTo, 1);
        out = rgba;
    }
    out.copyTo(mat(rgbOut));
}

// Maps each pixel's luminance (times the exposure, 5 = as it is, each step ±0.4 EV) to a gradient.
// Light variant (differentMode 1): first tone -> second tone -> white; dark variant (0): black -> first tone
// -> second tone. Second tone 3 ("none") is left out. Exposure 0 leaves the image as it is.
JNIEXPORT void JNICALL TOOL(DuoToneTool_DuoTone)(JNIEnv *, jobject, jlong src, jlong dst, jfloat exposure,
                                                 jlong firstTone, jlong secondTone, jlong differentMode) {
    const cv::Mat &in = mat(src);
    if (exposure <= 0.f) {
        in.copyTo(mat(dst));
        return;
    }
    float gain = std::pow(2.f, (exposure - 5.f) * 0.4f);
    cv::Vec3f t1 = kTones[std::min(std::max((int) firstTone, 0), 2)];
    bool dark = differentMode == 0, second = secondTone >= 0 && secondTone <= 2;
    std::vector<cv::Vec3f> stops;
    stops.push_back(dark ? cv::Vec3f(0, 0, 0) : t1);
    if (dark || second)
        stops.push_back(dark ? t1 : kTones[secondTone]);
    if (!dark || second)
        stops.push_back(dark ? kTones[secondTone] : cv::Vec3f(255, 255, 255));

    cv::Mat out(in.size(), in.type());
    int ch = in.channels(), n = (int) stops.size() - 1;
    for (int yy = 0; yy < in.rows; yy++) {
        const uchar *p = in.ptr<uchar>(yy);
        uchar *o = out.ptr<uchar>(yy);
        for (int xx = 0; xx < in.cols; xx++, p += ch, o += ch) {
            float l = (0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2]) / 255.f;
            l = std::min(1.f, l * gain) * n;
            int i = std::min((int) l, n - 1);
            float f = l - i;
            cv::Vec3f c = stops[i] * (1.f - f) + stops[i + 1] * f;
            for (int k = 0; k < 3; k++)
                o[k] = cv::saturate_cast<uchar>(c[k]);
            if (ch == 4)
                o[3] = p[3];
        }
    }
    out.copyTo(mat(dst));
}

// Brings the original colours back into dst over the object the strokes (mask != 0) roughly cover: grabCut
// seeded with the strokes as probable object, a narrow band around them as probable background and the rest
// as background (on a copy whose longer side is at most 480), so the selection snaps to the object's edges.
// When grabCut finds no object there, the strokes themselves are used.
JNIEXPORT void JNICALL TOOL(ColorSplashTool_ChangeLocalColor)(JNIEnv *, jobject, jlong srcAddr, jlong dstAddr,
                                                              jlong maskAddr) {
    const cv::Mat &src = mat(srcAddr), &strokes = mat(maskAddr);
    cv::Mat &dst = mat(dstAddr);
    cv::Rect box = cv::boundingRect(strokes);
    if (box.empty())
        return;
    int margin = std::max(2, std::min(src.cols, src.rows) / 50);
    cv::Rect area = cv::Rect(box.x - 2 * margin, box.y - 2 * margin, box.width + 4 * margin,
                             box.height + 4 * margin) & cv::Rect(0, 0, src.cols, src.rows);

    double s = std::min(1.0, 480.0 / std::max(area.width, area.height));
    cv::Mat rgb = src(area), img, painted;
    if (src.channels() == 4)
        cv::cvtColor(rgb, rgb, cv::COLOR_RGBA2RGB);
    cv::resize(rgb, img, cv::Size(), s, s, cv::INTER_AREA);
    cv::resize(strokes(area), painted, img.size(), 0, 0, cv::INTER_NEAREST);
    painted = painted != 0;

    int r = std::max(1, (int) std::lround(margin * s));
    cv::Mat band;
    cv::dilate(painted, band, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(2 * r + 1, 2 * r + 1)));
    cv::Mat gc(img.size(), CV_8UC1, cv::Scalar(cv::GC_BGD));
    gc.setTo(cv::GC_PR_BGD, band);
    gc.setTo(cv::GC_PR_FGD, painted);

    cv::Mat object;
    if (cv::countNonZero(gc == cv::GC_BGD) > 0) {
        try {
            cv::Mat bgd, fgd;
            cv::grabCut(img, gc, cv::Rect(), bgd, fgd, 4, cv::GC_INIT_WITH_MASK);
            object = (gc == cv::GC_FGD) | (gc == cv::GC_PR_FGD);
        } catch (const cv::Exception &) {
            object.release();
        }
    }
    if (object.empty() || cv::countNonZero(object) == 0)
        object = painted;
    cv::Mat full;
    cv::resize(object, full, area.size(), 0, 0, cv::INTER_LINEAR);
    full = full > 127;
    cv::Mat target = dst(area);
    src(area).copyTo(target, full);
}

}  // extern "C"
