// JNI methods of the object-removal inpainter (ObjectsRemovalTool) and of seamless cloning
// (SeamlessCloningTool.CloneForegroundToImage).
#include "common.hpp"

#include <limits>
#include <memory>
#include <mutex>
#include <string>
#include <vector>
#include <opencv2/photo.hpp>

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// One exemplar-based fill (after Criminisi et al.): the target is filled from its border inwards, one patch
// at a time, each time at the border pixel of highest priority (confidence × strength of the isophote that
// runs into the target) with the best-matching fully known patch of the source area.
struct Inpainter {
    std::mutex lock;        // PrepareInpainter runs on its own threads, Inpaint on a worker, the rest on the UI thread

    cv::Mat image;          // CV_8UC3, the picture as PrepareInpainter got it
    int resolution = 0;     // OpeningTool.Resolution ordinal: SD 0, HD 1, FullHD 2, UltraHD 3, K4 4

    bool running = false, completed = false;
    int errorCode = 0;      // 1 insufficient source area, 2 patch not found
    std::string errorStr;

    cv::Mat work;           // CV_8UC3, the picture being filled
    cv::Mat unknown;        // CV_8UC1, 255 where still to fill
    cv::Mat confidence;     // CV_32FC1, 1 for original pixels, decaying inwards
    cv::Rect area;          // bounding box of what is left to fill
    std::vector<cv::Point> sources;  // centres of the candidate patches
    int half = 1;           // patch radius
    int step = 1;           // pixel step inside a compared patch
};

std::mutex registryLock;
std::vector<std::pair<jweak, std::shared_ptr<Inpainter>>> registry;

// The inpainter of one ObjectsRemovalTool (made on first use); those of collected tools are dropped.
std::shared_ptr<Inpainter> inpainterOf(JNIEnv *env, jobject tool) {
    std::lock_guard<std::mutex> guard(registryLock);
    std::shared_ptr<Inpainter> found;
    for (size_t i = 0; i < registry.size();) {
        if (env->IsSameObject(registry[i].first, nullptr)) {
            env->DeleteWeakGlobalRef(registry[i].first);
            registry.erase(registry.begin() + i);
            continue;
        }
        if (env->IsSameObject(registry[i].first, tool))
            found = registry[i].second;
        i++;
    }
    if (!found) {
        found = std::make_shared<Inpainter>();
        registry.emplace_back(env->NewWeakGlobalRef(tool), found);
    }
    return found;
}

cv::Rect patchAt(cv::Point p, int half) {
    return cv::Rect(p.x - half, p.y - half, 2 * half + 1, 2 * half + 1);
}

// The border of the unknown region: unknown pixels with a known 4-neighbour.
std::vector<cv::Point> fillFront(const Inpainter &s) {
    std::vector<cv::Point> front;
    const cv::Mat &u = s.unknown;
    for (int y = s.area.y; y < s.area.br().y; y++) {
        const uchar *row = u.ptr<uchar>(y);
        for (int x = s.area.x; x < s.area.br().x; x++) {
            if (!row[x])
                continue;
            if ((x > 0 && !row[x - 1]) || (x + 1 < u.cols && !row[x + 1]) ||
                (y > 0 && !u.at<uchar>(y - 1, x)) || (y + 1 < u.rows && !u.at<uchar>(y + 1, x)))
                front.emplace_back(x, y);
        }
    }
    return front;
}

float luminance(const cv::Vec3b &c) {
    return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
}

// Confidence (share of known, trusted pixels in the patch) times the data term.
float priority(const Inpainter &s, cv::Point p, float &conf) {
    cv::Rect r = patchAt(p, s.half) & cv::Rect(0, 0, s.work.cols, s.work.rows);
    conf = (float) cv::sum(s.confidence(r))[0] / (float) ((2 * s.half + 1) * (2 * s.half + 1));
    // Normal of the front: gradient of the unknown mask; isophote: image gradient turned by 90°, from known
    // neighbours only.
    auto known = [&](int x, int y) {
        return x >= 0 && y >= 0 && x < s.work.cols && y < s.work.rows && !s.unknown.at<uchar>(y, x);
    };
    float nx = (float) (known(p.x - 1, p.y) - known(p.x + 1, p.y));
    float ny = (float) (known(p.x, p.y - 1) - known(p.x, p.y + 1));
    float gx = 0.f, gy = 0.f;
    if (known(p.x - 1, p.y) && known(p.x + 1, p.y))
        gx = luminance(s.work.at<cv::Vec3b>(p.y, p.x + 1)) - luminance(s.work.at<cv::Vec3b>(p.y, p.x - 1));
    if (known(p.x, p.y - 1) && known(p.x, p.y + 1))
        gy = luminance(s.work.at<cv::Vec3b>(p.y + 1, p.x)) - luminance(s.work.at<cv::Vec3b>(p.y - 1, p.x));
    float n = std::sqrt(nx * nx + ny * ny);
    float data = n > 0 ? std::fabs(-gy * nx + gx * ny) / n / 255.f : 0.f;
    return conf * (data + 0.001f);
}

