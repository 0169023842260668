// Face tools: face detection and landmarks (FaceUtils), face blurring (FaceBlurTool) and the face retouch
// tools (MakeupTool). Landmarks are the 68 points of the iBUG scheme: jaw 0-16, brows 17-26, nose 27-35,
// eyes 36-47, mouth 48-67; the retouch natives get them as a CV_32FC1 (K*68)x2 Mat of x, y rows.
#include "common.hpp"

#include <opencv2/face.hpp>
#include <opencv2/objdetect.hpp>
#include <string>
#include <vector>

#define FACE_UTILS(name) Java_com_belledex_yape_utils_FaceUtils_##name
#define FACE_BLUR(name) Java_com_belledex_yape_tools_FaceBlurTool_##name
#define MAKEUP(name) Java_com_belledex_yape_tools_MakeupTool_##name

namespace {

// The frontal-face cascade of Debian's opencv-data package.
const char *const FACE_CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

// Faces are searched on a copy whose longer side is at most this many pixels.
const int DETECT_SIZE = 800;

cv::Mat grayOf(const cv::Mat &img) {
    cv::Mat gray;
    if (img.channels() == 4)
        cv::cvtColor(img, gray, cv::COLOR_RGBA2GRAY);
    else if (img.channels() == 3)
        cv::cvtColor(img, gray, cv::COLOR_RGB2GRAY);
    else
        gray = img.clone();
    return gray;
}

// Rows x1, y1, x2, y2 (any depth) as rectangles clipped to size.
std::vector<cv::Rect> boxesOf(const cv::Mat &faces, cv::Size size) {
    std::vector<cv::Rect> boxes;
    if (faces.empty() || faces.cols < 4)
        return boxes;
    cv::Mat f;
    faces.reshape(1, faces.rows).convertTo(f, CV_32S);
    for (int i = 0; i < f.rows; i++) {
        cv::Rect r(cv::Point(f.at<int>(i, 0), f.at<int>(i, 1)), cv::Point(f.at<int>(i, 2), f.at<int>(i, 3)));
        r &= cv::Rect(0, 0, size.width, size.height);
        if (!r.empty())
            boxes.push_back(r);
    }
    return boxes;
}

// The faces' landmarks, 68 a face.
std::vector<std::vector<cv::Point2f>> landmarksOf(const cv::Mat &marks) {
    std::vector<std::vector<cv::Point2f>> faces;
    if (marks.empty() || marks.cols < 2)
        return faces;
    cv::Mat m;
    marks.reshape(1, marks.rows).convertTo(m, CV_32F);
    for (int k = 0; k + 68 <= m.rows; k += 68) {
        std::vector<cv::Point2f> p;
        for (int i = 0; i < 68; i++)
            p.emplace_back(m.at<float>(k + i, 0), m.at<float>(k + i, 1));
        faces.push_back(p);
    }
    return faces;
}

cv::Point2f centre(const std::vector<cv::Point2f> &p, int from, int to) {
    cv::Point2f c(0, 0);
    for (int i = from; i <= to; i++)
        c += p[i];
    return c * (1.f / (to - from + 1));
}

float dist(cv::Point2f a, cv::Point2f b) {
    return (float) cv::norm(a - b);
}

std::vector<cv::Point> polygon(const std::vector<cv::Point2f> &p, int from, int to) {
    std::vector<cv::Point> poly;
    for (int i = from; i <= to; i++)
        poly.emplace_back(cvRound(p[i].x), cvRound(p[i].y));
    return poly;
}

// Blends the colour channels of img towards target(pixel, x, y, colour) by amount * mask where mask > 0.
template <typename F>
void blendMasked(cv::Mat &img, const cv::Mat &mask, float amount, F target) {
    int ch = img.channels();
    for (int y = 0; y < img.rows; y++) {
        uchar *p = img.ptr<uchar>(y);
        const float *m = mask.ptr<float>(y);
        for (int x = 0; x < img.cols; x++, p += ch) {
            float a = m[x] * amount;
            if (a <= 0.f)
                continue;
            a = std::min(a, 1.f);
            float t[3];
            target(p, x, y, t);
            for (int c = 0; c < 3; c++)
                p[c] = cv::saturate_cast<uchar>(p[c] + (t[c] - p[c]) * a);
        }
    }
}

// Blends img towards target inside the given polygons (holes cut out), feathered by blur pixels, by amount.
template <typename F>
void blendInPolygons(cv::Mat &img, const std::vector<std::vector<cv::Point>> &fill,
                     const std::vector<std::vector<cv::Point>> &holes, float blur, float amount, F target) {
    cv::Rect box;
    for (const auto &poly : fill)
        box |= cv::boundingRect(poly);
    int margin = cvCeil(3 * blur) + 1;
    box = cv::Rect(box.x - margin, box.y - margin, box.width + 2 * margin, box.height + 2 * margin)
          & cv::Rect(0, 0, img.cols, img.rows);
    if (box.empty())
        return;
    cv::Mat mask(box.size(), CV_32F, cv::Scalar(0));
    cv::fillPoly(mask, fill, cv::Scalar(1), cv::LINE_AA, 0, -box.tl());
    if (!holes.empty())
        cv::fillPoly(mask, holes, cv::Scalar(0), cv::LINE_AA, 0, -box.tl());
    if (blur >= 0.5f)
        cv::GaussianBlur(mask, mask, cv::Size(), blur);
    cv::Mat part = img(box);
    blendMasked(part, mask, amount, target);
}

// Blends img towards target around c, weight exp(-d²/(2σ²)) with σ = r/2, up to distance r, times amount.
template <typename F>
void blendAround(cv::Mat &img, cv::Point2f c, float r, float amount, F target) {
    cv::Rect box = cv::Rect(cvFloor(c.x - r), cvFloor(c.y - r), cvCeil(2 * r) + 1, cvCeil(2 * r) + 1)
                   & cv::Rect(0, 0, img.cols, img.rows);
    if (box.empty() || r < 1.f)
        return;
    cv::Mat mask(box.size(), CV_32F);
    for (int y = 0; y < box.height; y++)
        for (int x = 0; x < box.width; x++) {
            float dx = box.x + x - c.x, dy = box.y + y - c.y, d2 = dx * dx + dy * dy;
            mask.at<float>(y, x) = d2 < r * r ? std::exp(-2.f * d2 / (r * r)) : 0.f;
        }
    cv::Mat part = img(box);
    blendMasked(part, mask, amount, target);
}

// Warps img in place inside the disc of radius r around c. A pixel at offset d from c takes the colour found at
// c + (d.x * (1 - ax*w), d.y * (1 - ay*w)) - shift * w, w = (1 - |d|²/r²)²: ax, ay > 0 enlarge, < 0 shrink,
// shift moves the content. Outside the disc nothing changes.
void localWarp(cv::Mat &img, cv::Point2f c, float r, float ax, float ay, cv::Point2f shift) {
    if (r < 2.f || (ax == 0.f && ay == 0.f && shift == cv::Point2f(0, 0)))
        return;
    cv::Rect roi = cv::Rect(cvFloor(c.x - r), cvFloor(c.y - r), cvCeil(2 * r) + 1, cvCeil(2 * r) + 1)
                   & cv::Rect(0, 0, img.cols, img.rows);
    if (roi.empty())
        return;
    cv::Mat mapX(roi.size(), CV_32F), mapY(roi.size(), CV_32F);
    for (int y = 0; y < roi.height; y++) {
        float *mx = mapX.ptr<float>(y), *my = mapY.ptr<float>(y);
        for (int x = 0; x < roi.width; x++) {
            float dx = roi.x + x - c.x, dy = roi.y + y - c.y;
            float t = (dx * dx + dy * dy) / (r * r);
            float w = t < 1.f ? (1.f - t) * (1.f - t) : 0.f;
            mx[x] = c.x + dx * (1.f - ax * w) - shift.x * w - roi.x;
            my[x] = c.y + dy * (1.f - ay * w) - shift.y * w - roi.y;
        }
    }
    cv::Mat part = img(roi), before = part.clone();
    cv::remap(before, part, mapX, mapY, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
}

// dst = src, then job(dst, landmarks of a face) for every face; value 0 or no landmarks leave the copy.
template <typename F>
void retouch(jlong src, jlong dst, jlong faces, jlong value, F job) {
    cv::Mat out = mat(src).clone();
    if (value != 0) {
        for (const auto &p : landmarksOf(mat(faces)))
            job(out, p, (float) value);
    }
    out.copyTo(mat(dst));
}

// Width of the face: from jaw point 0 to jaw point 16.
float faceWidth(const std::vector<cv::Point2f> &p) {
    return std::max(dist(p[0], p[16]), 1.f);
}

void scaleEyes(cv::Mat &img, const std::vector<cv::Point2f> &p, float ax, float ay) {
    for (int e = 36; e <= 42; e += 6)
        localWarp(img, centre(p, e, e + 5), 1.1f * dist(p[e], p[e + 3]), ax, ay, cv::Point2f(0, 0));
}

void scaleMouth(cv::Mat &img, const std::vector<cv::Point2f> &p, float ax, float ay) {
    localWarp(img, centre(p, 48, 59), 0.85f * dist(p[48], p[54]), ax, ay, cv::Point2f(0, 0));
}

// Mouth polygon: outer lip contour, or the inner one (the teeth).
std::vector<std::vector<cv::Point>> outerLips(const std::vector<cv::Point2f> &p) {
    return {polygon(p, 48, 59)};
}

std::vector<std::vector<cv::Point>> innerLips(const std::vector<cv::Point2f> &p) {
    return {polygon(p, 60, 67)};
}

std::vector<std::vector<cv::Point>> eyes(const std::vector<cv::Point2f> &p) {
    return {polygon(p, 36, 41), polygon(p, 42, 47)};
}

// Skin area of a face: the jaw line closed over the brows.
std::vector<cv::Point> faceOutline(const std::vector<cv::Point2f> &p) {
    std::vector<cv::Point> poly = polygon(p, 0, 16);
    for (int i = 26; i >= 17; i--)
        poly.emplace_back(cvRound(p[i].x), cvRound(p[i].y - 0.1f * faceWidth(p)));
    return poly;
}

float luma(const uchar *c) {
    return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
}

// Pixelates (type 1) or blurs (type 0) every face box; the amount grows with strength (0..6) and the face size.
void anonimize(const cv::Mat &src, cv::Mat &dst, const cv::Mat &faces, long type, long strength) {
    src.copyTo(dst);
    if (strength <= 0)
        return;
    for (const cv::Rect &r : boxesOf(faces, src.size())) {
        int side = std::min(r.width, r.height);
        cv::Mat part = dst(r);
        if (type == 1) {
            int block = std::max(2, (int) (side * strength / 30));
            cv::Mat small;
            cv::resize(part, small, cv::Size(std::max(1, r.width / block), std::max(1, r.height / block)), 0, 0,
                       cv::INTER_AREA);
            cv::resize(small, part, r.size(), 0, 0, cv::INTER_NEAREST);
        } else {
            cv::Mat tmp, out;
            blurImage(part, out, tmp, std::max(3L, side * strength / 12));
            out.copyTo(part);
        }
    }
}

// Edge-keeping smoothing of each face box, feathered at its elliptic edge; value 0..32.
void smoothFaces(const cv::Mat &src, cv::Mat &dst, const cv::Mat &faces, long value) {
    src.copyTo(dst);
    if (value <= 0)
        return;
    for (const cv::Rect &face : boxesOf(faces, src.size())) {
        cv::Rect r = cv::Rect(face.x - face.width / 8, face.y - face.height / 8, face.width * 5 / 4, face.height * 5 / 4)
                     & cv::Rect(0, 0, src.cols, src.rows);
        // Big faces are smoothed at a smaller size: the filter's cost grows with its window.
        double scale = std::min(1.0, 400.0 / std::max(r.width, r.height));
        cv::Mat rgb = src(r), small, smooth;
        if (src.channels() == 4)
            cv::cvtColor(src(r), rgb, cv::COLOR_RGBA2RGB);
        cv::resize(rgb, small, cv::Size(), scale, scale, cv::INTER_AREA);
        int d = std::max(3, (int) (value / 2) | 1);
        cv::bilateralFilter(small, smooth, d, 4.0 * value, value * 0.75);
        cv::resize(smooth, smooth, r.size(), 0, 0, cv::INTER_LINEAR);
        cv::Mat mask(r.size(), CV_32F, cv::Scalar(0));
        cv::ellipse(mask, cv::Point(face.x + face.width / 2 - r.x, face.y + face.height / 2 - r.y),
                    cv::Size(face.width / 2, face.height * 3 / 5), 0, 0, 360, cv::Scalar(1), cv::FILLED);
        cv::GaussianBlur(mask, mask, cv::Size(), std::max(1.0, face.width / 12.0));
        cv::Mat part = dst(r);
        blendMasked(part, mask, std::min(1.f, 0.4f + value / 40.f), [&](const uchar *, int x, int y, float *t) {
            const uchar *s = smooth.ptr<uchar>(y) + 3 * x;
            t[0] = s[0], t[1] = s[1], t[2] = s[2];
        });
    }
}

// Lightens the skin of each face: inside the landmarks' face outline less eyes and mouth, or inside the box's
// ellipse when there are no landmarks; value 0..100.
void whitenSkin(const cv::Mat &src, cv::Mat &dst, const cv::Mat &faces, const cv::Mat &marks, long value) {
    cv::Mat out = src.clone();
    auto lighter = [](const uchar *p, int, int, float *t) {
        for (int c = 0; c < 3; c++)
            t[c] = p[c] + (255.f - p[c]) * 0.3f;
    };
    if (value > 0) {
        auto shapes = landmarksOf(marks);
        if (!shapes.empty()) {
            for (const auto &p : shapes) {
                auto holes = eyes(p);
                holes.push_back(polygon(p, 48, 59));
                blendInPolygons(out, {faceOutline(p)}, holes, faceWidth(p) / 30, value / 100.f, lighter);
            }
        } else {
            for (const cv::Rect &r : boxesOf(faces, src.size())) {
                std::vector<cv::Point> ellipse;
                cv::ellipse2Poly(cv::Point(r.x + r.width / 2, r.y + r.height / 2), cv::Size(r.width * 2 / 5, r.height / 2),
                                 0, 0, 360, 10, ellipse);
                blendInPolygons(out, {ellipse}, {}, r.width / 15.f, value / 100.f, lighter);
            }
        }
    }
    out.copyTo(dst);
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL FACE_UTILS(DetectFaces)(JNIEnv *, jobject, jlong face, jlong rect) {
    try {
        cv::CascadeClassifier cascade(FACE_CASCADE);
        if (cascade.empty())
            return JNI_FALSE;
        cv::Mat gray = grayOf(mat(face));
        double scale = std::min(1.0, (double) DETECT_SIZE / std::max(gray.cols, gray.rows));
        if (scale < 1.0)
            cv::resize(gray, gray, cv::Size(), scale, scale, cv::INTER_AREA);
        cv::equalizeHist(gray, gray);
        int minSide = std::max(24, std::min(gray.cols, gray.rows) / 12);
        std::vector<cv::Rect> found;
        cascade.detectMultiScale(gray, found, 1.1, 5, 0, cv::Size(minSide, minSide));
        if (found.empty())
            return JNI_FALSE;
        cv::Mat out((int) found.size(), 4, CV_32SC1);
        for (int i = 0; i < (int) found.size(); i++) {
            const cv::Rect &r = found[i];
            out.at<int>(i, 0) = (int) std::lround(r.x / scale);
            out.at<int>(i, 1) = (int) std::lround(r.y / scale);
            out.at<int>(i, 2) = std::min(mat(face).cols, (int) std::lround(r.br().x / scale));
            out.at<int>(i, 3) = std::min(mat(face).rows, (int) std::lround(r.br().y / scale));
        }
        out.copyTo(mat(rect));
        return JNI_TRUE;
    } catch (const std::exception &) {
        return JNI_FALSE;
    }
}

JNIEXPORT jboolean JNICALL FACE_UTILS(DetectFacemarks)(JNIEnv *env, jobject, jlong img, jstring predictorPath,
                                                       jlong faces, jlong facemarks) {
    const char *chars = env->GetStringUTFChars(predictorPath, nullptr);
    std::string path(chars);
    env->ReleaseStringUTFChars(predictorPath, chars);
    try {
        cv::face::FacemarkLBF::Params params;
        params.verbose = false;
        cv::Ptr<cv::face::FacemarkLBF> facemark = cv::face::FacemarkLBF::create(params);
        facemark->loadModel(path);
        std::vector<cv::Rect> boxes = boxesOf(mat(faces), mat(img).size());
        if (boxes.empty() || boxes.size() != (size_t) mat(faces).rows)
            return JNI_FALSE;
        std::vector<std::vector<cv::Point2f>> shapes;
        if (!facemark->fit(grayOf(mat(img)), boxes, shapes) || shapes.size() != boxes.size())
            return JNI_FALSE;
        cv::Mat out((int) shapes.size() * 68, 2, CV_32FC1);
        for (size_t k = 0; k < shapes.size(); k++) {
            if (shapes[k].size() != 68)
                return JNI_FALSE;
            for (int i = 0; i < 68; i++) {
                out.at<float>((int) k * 68 + i, 0) = shapes[k][i].x;
                out.at<float>((int) k * 68 + i, 1) = shapes[k][i].y;
            }
        }
        out.copyTo(mat(facemarks));
        return JNI_TRUE;
    } catch (const std::exception &) {
        return JNI_FALSE;
    }
}

JNIEXPORT void JNICALL FACE_BLUR(AnonimizeFaces)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong type,
                                                 jlong strength) {
    anonimize(mat(src), mat(dst), mat(faces), (long) type, (long) strength);
}

JNIEXPORT void JNICALL MAKEUP(SmoothFace)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    smoothFaces(mat(src), mat(dst), mat(faces), (long) value);
}

JNIEXPORT void JNICALL MAKEUP(EnlargeEyes)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        scaleEyes(img, p, v / 40, v / 40);
    });
}

