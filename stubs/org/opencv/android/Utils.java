// Stand-in for OpenCV's Android Utils (Debian's opencv.jar has no org.opencv.android): converts
// Bitmaps (ARGB_8888 or RGB_565) to CV_8UC4 RGBA Mats and CV_8UC1/3/4 Mats back to Bitmaps.
// Pixels go through Bitmap.getPixels/setPixels, so the Mat holds straight (not premultiplied)
// alpha.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /**
     * Fills mat with the bitmap as CV_8UC4 RGBA, reallocating it to the bitmap's size.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        Bitmap.Config config = bmp.getConfig();
        if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
            throw new CvException("bitmapToMat: bitmap must be ARGB_8888 or RGB_565, not " + config);
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        mat.create(h, w, CvType.CV_8UC4);
        int[] row = new int[w];
        byte[] rgba = new byte[w * 4];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                rgba[4 * x] = (byte) (c >> 16);
                rgba[4 * x + 1] = (byte) (c >> 8);
                rgba[4 * x + 2] = (byte) c;
                rgba[4 * x + 3] = (byte) (c >>> 24);
            }
            mat.put(y, 0, rgba);
        }
    }

    /**
     * Writes mat (CV_8UC1 grey, CV_8UC3 RGB or CV_8UC4 RGBA) into bmp, which must have the same
     * size and be ARGB_8888 or RGB_565. Grey and RGB pixels become opaque.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        int w = mat.cols();
        int h = mat.rows();
        int type = mat.type();
        if (mat.dims() != 2 || bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new CvException("matToBitmap: Mat " + w + "x" + h + " and Bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight() + " differ in size");
        }
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new CvException("matToBitmap: Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }
        Bitmap.Config config = bmp.getConfig();
        if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
            throw new CvException("matToBitmap: bitmap must be ARGB_8888 or RGB_565, not " + config);
        }
        int cn = mat.channels();
        byte[] src = new byte[w * cn];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            mat.get(y, 0, src);
            for (int x = 0; x < w; x++) {
                int i = x * cn;
                if (cn == 1) {
                    int g = src[i] & 0xff;
                    row[x] = 0xff000000 | g << 16 | g << 8 | g;
                } else if (cn == 3) {
                    row[x] = 0xff000000 | (src[i] & 0xff) << 16 | (src[i + 1] & 0xff) << 8 | (src[i + 2] & 0xff);
                } else {
                    row[x] = (src[i + 3] & 0xff) << 24 | (src[i] & 0xff) << 16 | (src[i + 1] & 0xff) << 8
                            | (src[i + 2] & 0xff);
                }
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
    }
}
