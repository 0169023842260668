// JNI methods that several tools declare with one meaning: placing a foreground (scale, turn, blend at a
// centre), blurring, and the brush strokes of the editable-mask view.
#include "common.hpp"

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// RGBA in, RGBA out: the alpha channel carries the foreground's mask.
void prepareRgba(jlong src, jlong dst, jfloat scale, jfloat angle) {
    warpScaleRotate(mat(src), mat(dst), scale, angle, cv::INTER_LINEAR);
}

// An image and its single-channel mask, turned and scaled together; the mask is 0 outside.
void prepareWithMask(jlong img, jlong mask, jlong outImg, jlong outMask, jfloat scale, jfloat angle) {
    warpScaleRotate(mat(img), mat(outImg), scale, angle, cv::INTER_LINEAR);
    warpScaleRotate(mat(mask), mat(outMask), scale, angle, cv::INTER_NEAREST);
}

// out = bg with fg blended at (x, y) through mask · opacity / 100.
void overlayWithMask(jlong bg, jlong fg, jlong mask, jlong out, jint x, jint y, jint opacity) {
    cv::Mat background = mat(bg).clone();
    blendAt(background, mat(fg), mat(mask), x, y, opacity);
    background.copyTo(mat(out));
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL TOOL(BgRemoveTool_PrepareForeground)(JNIEnv *, jobject, jlong base, jlong out, jfloat scale, jfloat angle) {
    prepareRgba(base, out, scale, angle);
}

JNIEXPORT void JNICALL TOOL(BgReplaceTool_PrepareForeground)(JNIEnv *, jobject, jlong img, jlong fg, jfloat scale, jfloat angle) {
    prepareRgba(img, fg, scale, angle);
}

JNIEXPORT void JNICALL TOOL(SmartEffectsTool_PrepareForeground)(JNIEnv *, jobject, jlong src, jlong dst, jfloat scale, jfloat angle) {
    prepareRgba(src, dst, scale, angle);
}

JNIEXPORT void JNICALL TOOL(WatermarkTool_PrepareForeground)(JNIEnv *, jobject, jlong src, jlong dst, jfloat scale, jfloat angle) {
    prepareRgba(src, dst, scale, angle);
}

JNIEXPORT void JNICALL TOOL(DoubleExposureTool_PrepareForeground)(JNIEnv *, jobject, jlong img, jlong mask, jlong outImg,
                                                                   jlong outMask, jfloat scale, jfloat angle) {
    prepareWithMask(img, mask, outImg, outMask, scale, angle);
}

JNIEXPORT void JNICALL TOOL(SeamlessCloningTool_PrepareForeground)(JNIEnv *, jobject, jlong img, jlong mask, jlong outImg,
                                                                    jlong outMask, jfloat scale, jfloat angle) {
    prepareWithMask(img, mask, outImg, outMask, scale, angle);
}

JNIEXPORT void JNICALL TOOL(BgReplaceTool_OverlayForeground)(JNIEnv *, jobject, jlong bg, jlong fg, jlong mask, jlong out,
                                                              jint x, jint y, jint opacity) {
    overlayWithMask(bg, fg, mask, out, x, y, opacity);
}

JNIEXPORT void JNICALL TOOL(DoubleExposureTool_OverlayForeground)(JNIEnv *, jobject, jlong bg, jlong fg, jlong mask, jlong out,
                                                                   jint x, jint y, jint alpha) {
    overlayWithMask(bg, fg, mask, out, x, y, alpha);
}

JNIEXPORT void JNICALL TOOL(SeamlessCloningTool_OverlayForeground)(JNIEnv *, jobject, jlong bg, jlong fg, jlong mask, jlong out,
                                                                    jint x, jint y, jint alpha) {
    overlayWithMask(bg, fg, mask, out, x, y, alpha);
}

// The sharp subject (msk 255) over the blurred background, both the size of the image. The blurred copy keeps
// the segmentation's alpha (0 behind the subject); the result is opaque.
JNIEXPORT void JNICALL TOOL(BgBlurTool_OverlayForeground)(JNIEnv *, jobject, jlong img, jlong fg, jlong msk, jlong out) {
    overlayWithMask(img, fg, msk, out, mat(img).cols / 2, mat(img).rows / 2, 100);
    if (mat(out).channels() == 4)
        cv::insertChannel(cv::Mat(mat(out).size(), CV_8UC1, cv::Scalar(255)), mat(out), 3);
}

// The foreground's own alpha is its mask.
JNIEXPORT void JNICALL TOOL(SmartEffectsTool_OverlayForeground)(JNIEnv *, jobject, jlong src, jlong fg, jlong dst,
                                                                 jint x, jint y, jint alpha) {
    cv::Mat out = mat(src).clone();
    blendAt(out, mat(fg), alphaOf(mat(fg)), x, y, alpha);
    out.copyTo(mat(dst));
}

// mode 0: one copy centred at (x, y); mode 1: copies tiled over the whole image, one of them at (x, y).
JNIEXPORT void JNICALL TOOL(WatermarkTool_OverlayForeground)(JNIEnv *, jobject, jlong src, jlong fg, jlong dst,
                                                              jint x, jint y, jint alpha, jint mode) {
    cv::Mat out = mat(src).clone();
    const cv::Mat &mark = mat(fg);
    cv::Mat a = alphaOf(mark);
    if (mode == 1 && mark.cols > 0 && mark.rows > 0) {
        int x0 = x - ((x + mark.cols / 2) / mark.cols + 1) * mark.cols;
        int y0 = y - ((y + mark.rows / 2) / mark.rows + 1) * mark.rows;
        for (int ty = y0; ty - mark.rows / 2 < out.rows; ty += mark.rows)
            for (int tx = x0; tx - mark.cols / 2 < out.cols; tx += mark.cols)
                blendAt(out, mark, a, tx, ty, alpha);
    } else {
        blendAt(out, mark, a, x, y, alpha);
    }
    out.copyTo(mat(dst));
}

JNIEXPORT void JNICALL TOOL(BlurTool_Blur)(JNIEnv *, jobject, jlong input, jlong output, jlong aux, jlong strength) {
    blurImage(mat(input), mat(output), mat(aux), strength);
}

JNIEXPORT void JNICALL TOOL(BgBlurTool_Blur)(JNIEnv *, jobject, jlong img, jlong out, jlong tmp, jlong strength) {
    blurImage(mat(img), mat(out), mat(tmp), strength);
}

// The stamp over the layer ROI, in place: coverage = stamp alpha · alpha / 255.
JNIEXPORT void JNICALL Java_com_belledex_yape_view_ImageViewWithEditableMask_DrawStroke(JNIEnv *, jobject, jlong mask,
                                                                                    jlong stroke, jlong out, jint alpha) {
    const cv::Mat &s = mat(stroke);
    cv::Mat &o = mat(out);
    cv::Mat layer = mat(mask).clone();
    int sc = s.channels(), oc = layer.channels();
    for (int y = 0; y < std::min(s.rows, layer.rows); y++) {
        const uchar *sp = s.ptr<uchar>(y);
        uchar *lp = layer.ptr<uchar>(y);
        for (int x = 0; x < std::min(s.cols, layer.cols); x++, sp += sc, lp += oc) {
            float a = (sc == 4 ? sp[3] : 255) / 255.f * alpha / 255.f;
            for (int c = 0; c < std::min(sc, oc); c++)
                lp[c] = cv::saturate_cast<uchar>(lp[c] * (1.f - a) + sp[c] * a);
        }
    }
    layer.copyTo(o);
}

// Brings the original back into the layer ROI (out) where the stamp covers it.
JNIEXPORT void JNICALL Java_com_belledex_yape_view_ImageViewWithEditableMask_ClearStroke(JNIEnv *, jobject, jlong source,
                                                                                     jlong stroke, jlong out) {
    const cv::Mat &src = mat(source), &s = mat(stroke);
    cv::Mat &o = mat(out);
    int sc = s.channels(), rc = src.channels(), oc = o.channels();
    for (int y = 0; y < std::min(s.rows, o.rows); y++) {
        const uchar *sp = s.ptr<uchar>(y), *rp = src.ptr<uchar>(y);
        uchar *op = o.ptr<uchar>(y);
        for (int x = 0; x < std::min(s.cols, o.cols); x++, sp += sc, rp += rc, op += oc) {
            float a = (sc == 4 ? sp[3] : 255) / 255.f;
            for (int c = 0; c < std::min(rc, oc); c++)
                op[c] = cv::saturate_cast<uchar>(op[c] * (1.f - a) + rp[c] * a);
        }
    }
}

}  // extern "C"
