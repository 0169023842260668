/*
 * Holds one effect entry: a display name plus either a file name or a pair of integer ids, with a
 * thumbnail slot as an OpenCV Mat and one as a Bitmap, both starting out null.
 */
package com.belledex.yape.utils;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Effect {
    public String name;
    public int dataId, thumbId;
    public Mat thumbnail;
    public Bitmap thumbnailBitmap;
    public String filename;

    public Effect() {
        dataId = thumbId = 0;
        thumbnail = null;
        thumbnailBitmap = null;
        filename = name = "";
    }
    public Effect(String filename, String name) {
        dataId = thumbId = 0;
        thumbnail = null;
        thumbnailBitmap = null;
        this.filename = filename;
        this.name = name;
    }
    /**
     * Argument order is thumbId first, then dataId; filename is set to empty text rather than
     * null.
     */
    public Effect(int thumbId, int dataId, String name) {
        thumbnail = null;
        thumbnailBitmap = null;
        filename = "";
        this.dataId = dataId;
        this.thumbId = thumbId;
        this.name = name;
    }
}
