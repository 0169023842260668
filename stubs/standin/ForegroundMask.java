// Not a library class: the shared helper of the ML Kit subject segmentation and MediaPipe image
// segmenter stand-ins, which cannot run their models here. It guesses the foreground of a picture
// from its pixels alone: pixels whose colour is far from the mean colour of the picture's border
// are foreground; of those only the largest connected region is kept, and holes inside it are
// filled.
package standin;

import android.graphics.Bitmap;

public final class ForegroundMask {
    /** Colour distance (RGB, 0..441) a pixel must exceed to count as foreground, at least ... */
    private static final double MIN_THRESHOLD = 40;
    /** ... and at most, however varied the border is. */
    private static final double MAX_THRESHOLD = 150;

    private ForegroundMask() {
    }

    /** One entry per pixel, row by row: true where the pixel is foreground. */
    public static boolean[] compute(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Mean colour of a border band about 2% of the shorter side thick (at least one pixel).
        int band = Math.max(1, Math.min(w, h) / 50);
        double sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                if (isBorder(x, y, w, h, band)) {
                    int c = pixels[y * w + x];
                    sumR += (c >> 16) & 0xff;
                    sumG += (c >> 8) & 0xff;
                    sumB += c & 0xff;
                    ++count;
                }
            }
        }
        double meanR = sumR / count, meanG = sumG / count, meanB = sumB / count;

        // The threshold follows how much the border itself varies: mean distance plus two standard
        // deviations, kept within [MIN_THRESHOLD, MAX_THRESHOLD].
        double sumD = 0, sumD2 = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                if (isBorder(x, y, w, h, band)) {
                    double d = distance(pixels[y * w + x], meanR, meanG, meanB);
                    sumD += d;
                    sumD2 += d * d;
                }
            }
        }
        double meanD = sumD / count;
        double sd = Math.sqrt(Math.max(0, sumD2 / count - meanD * meanD));
        double threshold = Math.min(MAX_THRESHOLD, Math.max(MIN_THRESHOLD, meanD + 2 * sd));

        boolean[] candidate = new boolean[w * h];
        for (int i = 0; i < candidate.length; ++i) {
            candidate[i] = distance(pixels[i], meanR, meanG, meanB) > threshold;
        }

        boolean[] mask = largestRegion(candidate, w, h);
        fillHoles(mask, w, h);
        return mask;
    }

    private static boolean isBorder(int x, int y, int w, int h, int band) {
        return x < band || y < band || x >= w - band || y >= h - band;
    }

    private static double distance(int c, double r, double g, double b) {
        double dr = ((c >> 16) & 0xff) - r;
        double dg = ((c >> 8) & 0xff) - g;
        double db = (c & 0xff) - b;
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** Keeps the largest 4-connected region of set entries; empty input gives an empty mask. */
    private static boolean[] largestRegion(boolean[] set, int w, int h) {
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        int bestLabel = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < set.length; ++start) {
            if (set[start] && label[start] == 0) {
                int size = flood(set, true, label, ++next, start, queue, w, h);
                if (size > bestSize) {
                    bestSize = size;
                    bestLabel = next;
                }
            }
        }
        boolean[] result = new boolean[w * h];
        for (int i = 0; i < result.length; ++i) {
            result[i] = bestLabel != 0 && label[i] == bestLabel;
        }
        return result;
    }

    /** Background not connected to the picture's edge is enclosed by foreground: make it foreground. */
    private static void fillHoles(boolean[] mask, int w, int h) {
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int i = y * w + x;
                if (isBorder(x, y, w, h, 1) && !mask[i] && label[i] == 0) {
                    flood(mask, false, label, 1, i, queue, w, h);
                }
            }
        }
        for (int i = 0; i < mask.length; ++i) {
            if (!mask[i] && label[i] == 0) {
                mask[i] = true;
            }
        }
    }

    /** Labels the 4-connected region of entries equal to value around start; returns its size. */
    private static int flood(boolean[] set, boolean value, int[] label, int id, int start, int[] queue,
                             int w, int h) {
        int head = 0, tail = 0;
        label[start] = id;
        queue[tail++] = start;
        while (head < tail) {
            int i = queue[head++];
            int x = i % w;
            int y = i / w;
            if (x > 0 && set[i - 1] == value && label[i - 1] == 0) {
                label[i - 1] = id;
                queue[tail++] = i - 1;
            }
            if (x < w - 1 && set[i + 1] == value && label[i + 1] == 0) {
                label[i + 1] = id;
                queue[tail++] = i + 1;
            }
            if (y > 0 && set[i - w] == value && label[i - w] == 0) {
                label[i - w] = id;
                queue[tail++] = i - w;
            }
            if (y < h - 1 && set[i + w] == value && label[i + w] == 0) {
                label[i + w] = id;
                queue[tail++] = i + w;
            }
        }
        return tail;
    }
}