// Lipstick between the outer and inner lip contours, opacity value %.
JNIEXPORT void JNICALL MAKEUP(TintLips)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        const float colour[3] = {196, 30, 58};
        blendInPolygons(img, outerLips(p), innerLips(p), dist(p[48], p[54]) / 30, 0.75f * v / 100,
                        [&](const uchar *c, int, int, float *t) {
                            float l = luma(c) / 140.f;
                            for (int k = 0; k < 3; k++)
                                t[k] = colour[k] * l;
                        });
    });
}

// Soft pink on both cheeks, value 0..100.
JNIEXPORT void JNICALL MAKEUP(AddBlush)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        const float colour[3] = {222, 93, 110};
        auto blush = [&](const uchar *c, int, int, float *t) {
            for (int k = 0; k < 3; k++)
                t[k] = c[k] * colour[k] / 255.f * 1.15f;
        };
        float r = 0.2f * faceWidth(p);
        blendAround(img, (p[2] + p[31] + p[41]) / 3, r, 0.5f * v / 100, blush);
        blendAround(img, (p[14] + p[35] + p[46]) / 3, r, 0.5f * v / 100, blush);
    });
}

// Moves both brows up, value 0..100.
JNIEXPORT void JNICALL MAKEUP(RaiseEyebrows)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        for (int b = 17; b <= 22; b += 5) {
            float r = 0.75f * dist(p[b], p[b + 4]);
            localWarp(img, centre(p, b, b + 4), r, 0, 0, cv::Point2f(0, -0.4f * r * v / 100));
        }
    });
}

