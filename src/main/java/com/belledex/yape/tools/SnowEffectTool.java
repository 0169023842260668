/*
 * Lets the user paint or erase a falling-snow effect over an image. initWith shows the snow tool
 * panel, creates a four-channel mask and a three-channel buffer the size of the source, copies the
 * source into a working Mat shown through a bitmap, and wires the panel and mask-edit callbacks.
 * Every callback ends in apply, which runs native DrawFallingSnow over the source, working Mat,
 * mask and buffer, then copies the working Mat into the bitmap and redraws the view. mRenderLock
 * guards the Mats shared by the UI thread and the background render thread. initWith must run
 * before apply, setDensity or getResult, and release frees the Mats.
 */
package com.belledex.yape.tools;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.SnowEffectToolsView;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class SnowEffectTool {
    private final MainActivity mContext;
    private final ImageViewWithEditableMask mImageView;

    /**
     * Set by initWith for UltraHD or FullHD, where apply may move rendering to a background
     * thread.
     */
    protected boolean mIsBig = false;
    private Mat mSource = null;
    private Bitmap mImage = null;
    private Mat mImageMat = null;

    private Mat mFallingSnow = null;

    private Mat mMask = null;

    /**
     * Passed as the int argument of DrawFallingSnow; a value of 0 or less keeps apply on the
     * calling thread.
     */
    private int mDensity = 15;

    /**
     * Held around every native render, bitmap copy, result hand-off and release, so that a
     * background render never works on freed or handed-off Mats.
     */
    private final Object mRenderLock = new Object();

    /**
     * Read by the mask-change callbacks to decide the eraser flag sent to DrawFallingSnow.
     */
    private ImageViewWithEditableMask.Mode mMode;

    public SnowEffectTool(final MainActivity context, final ImageViewWithEditableMask imageView) {
        mContext = context;
        mImageView = imageView;
    }

    public void initWith(final Mat source, final OpeningTool.Resolution resolution) {
        mContext.mSnowEffectToolsView.setVisibility(View.VISIBLE);
        mContext.mSnowEffectToolsView.initWith(mContext, resolution);
        mContext.mSnowEffectToolsView.setCallback(new SnowEffectToolsView.ToolSelectionCallback() {
            @Override
            public void onBrushSelected() {
                setMode(ImageViewWithEditableMask.Mode.ColorBrush);
            }

            @Override
            public void onEraserSelected() {
                setMode(ImageViewWithEditableMask.Mode.SnowEraser);
            }

            @Override
            public void densityChanged(final int value) {
                setDensity(value);
            }
        });

        mMode = ImageViewWithEditableMask.Mode.SnowEraser;

        // For any other resolution, the first render at the end of initWith runs synchronously.
        mIsBig = (resolution == OpeningTool.Resolution.UltraHD || resolution == OpeningTool.Resolution.FullHD);

        mSource = source;

        final int width = source.cols();
        final int height = source.rows();

        mMask = new Mat(height, width, CvType.CV_8UC4);
        // Filled with the same scalar later given to setMaskColor, so the untouched mask matches
        // the painting colour.
        mMask.setTo(new Scalar(2, 0, 0, 0));
        mFallingSnow = new Mat(height, width, CvType.CV_8UC3);
        mFallingSnow.setTo(new Scalar(0, 0, 0));


        mImageMat = mSource.clone();
        mImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mImageMat, mImage);

        mContext.setImage(mImage);

        mImageView.setMask(mMask);
        // For a 1920x1080 source this gives 1080 / 15 = 72.
        mImageView.setBrushSize(Math.min(width, height) / 15);
        mImageView.setGesturesEnabled(true);
        mImageView.setMaskEditEnabled(true);
        mImageView.setForegroundUpdateEnabled(false);
        mImageView.setMode(mMode);
        mImageView.setMaskColor(new Scalar(2, 0, 0, 0));

        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mConfirm.setVisibility(View.VISIBLE);

        mContext.mSnowEffectToolsView.resetSelection();

        mImageView.setOnChangeMaskCallback(new ImageViewWithEditableMask.OnChangeMaskCallback() {
            // Time of the last render caused by a stroke step. It starts at 0, so the first step
            // always renders.
            long mLastStep = 0;

            @Override
            public void onStartChange() {
                apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
            }

            @Override
            public void onChange() {
                apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
            }

            @Override
            public void onChangeStep(Rect roi) {
                long currentMs = System.currentTimeMillis();
                // Throttles renders during a stroke. After a render at t, a step at t+40 ms is
                // skipped and a step at t+80 ms renders. The absolute value also lets a clock that
                // jumps backwards trigger a render.
                if (Math.abs(currentMs - mLastStep) > 75) {
                    apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
                    mLastStep = currentMs;
                }
            }
        });

        // Large images get no initial render here.
        if (!mIsBig) {
            apply(false, true);
        }
    }

    public void apply(final boolean isEraser, final boolean inBackground) {

        // Only a background request on a large image with positive density is threaded. Mask edits
        // pass false and always render synchronously.
        if (mIsBig && mDensity > 0 && inBackground) {
            mContext.mProgress.show(0);
            mContext.mProgress.invalidate();
            new Thread(() -> {
                synchronized (mRenderLock) {
                    // release or getResult may have cleared the Mats before this thread takes the
                    // lock.
                    if (mSource != null && mImageMat != null) {
                        long ms = System.currentTimeMillis();
                        DrawFallingSnow(mSource.getNativeObjAddr(), mImageMat.getNativeObjAddr(), mMask.getNativeObjAddr(),
                                mFallingSnow.getNativeObjAddr(), mDensity, isEraser, true);
                        ms = System.currentTimeMillis() - ms;
                        Log.d("SNOW", String.format("%d ms", ms));
                    }
                }
                // The bitmap copy and invalidate must run on the UI thread. The progress indicator
                // is hidden whether or not a render happened.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mRenderLock) {
                            // getResult may have taken the working Mat while the render was
                            // pending.
                            if (mImageMat != null) {
                                Utils.matToBitmap(mImageMat, mImage);
                            }
                        }
                        mImageView.invalidate();
                        mContext.mProgress.hideNow();
                    }
                });
            }).start();
        } else {
            synchronized (mRenderLock) {
                final long ms = System.currentTimeMillis();
                DrawFallingSnow(mSource.getNativeObjAddr(), mImageMat.getNativeObjAddr(), mMask.getNativeObjAddr(),
                        mFallingSnow.getNativeObjAddr(), mDensity, isEraser, inBackground);
                Log.d("SNOW", String.format("%d ms", System.currentTimeMillis() - ms));

                Utils.matToBitmap(mImageMat, mImage);
            }
            mImageView.invalidate();
        }
    }

    public Result getResult() {
        synchronized (mRenderLock) {
            // Nulling the field passes the working Mat to the caller, so release skips freeing it
            // and pending background copies skip it.
            final Result result = new Result(mImageMat, mImage);
            mImageMat = null;
            return result;
        }
    }

    public void setDensity(final int density) {
        if (density != mDensity) {
            mDensity = density;
            apply(false, true);
        }
    }

    /**
     * Keeps the view's edit mode and the local mode in step.
     */
    public void setMode(final ImageViewWithEditableMask.Mode mode) {
        mImageView.setMode(mode);
        mMode = mode;
    }

    public void release() {
        mContext.mSnowEffectToolsView.setVisibility(View.GONE);
        mContext.mSnowEffectToolsView.setCallback(null);

        // Freeing under the lock waits for any in-flight render to finish.
        synchronized (mRenderLock) {
            if (null != mFallingSnow) mFallingSnow.release();
            if (null != mImageMat) mImageMat.release();
            if (null != mMask) mMask.release();
            mSource.release();

            mFallingSnow = null;
            mImageMat = null;
            mMask = null;
            mSource = null;
        }

        mImageView.resetForeground();
        mImageView.setOnChangeMaskCallback(null);
    }

    public native void DrawFallingSnow(long SourceAddr, long OutAddr, long LevelsAddr, long OutBufferAddr, int hight,
                                       boolean isEarase, boolean backround);

    public native void DrawSnowflakes(long SourceAddr, long OutAddr,
                                      long RightWallAddr, long LeftWallAddr, long SourceWallAddr,
                                      long RightMaskAddr, long LeftMaskAddr, long SourceMaskAddr);
}
