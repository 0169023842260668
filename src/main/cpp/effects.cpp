// JNI methods of the full-frame overlays: EffectsTool's effects and FramesTool's frames.
#include "common.hpp"

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// out = in with the RGBA overlay (as large as in, top-left aligned) blended through its own alpha at
// opacity / 100; in may be an RGB ROI.
void overlayFull(jlong in, jlong overlay, jlong out, jint opacity) {
    cv::Mat result = mat(in).clone();
    const cv::Mat &o = mat(overlay);
    blendAt(result, o, alphaOf(o), o.cols / 2, o.rows / 2, opacity);
    result.copyTo(mat(out));
}

}  // namespace

extern "C" {

// "darkness" is the effect's opacity slider, 0..100.
JNIEXPORT void JNICALL TOOL(EffectsTool_OverlayEffect)(JNIEnv *, jobject, jlong input, jlong effect, jlong output,
                                                        jint darkness) {
    overlayFull(input, effect, output, darkness);
}

JNIEXPORT void JNICALL TOOL(FramesTool_AddFrame)(JNIEnv *, jobject, jlong source, jlong frame, jlong destination,
                                                  jint alpha) {
    overlayFull(source, frame, destination, alpha);
}

}  // extern "C"