// Whitens the teeth inside the inner lip contour, value 0..100; dark parts of the mouth stay dark.
JNIEXPORT void JNICALL MAKEUP(WhiteTooth)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        blendInPolygons(img, innerLips(p), {}, dist(p[48], p[54]) / 40, v / 100, [](const uchar *c, int, int, float *t) {
            float l = luma(c), w = std::min(1.f, std::max(0.f, (l - 60.f) / 100.f));
            for (int k = 0; k < 3; k++) {
                float grey = c[k] + (l - c[k]) * 0.85f;
                t[k] = c[k] + (grey + (255.f - grey) * 0.35f - c[k]) * w;
            }
        });
    });
}

// Removes red from the eyes: a pixel whose red is over ratio times its mean of green and blue takes that mean as its
// red; the higher value (0..7), the lower the ratio (2.6 at 2, 1.6 at 7; skin stays under 1.5).
JNIEXPORT void JNICALL MAKEUP(RedEyes)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        float ratio = 3.f - 0.2f * v;
        blendInPolygons(img, eyes(p), {}, 1.f, 1.f, [ratio](const uchar *c, int, int, float *t) {
            float gb = (c[1] + c[2]) / 2.f;
            t[0] = c[0] > 40 && c[0] > ratio * gb ? gb : c[0];
            t[1] = c[1];
            t[2] = c[2];
        });
    });
}