// Fills the patch around the front pixel of highest priority; false when no source patch could be compared.
bool fillOnePatch(Inpainter &s) {
    std::vector<cv::Point> front = fillFront(s);
    if (front.empty()) {
        s.completed = true;
        return true;
    }
    cv::Point best;
    float bestPriority = -1.f, bestConf = 0.f;
    for (const cv::Point &p : front) {
        float conf;
        float pr = priority(s, p, conf);
        if (pr > bestPriority) {
            bestPriority = pr;
            bestConf = conf;
            best = p;
        }
    }
    // Sum of squared differences over the known pixels of the target patch.
    cv::Rect img(0, 0, s.work.cols, s.work.rows);
    double bestDist = std::numeric_limits<double>::max();
    cv::Point bestSource(-1, -1);
    for (const cv::Point &q : s.sources) {
        double d = 0;
        for (int dy = -s.half; dy <= s.half && d < bestDist; dy += s.step) {
            int ty = best.y + dy;
            if (ty < 0 || ty >= s.work.rows)
                continue;
            const uchar *u = s.unknown.ptr<uchar>(ty);
            const cv::Vec3b *t = s.work.ptr<cv::Vec3b>(ty);
            const cv::Vec3b *src = s.work.ptr<cv::Vec3b>(q.y + dy);
            for (int dx = -s.half; dx <= s.half; dx += s.step) {
                int tx = best.x + dx;
                if (tx < 0 || tx >= s.work.cols || u[tx])
                    continue;
                const cv::Vec3b &a = t[tx], &b = src[q.x + dx];
                for (int c = 0; c < 3; c++)
                    d += (double) (a[c] - b[c]) * (a[c] - b[c]);
            }
        }
        if (d < bestDist) {
            bestDist = d;
            bestSource = q;
        }
    }
    if (bestSource.x < 0)
        return false;
    cv::Rect r = patchAt(best, s.half) & img;
    for (int y = r.y; y < r.br().y; y++) {
        for (int x = r.x; x < r.br().x; x++) {
            if (!s.unknown.at<uchar>(y, x))
                continue;
            s.work.at<cv::Vec3b>(y, x) = s.work.at<cv::Vec3b>(y - best.y + bestSource.y, x - best.x + bestSource.x);
            s.confidence.at<float>(y, x) = bestConf;
            s.unknown.at<uchar>(y, x) = 0;
        }
    }
    return true;
}

void failRun(Inpainter &s, int code) {
    s.errorCode = code;
    s.completed = true;
}

}  // namespace

extern "C" {

// Keeps an RGB copy of the picture for the next run.
JNIEXPORT void JNICALL TOOL(ObjectsRemovalTool_PrepareInpainter)(JNIEnv *env, jobject thiz, jlong src, jint resolutionId) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    const cv::Mat &in = mat(src);
    cv::Mat rgb;
    if (in.channels() == 4)
        cv::cvtColor(in, rgb, cv::COLOR_RGBA2RGB);
    else
        rgb = in.clone();
    s->image = rgb;
    s->resolution = resolutionId;
    s->running = s->completed = false;
    s->errorCode = 0;
}

// Starts a run: target = non-zero pixels of targetMask; sources = patches wholly outside the target, centred in
// the non-zero pixels of sourceMask (address 0: anywhere within maxPerturbation target sizes of the target).
JNIEXPORT void JNICALL TOOL(ObjectsRemovalTool_InitInpainter)(JNIEnv *env, jobject thiz, jlong targetMask, jlong sourceMask,
                                                               jint patchSize, jfloat maxPerturbation) {
    std::shared_ptr<Inpainter> sp = inpainterOf(env, thiz);
    Inpainter &s = *sp;
    std::lock_guard<std::mutex> guard(s.lock);
    s.errorStr.clear();
    s.errorCode = 0;
    s.running = s.completed = false;
    const cv::Mat &target = mat(targetMask);
    if (s.image.empty()) {
        s.errorStr = "the picture is not prepared";
        return;
    }
    if (target.size() != s.image.size() || (sourceMask != 0 && mat(sourceMask).size() != s.image.size())) {
        s.errorStr = "the mask does not match the picture";
        return;
    }
    s.unknown = target != 0;
    s.area = cv::boundingRect(s.unknown);
    if (s.area.empty()) {
        s.errorStr = "nothing to remove";
        return;
    }
    s.work = s.image.clone();
    s.confidence = cv::Mat(s.image.size(), CV_32FC1, cv::Scalar(1));
    s.confidence.setTo(0, s.unknown);
    s.half = std::max(1, std::min(patchSize, 81) / 2);
    // Bigger patches and pictures: sparser candidates and compared pixels.
    s.step = std::max(1, s.half / 6);
    int stride = std::max(1, s.half / 3) + std::max(0, s.resolution - 1);

    cv::Rect search(0, 0, s.image.cols, s.image.rows);
    if (sourceMask == 0) {
        int margin = (int) std::lround(maxPerturbation * std::max(s.area.width, s.area.height)) + 2 * (2 * s.half + 1);
        search = cv::Rect(s.area.x - margin, s.area.y - margin, s.area.width + 2 * margin, s.area.height + 2 * margin) & search;
    }
    // A patch is usable when it lies inside the picture and holds no target pixel.
    cv::Mat inTarget;
    cv::dilate(s.unknown, inTarget, cv::Mat::ones(2 * s.half + 1, 2 * s.half + 1, CV_8UC1));
    s.sources.clear();
    for (int y = std::max(search.y, s.half); y < std::min(search.br().y, s.image.rows - s.half); y += stride) {
        for (int x = std::max(search.x, s.half); x < std::min(search.br().x, s.image.cols - s.half); x += stride) {
            if (inTarget.at<uchar>(y, x) || (sourceMask != 0 && !mat(sourceMask).at<uchar>(y, x)))
                continue;
            s.sources.emplace_back(x, y);
        }
    }
    s.running = true;
    if (s.sources.empty())
        failRun(s, 1);
}

