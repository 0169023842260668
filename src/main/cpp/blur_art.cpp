// JNI methods of the blur and artistic tools: motion blur, mosaic, frost glass, falling snow, emboss, fisheye,
// oil painting, Kuwahara, the sketchbook looks and insta fill (BlurTool.Blur is in shared.cpp).
#include "common.hpp"
#include <opencv2/photo.hpp>
#include <opencv2/xphoto.hpp>

#define TOOL(name) Java_com_belledex_yape_tools_##name

namespace {

// Colour channels of out := fx where mask channel 0 is 2, src elsewhere; an alpha channel of out is src's.
// fx is CV_8UC3, src and out share their channel count.
void compositeWhereMarked(const cv::Mat &src, const cv::Mat &fx, const cv::Mat &mask, cv::Mat &out,
                          bool screen) {
    cv::Mat res = src.clone();
    int ch = src.channels(), mc = mask.channels();
    for (int y = 0; y < res.rows; y++) {
        const uchar *f = fx.ptr<uchar>(y), *m = mask.ptr<uchar>(y);
        uchar *o = res.ptr<uchar>(y);
        for (int x = 0; x < res.cols; x++, f += 3, m += mc, o += ch) {
            if (m[0] != 2)
                continue;
            for (int c = 0; c < 3; c++)
                o[c] = screen ? (uchar) (o[c] + (255 - o[c]) * f[c] / 255) : f[c];
        }
    }
    res.copyTo(out);
}

cv::Mat toGray(const cv::Mat &src) {
    cv::Mat g;
    cv::cvtColor(src, g, src.channels() == 4 ? cv::COLOR_RGBA2GRAY : cv::COLOR_RGB2GRAY);
    return g;
}

// Colour dodge of gray by its blurred negative: flat areas turn white, edges stay as dark pencil lines.
cv::Mat dodgeSketch(const cv::Mat &gray, double sigma) {
    cv::Mat inv = 255 - gray, blurred;
    cv::GaussianBlur(inv, blurred, cv::Size(), sigma);
    cv::Mat out;
    cv::divide(gray, 255 - blurred, out, 256.0);
    return out;
}

// 8-bit colours reduced to `levels` steps per channel.
cv::Mat posterize(const cv::Mat &src, int levels) {
    cv::Mat lut(1, 256, CV_8U);
    int step = 256 / levels;
    for (int i = 0; i < 256; i++)
        lut.at<uchar>(i) = cv::saturate_cast<uchar>(i / step * step + step / 2);
    cv::Mat out;
    cv::LUT(src, lut, out);
    return out;
}

}  // namespace

extern "C" {

// A streak of `size` pixels along `dir` degrees (counter-clockwise from the right, y pointing down on
// screen); 0 or 1 copies.
JNIEXPORT void JNICALL TOOL(MotionBlurTool_MotionBlur)(JNIEnv *, jobject, jlong input, jlong output, jlong,
                                                      jlong dir, jlong size) {
    const cv::Mat &in = mat(input);
    if (size <= 1) {
        in.copyTo(mat(output));
        return;
    }
    int d = (int) size | 1;
    cv::Mat kernel = cv::Mat::zeros(d, d, CV_32F);
    double a = dir * CV_PI / 180.0, ux = std::cos(a), uy = -std::sin(a), c = d / 2;
    for (double t = -(size - 1) / 2.0; t <= (size - 1) / 2.0 + 1e-9; t += 0.25) {
        double px = c + t * ux, py = c + t * uy;
        int x0 = (int) std::floor(px), y0 = (int) std::floor(py);
        double fx = px - x0, fy = py - y0;
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 2; i++)
                if (x0 + i >= 0 && x0 + i < d && y0 + j >= 0 && y0 + j < d)
                    kernel.at<float>(y0 + j, x0 + i) += (float) ((i ? fx : 1 - fx) * (j ? fy : 1 - fy));
    }
    kernel /= cv::sum(kernel)[0];
    cv::Mat out;
    cv::filter2D(in, out, -1, kernel, cv::Point(-1, -1), 0, cv::BORDER_REFLECT);
    out.copyTo(mat(output));
}