JNIEXPORT void JNICALL MAKEUP(WhiteSkin)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong backs, jlong value) {
    whitenSkin(mat(src), mat(dst), mat(faces), mat(backs), (long) value);
}

// Lips size: the whole mouth scaled.
JNIEXPORT void JNICALL MAKEUP(EnlargeMouth)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        scaleMouth(img, p, v / 50, v / 50);
    });
}

JNIEXPORT void JNICALL MAKEUP(ResizeNose)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        localWarp(img, (p[30] + centre(p, 31, 35)) / 2, 1.2f * dist(p[31], p[35]), v / 50, v / 50, cv::Point2f(0, 0));
    });
}

// Lip thickness: the mouth stretched up and down.
JNIEXPORT void JNICALL MAKEUP(EnlargeLips)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        scaleMouth(img, p, 0, v / 40);
    });
}

JNIEXPORT void JNICALL MAKEUP(ChangeEyesHeight)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        scaleEyes(img, p, 0, v / 25);
    });
}

// The tip of the nose scaled around landmark 30.
JNIEXPORT void JNICALL MAKEUP(NoseTip)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        localWarp(img, p[30], 0.8f * dist(p[31], p[35]), v / 40, v / 40, cv::Point2f(0, 0));
    });
}

// The chin moved down (longer) or up (shorter).
JNIEXPORT void JNICALL MAKEUP(ChinHeight)(JNIEnv *, jobject, jlong src, jlong dst, jlong faces, jlong value) {
    retouch(src, dst, faces, value, [](cv::Mat &img, const std::vector<cv::Point2f> &p, float v) {
        float r = 0.5f * dist(p[4], p[12]);
        localWarp(img, p[8], r, 0, 0, cv::Point2f(0, r * v / 60));
    });
}

}  // extern "C"