// Fills `iterations` patches and writes the whole picture to dst (CV_8UC3); false when no run is going on.
JNIEXPORT jboolean JNICALL TOOL(ObjectsRemovalTool_Inpaint)(JNIEnv *env, jobject thiz, jlong dst, jint iterations) {
    std::shared_ptr<Inpainter> sp = inpainterOf(env, thiz);
    Inpainter &s = *sp;
    std::lock_guard<std::mutex> guard(s.lock);
    if (!s.running)
        return JNI_FALSE;
    for (int i = 0; i < iterations && !s.completed; i++) {
        if (!fillOnePatch(s))
            failRun(s, 2);
    }
    if (!s.completed)
        s.area = cv::boundingRect(s.unknown);
    if (s.completed)
        s.running = false;
    s.work.copyTo(mat(dst));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL TOOL(ObjectsRemovalTool_InpaintingCompleted)(JNIEnv *env, jobject thiz) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    return s->completed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL TOOL(ObjectsRemovalTool_HasErrors)(JNIEnv *env, jobject thiz) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    return s->errorCode != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL TOOL(ObjectsRemovalTool_GetErrorCode)(JNIEnv *env, jobject thiz) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    return s->errorCode;
}

JNIEXPORT jboolean JNICALL TOOL(ObjectsRemovalTool_HasErrorStr)(JNIEnv *env, jobject thiz) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    return s->errorStr.empty() ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jstring JNICALL TOOL(ObjectsRemovalTool_GetErrorStr)(JNIEnv *env, jobject thiz) {
    std::shared_ptr<Inpainter> s = inpainterOf(env, thiz);
    std::lock_guard<std::mutex> guard(s->lock);
    return env->NewStringUTF(s->errorStr.c_str());
}

// Poisson-blends fg (its mask > 0), centred at (x, y) of bg, into target (bg's size): type 0 normal clone,
// 1 mixed clone. The part outside bg is cut off.
JNIEXPORT void JNICALL TOOL(SeamlessCloningTool_CloneForegroundToImage)(JNIEnv *, jobject, jlong fgAddr, jlong bgAddr,
                                                                         jlong maskAddr, jlong targetAddr, jint x, jint y,
                                                                         jint type) {
    const cv::Mat &fg = mat(fgAddr), &bg = mat(bgAddr), &mask = mat(maskAddr);
    // The foreground and its mask placed over the background's frame, so the clone lands where the preview
    // (OverlayForeground) showed it; the frame's outermost pixels stay the background's.
    int x0 = x - fg.cols / 2, y0 = y - fg.rows / 2;
    cv::Rect frame(0, 0, bg.cols, bg.rows);
    cv::Rect dst = cv::Rect(x0, y0, fg.cols, fg.rows) & frame;
    cv::Mat src = bg.clone(), placed(bg.size(), CV_8UC1, cv::Scalar(0));
    if (!dst.empty()) {
        cv::Rect from(dst.x - x0, dst.y - y0, dst.width, dst.height);
        fg(from).copyTo(src(dst));
        cv::Mat(mask(from) != 0).copyTo(placed(dst));
    }
    cv::rectangle(placed, frame, cv::Scalar(0));
    cv::Rect box = cv::boundingRect(placed);
    if (box.empty()) {
        bg.copyTo(mat(targetAddr));
        return;
    }
    // seamlessClone puts the mask's bounding box centred at p; this p puts it back where it is.
    cv::Point p(box.x + box.width / 2, box.y + box.height / 2);
    cv::Mat out;
    cv::seamlessClone(src, bg, placed, p, out, type == 1 ? cv::MIXED_CLONE : cv::NORMAL_CLONE);
    out.copyTo(mat(targetAddr));
}

}  // extern "C"