// Blocks of strength x strength pixels (from the top left) take their mean colour; alpha stays.
JNIEXPORT void JNICALL TOOL(MosaicTool_Mosaic)(JNIEnv *, jobject, jlong input, jlong output, jlong strength) {
    const cv::Mat &in = mat(input);
    cv::Mat out = in.clone();
    int b = (int) std::max<jlong>(1, strength), ch = in.channels();
    for (int y0 = 0; b > 1 && y0 < in.rows; y0 += b) {
        for (int x0 = 0; x0 < in.cols; x0 += b) {
            cv::Rect r = cv::Rect(x0, y0, b, b) & cv::Rect(0, 0, in.cols, in.rows);
            cv::Scalar mean = cv::mean(in(r));
            for (int y = r.y; y < r.br().y; y++) {
                uchar *p = out.ptr<uchar>(y) + r.x * ch;
                for (int x = 0; x < r.width; x++, p += ch)
                    for (int c = 0; c < std::min(ch, 3); c++)
                        p[c] = cv::saturate_cast<uchar>(mean[c]);
            }
        }
    }
    out.copyTo(mat(output));
}

// fullUpdate rebuilds the frost texture (each pixel taken from a random neighbour within `density` pixels,
// softened); the result shows it where the mask says frosted (channel 0 == 2).
JNIEXPORT void JNICALL TOOL(FrostGlassTool_FrostGlass)(JNIEnv *, jobject, jlong img, jlong result, jlong mask,
                                                      jlong frost, jint density, jboolean, jboolean fullUpdate) {
    const cv::Mat &src = mat(img);
    cv::Mat &fr = mat(frost);
    if (fullUpdate || fr.size() != src.size() || fr.type() != CV_8UC3) {
        cv::Mat rgb = src;
        if (src.channels() == 4)
            cv::cvtColor(src, rgb, cv::COLOR_RGBA2RGB);
        cv::Mat tex(src.size(), CV_8UC3);
        cv::RNG rng(0xF0057 + density);
        int d = std::max(0, (int) density);
        for (int y = 0; y < tex.rows; y++) {
            cv::Vec3b *t = tex.ptr<cv::Vec3b>(y);
            for (int x = 0; x < tex.cols; x++) {
                int sx = std::min(std::max(x + rng.uniform(-d, d + 1), 0), tex.cols - 1);
                int sy = std::min(std::max(y + rng.uniform(-d, d + 1), 0), tex.rows - 1);
                t[x] = rgb.at<cv::Vec3b>(sy, sx);
            }
        }
        if (d > 0)
            cv::blur(tex, tex, cv::Size(3, 3), cv::Point(-1, -1), cv::BORDER_REFLECT);
        fr.create(src.size(), CV_8UC3);
        tex.copyTo(fr);
    }
    compositeWhereMarked(src, fr, mat(mask), mat(result), false);
}

// backround regenerates the snow layer (soft flakes, about hight per 2500 pixels); the output screens the
// layer over the source where the mask says snow (channel 0 == 2).
JNIEXPORT void JNICALL TOOL(SnowEffectTool_DrawFallingSnow)(JNIEnv *, jobject, jlong SourceAddr, jlong OutAddr,
                                                           jlong LevelsAddr, jlong OutBufferAddr, jint hight,
                                                           jboolean, jboolean backround) {
    const cv::Mat &src = mat(SourceAddr);
    cv::Mat &snow = mat(OutBufferAddr);
    if (backround || snow.size() != src.size() || snow.type() != CV_8UC3) {
        cv::Mat layer = cv::Mat::zeros(src.size(), CV_8UC3);
        cv::RNG rng(0x5170 + hight);
        long count = (long) std::max(0, (int) hight) * src.cols * src.rows / 2500;
        int maxR = std::max(1, std::min(src.cols, src.rows) / 150);
        for (long i = 0; i < count; i++) {
            cv::Point p(rng.uniform(0, src.cols), rng.uniform(0, src.rows));
            double u = rng.uniform(0.0, 1.0);
            int r = 1 + (int) (u * u * u * maxR);
            int v = rng.uniform(170, 256);
            cv::circle(layer, p, r, cv::Scalar::all(v), cv::FILLED, cv::LINE_AA);
        }
        cv::GaussianBlur(layer, layer, cv::Size(3, 3), 0.8);
        snow.create(src.size(), CV_8UC3);
        layer.copyTo(snow);
    }
    compositeWhereMarked(src, snow, mat(LevelsAddr), mat(OutAddr), true);
}

