/*
 * Pairs a processed image as an OpenCV Mat with its Bitmap form; the no-argument constructor
 * leaves both null for callers to fill in.
 */
package com.belledex.yape.utils;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Result {
    public Mat image;
    public Bitmap bitmap;

    public Result() {
        image = null;
        bitmap = null;
    }

    public Result(Mat mat, Bitmap bitmap) {
        image = mat;
        this.bitmap = bitmap;
    }
}
