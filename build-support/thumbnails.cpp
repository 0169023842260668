// Writes the preview pictures of the oil painting, Kuwahara and sketchbook lists (drawables oil_0..6,
// kuwahara_0..6, art_0..3) by running native-lib's own methods on one drawn sample picture: position 0 is the
// sample, the others its look at the adapter's value (the native works at 512 px, the preview is 128 px).
// Not part of the build; from the project root:
//   g++ -std=c++17 -O2 -o target/thumbnails build-support/thumbnails.cpp src/main/cpp/blur_art.cpp \
//       -Isrc/main/cpp -I$JAVA_HOME/include -I$JAVA_HOME/include/linux $(pkg-config --cflags --libs opencv4) \
//     && target/thumbnails src/main/res/drawable
#include <jni.h>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <string>
#include <vector>

#define TOOL(name) Java_com_belledex_yape_tools_##name

extern "C" {
void TOOL(OilPaintingTool_OilPainting)(JNIEnv *, jobject, jlong, jlong, jint, jboolean);
void TOOL(KuwaharaTool_Kuwahara)(JNIEnv *, jobject, jlong, jlong, jint, jboolean);
void TOOL(SketchbookTool_PencilSketch)(JNIEnv *, jobject, jlong, jlong, jlong, jint);
void TOOL(SketchbookTool_WaterColor)(JNIEnv *, jobject, jlong, jlong, jlong, jlong, jlong, jint);
void TOOL(SketchbookTool_InkStyle)(JNIEnv *, jobject, jlong, jlong, jlong, jint, jint);
}

static jlong addr(cv::Mat &m) {
    return (jlong) &m;
}

// A house on a hill under the sun, RGB, with flowers and some grain so that the looks show.
static cv::Mat sample(int n) {
    cv::Mat m(n, n, CV_8UC3);
    for (int y = 0; y < n; y++)
        m.row(y).setTo(cv::Scalar(90 + 100 * y / n, 150 + 80 * y / n, 235));
    cv::circle(m, {n * 3 / 4, n / 5}, n / 9, {255, 220, 60}, cv::FILLED, cv::LINE_AA);
    std::vector<cv::Point> hill{{0, n * 65 / 100}, {n / 3, n * 45 / 100}, {n * 2 / 3, n * 62 / 100},
                                {n, n / 2}, {n, n}, {0, n}};
    cv::fillPoly(m, hill, {70, 150, 60}, cv::LINE_AA);
    cv::rectangle(m, {n / 5, n / 2}, {n * 2 / 5, n * 3 / 4}, {200, 60, 50}, cv::FILLED);
    std::vector<cv::Point> roof{{n / 5 - n / 60, n / 2}, {n * 3 / 10, n * 36 / 100}, {n * 2 / 5 + n / 60, n / 2}};
    cv::fillPoly(m, roof, {110, 60, 40}, cv::LINE_AA);
    cv::rectangle(m, {n * 27 / 100, n * 6 / 10}, {n * 33 / 100, n * 3 / 4}, {250, 230, 120}, cv::FILLED);
    for (int i = 0; i < 6; i++)
        cv::line(m, {n * 55 / 100 + i * n / 14, n * 8 / 10}, {n * 55 / 100 + i * n / 14, n * 7 / 10}, {40, 90, 30},
                 std::max(1, n / 200));
    cv::RNG rng(7);
    for (int i = 0; i < n / 2; i++)
        cv::circle(m, {rng.uniform(0, n), rng.uniform(n * 7 / 10, n)}, std::max(1, n / 120),
                   i % 2 ? cv::Scalar(250, 250, 250) : cv::Scalar(230, 70, 160), cv::FILLED, cv::LINE_AA);
    cv::Mat grain(m.size(), CV_16SC3);
    rng.fill(grain, cv::RNG::NORMAL, 0, 18);
    cv::GaussianBlur(grain, grain, cv::Size(3, 3), 0);
    cv::Mat out;
    cv::add(m, grain, out, cv::noArray(), CV_8UC3);
    return out;
}

static void save(const std::string &dir, const std::string &name, const cv::Mat &rgb) {
    cv::Mat small, bgr;
    cv::resize(rgb, small, cv::Size(128, 128), 0, 0, cv::INTER_AREA);
    cv::cvtColor(small, bgr, cv::COLOR_RGB2BGR);
    cv::imwrite(dir + "/" + name + ".png", bgr);
}

int main(int argc, char **argv) {
    std::string dir = argc > 1 ? argv[1] : ".";
    cv::Mat src = sample(512), gray;
    for (const char *name : {"oil_0", "kuwahara_0", "art_0"})
        save(dir, name, src);
    const int oil[] = {1, 2, 4, 6, 8, 10}, kuwahara[] = {1, 2, 3, 5, 8, 12};  // the adapters' values
    for (int i = 0; i < 6; i++) {
        cv::Mat out = src.clone(), k;
        TOOL(OilPaintingTool_OilPainting)(nullptr, nullptr, addr(src), addr(out), oil[i], false);
        save(dir, "oil_" + std::to_string(i + 1), out);
        TOOL(KuwaharaTool_Kuwahara)(nullptr, nullptr, addr(src), addr(k), kuwahara[i], false);
        save(dir, "kuwahara_" + std::to_string(i + 1), k);
    }
    // The sketchbook's start value (10) on pencil, watercolour and ink (art_3 serves both ink styles).
    cv::cvtColor(src, gray, cv::COLOR_RGB2GRAY);
    cv::equalizeHist(gray, gray);
    cv::Mat out = src.clone(), aux, sketch, aux2, aux3;
    TOOL(SketchbookTool_PencilSketch)(nullptr, nullptr, addr(src), addr(out), addr(aux), 10);
    save(dir, "art_1", out);
    TOOL(SketchbookTool_WaterColor)(nullptr, nullptr, addr(src), addr(out), addr(gray), addr(sketch), addr(aux2), 10);
    save(dir, "art_2", out);
    TOOL(SketchbookTool_InkStyle)(nullptr, nullptr, addr(src), addr(out), addr(aux3), 0, 10);
    save(dir, "art_3", out);
    return 0;
}