// Relief from a power x power kernel that is +1 on the side `type` points to (0 right-bottom, 1 left-bottom,
// 2 top-left, 3 top-right) and -1 on the other. mode 0: grey relief around 128; 1: added to the image;
// 2: subtracted from it.
JNIEXPORT void JNICALL TOOL(EmbossTool_Emboss)(JNIEnv *, jobject, jlong source, jlong finalDestination, jint type,
                                              jint mode, jint power) {
    const cv::Mat &src = mat(source);
    static const int dirs[4][2] = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
    int n = std::max(2, (int) power), t = ((type % 4) + 4) % 4, plus = 0;
    cv::Mat kernel(n, n, CV_32F);
    double c = (n - 1) / 2.0;
    for (int i = 0; i < n; i++)
        for (int j = 0; j < n; j++) {
            double s = (j - c) * dirs[t][0] + (i - c) * dirs[t][1];
            kernel.at<float>(i, j) = s > 1e-9 ? 1.f : (s < -1e-9 ? -1.f : 0.f);
            plus += s > 1e-9;
        }
    kernel /= (float) plus;
    cv::Mat gray = toGray(src), relief;
    cv::filter2D(gray, relief, CV_32F, kernel, cv::Point(-1, -1), 0, cv::BORDER_REFLECT);
    cv::Mat out = src.clone();
    int ch = out.channels();
    for (int y = 0; y < out.rows; y++) {
        const float *r = relief.ptr<float>(y);
        uchar *o = out.ptr<uchar>(y);
        for (int x = 0; x < out.cols; x++, o += ch)
            for (int k = 0; k < 3; k++)
                o[k] = cv::saturate_cast<uchar>(mode == 0 ? 128.f + r[x] : (mode == 1 ? o[k] + r[x] : o[k] - r[x]));
    }
    out.copyTo(mat(finalDestination));
}

// Lens inside the circle (cx, cy, radius): pow > 0 bulges the centre out, pow < 0 pinches it, 0 leaves it;
// draw adds the circle as a guide.
JNIEXPORT void JNICALL TOOL(FisheyeTool_Fisheye)(JNIEnv *, jobject, jlong src, jlong dst, jint cx, jint cy,
                                                jfloat radius, jint pow, jboolean draw) {
    const cv::Mat &in = mat(src);
    cv::Mat out = in.clone();
    cv::Rect box = cv::Rect((int) std::floor(cx - radius), (int) std::floor(cy - radius),
                            (int) std::ceil(2 * radius) + 1, (int) std::ceil(2 * radius) + 1) &
                   cv::Rect(0, 0, in.cols, in.rows);
    if (pow != 0 && radius > 0 && !box.empty()) {
        double k = std::min(std::max((int) pow, -100), 100) / 100.0 * 1.5;
        double e = k > 0 ? 1 + k : 1 / (1 - k);
        cv::Mat mx(box.size(), CV_32F), my(box.size(), CV_32F);
        for (int y = 0; y < box.height; y++)
            for (int x = 0; x < box.width; x++) {
                double dx = box.x + x - cx, dy = box.y + y - cy, d = std::sqrt(dx * dx + dy * dy), f = 1;
                if (d > 0 && d < radius)
                    f = std::pow(d / radius, e) * radius / d;
                mx.at<float>(y, x) = (float) (cx + dx * f);
                my.at<float>(y, x) = (float) (cy + dy * f);
            }
        cv::Mat part;
        cv::remap(in, part, mx, my, cv::INTER_LINEAR, cv::BORDER_REFLECT);
        part.copyTo(out(box));
    }
    if (draw)
        cv::circle(out, cv::Point(cx, cy), (int) radius, cv::Scalar::all(255),
                   std::max(1, std::min(in.cols, in.rows) / 300), cv::LINE_AA);
    out.copyTo(mat(dst));
}

