/*
 * Sharpening built on BaseLevelsEditTool. prepare computes a Gaussian-blurred copy of the source
 * on a background thread, with a progress indicator shown until it finishes. apply then passes the
 * source, the output and that blurred Mat to the native ChangeSharpness, with the wheel value
 * truncated to a whole number from 0 to 100.
 */
package com.belledex.yape.tools;

import android.util.Log;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SharpnessTool extends BaseLevelsEditTool {
    /**
     * Static, so it is shared by all instances; it is cleared after the first completed blur.
     */
    public static boolean FirstUseTool = true;
    protected Mat mBlurred = null;

    public native void ChangeSharpness(long src, long dst, long blurred, long value);

    public SharpnessTool(MainActivity context, ImageViewWithEditableMask imageView, WheelView control) {
        super(context, imageView, control);
        control.setPartEditEnabled(true);
        imageView.setGesturesEnabled(true);
        imageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    @Override
    protected boolean apply(Mat source, Mat processed, float value) {
        long started = System.currentTimeMillis();
        ChangeSharpness(source.getNativeObjAddr(), processed.getNativeObjAddr(), mBlurred.getNativeObjAddr(), (long)value);
        Log.d("YAPEDDD", String.format("Sharpness tool, elapsed %d ms", System.currentTimeMillis() - started));
        return true;
    }

    @Override
    protected void initWheel() {
        mValueWheel.setIconResource(R.drawable.sharpness_white_48);
        mValueWheel.setValueRange(0, 100);
        mValueWheel.setValue(0);
        setStep(2);
    }

    @Override
    protected void prepare() {
        super.prepare();
        // Gaussian blur used by the sharpness algorithm
        mBlurred = mSource.clone();
        mContext.mProgress.show(0);
        mContext.mProgress.invalidate();
        new Thread(() -> {
            long started = System.currentTimeMillis();
            int maxSize = Math.max(mSource.width(), mSource.height()); // Estimate source size first
            int halfSize = maxSize / 2;
            final int maxAllowedSize = 1920;
            int ksize;
            // Sigma 7 is used when the longer side exceeds 3841, for example at 4000 pixels, and
            // 5.5 otherwise; both branches take the kernel size from 1% of the shorter side.
            if (halfSize > maxAllowedSize) {
                ksize = Math.round(Math.min(mSource.width(), mSource.height())*0.01f);
                // Rounds down to even and adds one, so 20 becomes 21, 21 stays 21, and 0 (a
                // shorter side under 50) becomes 1.
                ksize = (ksize / 2) * 2 + 1; // We need odd
                Imgproc.GaussianBlur(mSource, mBlurred, new Size(ksize, ksize), 7);
            } else {
                ksize = Math.round(Math.min(mSource.width(), mSource.height())*0.01f);
                ksize = (ksize / 2) * 2 + 1; // We need odd
                Imgproc.GaussianBlur(mSource, mBlurred, new Size(ksize, ksize), 5.5);
            }
            Log.d("YAPEDDD", String.format("Prepare for sharpness: ksize %d, elapsed %d ms", ksize, (System.currentTimeMillis()-started)));
            mContext.runOnUiThread(() -> {
                mContext.mProgress.hideNow();
                if (FirstUseTool) {
                    FirstUseTool = false;
                }
            });
        }).start();
    }
}