// The lens disc of the working-size src, scaled by 1 / coef, pasted into the full-size dst in place.
JNIEXPORT void JNICALL TOOL(FisheyeTool_CopyFisheye)(JNIEnv *, jobject, jlong src, jlong dst, jint cx, jint cy,
                                                    jfloat radius, jfloat coef) {
    const cv::Mat &in = mat(src);
    cv::Mat &out = mat(dst);
    double s = coef > 0 ? coef : 1, ccx = cx / s, ccy = cy / s, r = radius / s;
    cv::Rect box = cv::Rect((int) std::floor(ccx - r), (int) std::floor(ccy - r), (int) std::ceil(2 * r) + 1,
                            (int) std::ceil(2 * r) + 1) & cv::Rect(0, 0, out.cols, out.rows);
    if (box.empty())
        return;
    cv::Mat mx(box.size(), CV_32F), my(box.size(), CV_32F), disc(box.size(), CV_8U);
    for (int y = 0; y < box.height; y++)
        for (int x = 0; x < box.width; x++) {
            double X = box.x + x, Y = box.y + y;
            mx.at<float>(y, x) = (float) ((X + 0.5) * s - 0.5);
            my.at<float>(y, x) = (float) ((Y + 0.5) * s - 0.5);
            disc.at<uchar>(y, x) = (X - ccx) * (X - ccx) + (Y - ccy) * (Y - ccy) <= r * r ? 255 : 0;
        }
    cv::Mat part;
    cv::remap(in, part, mx, my, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    cv::Mat roi = out(box);
    part.copyTo(roi, disc);
}

JNIEXPORT void JNICALL TOOL(OilPaintingTool_OilPainting)(JNIEnv *, jobject, jlong src, jlong dst, jint width,
                                                        jboolean asGrey) {
    cv::Mat out;
    cv::xphoto::oilPainting(mat(src), out, std::max(1, (int) width), 1, cv::COLOR_RGB2GRAY);
    if (asGrey) {
        cv::cvtColor(out, out, cv::COLOR_RGB2GRAY);
        cv::cvtColor(out, out, cv::COLOR_GRAY2RGB);
    }
    out.copyTo(mat(dst));
}

// Kuwahara filter: each pixel takes the mean colour of whichever of its four (r+1) x (r+1) quadrants has the
// least brightness variance, r = strokeWidth.
JNIEXPORT void JNICALL TOOL(KuwaharaTool_Kuwahara)(JNIEnv *, jobject, jlong src, jlong dest, jint strokeWidth,
                                                  jboolean) {
    const cv::Mat &in = mat(src);
    int r = std::max(1, (int) strokeWidth), ch = in.channels();
    cv::Mat sum, gsum, gsq;
    cv::integral(in, sum, CV_64F);
    cv::integral(toGray(in), gsum, gsq, CV_64F, CV_64F);
    cv::Mat out(in.size(), in.type());
    auto rect = [](const cv::Mat &m, int c, int chs, int x0, int y0, int x1, int y1) {
        return m.ptr<double>(y1)[x1 * chs + c] - m.ptr<double>(y0)[x1 * chs + c] -
               m.ptr<double>(y1)[x0 * chs + c] + m.ptr<double>(y0)[x0 * chs + c];
    };
    for (int y = 0; y < in.rows; y++) {
        uchar *o = out.ptr<uchar>(y);
        for (int x = 0; x < in.cols; x++, o += ch) {
            double best = -1;
            int bx0 = 0, by0 = 0, bx1 = 0, by1 = 0;
            for (int q = 0; q < 4; q++) {
                int x0 = std::max(0, q & 1 ? x : x - r), x1 = std::min(in.cols, (q & 1 ? x + r : x) + 1);
                int y0 = std::max(0, q & 2 ? y : y - r), y1 = std::min(in.rows, (q & 2 ? y + r : y) + 1);
                double n = (double) (x1 - x0) * (y1 - y0), m = rect(gsum, 0, 1, x0, y0, x1, y1) / n;
                double var = rect(gsq, 0, 1, x0, y0, x1, y1) / n - m * m;
                if (best < 0 || var < best) {
                    best = var;
                    bx0 = x0, by0 = y0, bx1 = x1, by1 = y1;
                }
            }
            double n = (double) (bx1 - bx0) * (by1 - by0);
            for (int c = 0; c < ch; c++)
                o[c] = cv::saturate_cast<uchar>(rect(sum, c, ch, bx0, by0, bx1, by1) / n);
        }
    }
    mat(dest) = out;
}

// Pencil drawing: lines about `value` / 2 pixels soft on white paper. aux caches the grey image.
JNIEXPORT void JNICALL TOOL(SketchbookTool_PencilSketch)(JNIEnv *, jobject, jlong src, jlong dst, jlong aux,
                                                        jint value) {
    const cv::Mat &in = mat(src);
    cv::Mat &gray = mat(aux);
    if (gray.size() != in.size())
        gray = toGray(in);
    cv::Mat lines = 255 - (255 - dodgeSketch(gray, 0.5 + std::max(0, (int) value) * 0.5)) * 1.6, out;
    cv::cvtColor(lines, out, cv::COLOR_GRAY2RGB);
    out.copyTo(mat(dst));
}

// Watercolour: flattened colours (cached in aux) bleeding over `value` pixels, under soft lines drawn from
// the equalised grey image (cached in sketch), on light paper.
JNIEXPORT void JNICALL TOOL(SketchbookTool_WaterColor)(JNIEnv *, jobject, jlong src, jlong dst, jlong gray,
                                                      jlong sketch, jlong aux, jint value) {
    const cv::Mat &in = mat(src);
    cv::Mat &colours = mat(aux), &lines = mat(sketch);
    if (colours.size() != in.size()) {
        cv::Mat smooth;
        cv::edgePreservingFilter(in, smooth, cv::RECURS_FILTER, 60, 0.4f);
        colours = posterize(smooth, 8);
    }
    if (lines.size() != in.size())
        lines = dodgeSketch(mat(gray), 2.0);
    cv::Mat bled, tmp;
    blurImage(colours, bled, tmp, value);
    cv::Mat out(in.size(), CV_8UC3);
    for (int y = 0; y < out.rows; y++) {
        const uchar *b = bled.ptr<uchar>(y), *l = lines.ptr<uchar>(y);
        uchar *o = out.ptr<uchar>(y);
        for (int x = 0; x < out.cols; x++)
            for (int c = 0; c < 3; c++)
                o[x * 3 + c] = cv::saturate_cast<uchar>(b[x * 3 + c] * (0.35f + 0.65f * l[x] / 255.f) * 0.85f + 38);
    }
    out.copyTo(mat(dst));
}

// Ink drawing: dark ink where the image is darker than its surroundings (window 2 * value + 3). style 0:
// black on white; 1: ink over flat colours. aux caches the smoothed grey image.
JNIEXPORT void JNICALL TOOL(SketchbookTool_InkStyle)(JNIEnv *, jobject, jlong src, jlong dst, jlong aux,
                                                    jint style, jint value) {
    const cv::Mat &in = mat(src);
    cv::Mat &gray = mat(aux);
    if (gray.size() != in.size())
        cv::medianBlur(toGray(in), gray, 5);
    cv::Mat ink, out;
    cv::adaptiveThreshold(gray, ink, 255, cv::ADAPTIVE_THRESH_MEAN_C, cv::THRESH_BINARY,
                          2 * std::max(0, (int) value) + 3, 6);
    if (style == 1) {
        cv::Mat flat;
        cv::blur(in, flat, cv::Size(5, 5));
        flat = posterize(flat, 6);
        out = cv::Mat::zeros(in.size(), in.type());
        flat.copyTo(out, ink);
    } else {
        cv::cvtColor(ink, out, cv::COLOR_GRAY2RGB);
    }
    out.copyTo(mat(dst));
}

// The whole image centred on a canvas of the type's aspect (1 square, 2 4:5, 3 3:4, 4 4:3, 5 9:16, 6 16:9,
// 7 7:5), the rest filled with the image scaled to cover the canvas and blurred by strength (relative to the
// image's shorter side); other types copy. aux caches the cover image, blur the blurred fill while the
// strength stays.
JNIEXPORT void JNICALL TOOL(InstaFillTool_InstaFill)(JNIEnv *, jobject, jlong source, jlong dest, jlong aux,
                                                    jlong blur, jlong type, jlong strength, jlong prevStrength) {
    static const double aspects[] = {0, 1.0, 4 / 5.0, 3 / 4.0, 4 / 3.0, 9 / 16.0, 16 / 9.0, 7 / 5.0};
    const cv::Mat &in = mat(source);
    cv::Mat &out = mat(dest), &cover = mat(aux), &fill = mat(blur);
    if (type < 1 || type > 7) {
        in.copyTo(out);
        return;
    }
    double a = aspects[type];
    int w = in.cols, h = in.rows, W = w, H = h;
    if ((double) w / h > a)
        H = std::max(h, (int) std::lround(w / a));
    else
        W = std::max(w, (int) std::lround(h * a));
    cv::Size canvas(W, H);
    bool sameCanvas = fill.size() == canvas && fill.type() == in.type();
    if (!sameCanvas || strength != prevStrength) {
        if (cover.size() != canvas || cover.type() != in.type()) {
            double s = std::max((double) W / w, (double) H / h);
            cv::Mat big;
            cv::resize(in, big, cv::Size(std::max(W, (int) std::ceil(w * s)), std::max(H, (int) std::ceil(h * s))),
                       0, 0, cv::INTER_LINEAR);
            cover = big(cv::Rect((big.cols - W) / 2, (big.rows - H) / 2, W, H)).clone();
        }
        cv::Mat tmp;
        blurImage(cover, fill, tmp, std::lround(strength * std::min(w, h) / 300.0));
    }
    cv::Mat res = fill.clone();
    in.copyTo(res(cv::Rect((W - w) / 2, (H - h) / 2, w, h)));
    out = res;
}

}  // extern "C"
