/*
 * Base for slider-driven image adjustments with a paintable mask that protects areas from the
 * change. initWith keeps three buffers: mSource holds the original, mProc holds the subclass's
 * apply output and mResult is what is shown, which is mProc with masked pixels restored from
 * mSource. Wheel moves go to process, which runs apply on the UI thread or a worker thread, and
 * finalize then rebuilds mResult into the shared bitmap; mask strokes redo only the touched
 * rectangle. Subclasses supply apply and initWheel, and release frees the buffers and restores the
 * view, while getResult hands mResult to the caller.
 */
package com.belledex.yape.tools;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public abstract class BaseLevelsEditTool {
    protected ImageViewWithEditableMask.Mode mMode;
    protected MainActivity mContext;
    protected WheelView mValueWheel;
    protected ImageViewWithEditableMask mImageView;
    protected Mat mSource = null;
    protected Mat mProc = null;
    protected Mat mResult = null;
    /**
     * Four-channel mask painted by the image view; channel 1 is extracted into mOneChannelMask and
     * used as the copy mask.
     */
    protected Mat mMask = null;
    protected Mat mOneChannelMask = null;
    protected Bitmap mImage = null;
    protected OpeningTool.Resolution mResolutionClass;
    protected boolean mIsBig = false;
    protected boolean mHasChanges = false;
    protected boolean mMultiThreaded = false;
    protected boolean mRgbRequired = false;
    /**
     * Granularity of wheel values; processing runs only when the quantized value changes.
     */
    protected int mStep = 4;

    /**
     * The view's current mode is saved so release can restore it.
     */
    public BaseLevelsEditTool(MainActivity cnx, ImageViewWithEditableMask imageView, WheelView wheel) {
        mContext = cnx;
        mValueWheel = wheel;
        mImageView = imageView;
        mMode = imageView.getMode();
        mImageView.setGesturesEnabled(false);
    }

    public void initWith(Mat src, OpeningTool.Resolution resolution) {
        mIsBig = (resolution == OpeningTool.Resolution.UltraHD || resolution == OpeningTool.Resolution.FullHD);
        mResolutionClass = resolution;
        mSource = src;
        // The conversion runs in place before the clones below, so all three buffers share the
        // same channel count.
        if(mRgbRequired && mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB);
        mProc = mSource.clone();
        mResult = mSource.clone();
        // One bitmap is shared with the activity and updated in place, followed by an invalidate.
        mImage = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mResult, mImage);
        mContext.setImage(mImage);

        initWheel();
        mValueWheel.setListener(new WheelView.EventListener() {
            // The initial value lies far from real wheel values, so a first scroll to 0 still
            // processes.
            int mPrevValue = -10000;

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScroll(float progress) {
                // Quantize the wheel value to mStep so processing only runs on step changes
                int value = ((int)progress/mStep)*mStep;
                if(value != mPrevValue) {
                    mPrevValue = value;
                    process(progress, value != 0);
                }
            }

            @Override
            public void onScrollEnd() {

            }
        });
        mContext.mUndo.setOnClickListener(view -> {
            undo();
        });

        mMask = Mat.zeros(mSource.size(), CvType.CV_8UC4);
        mOneChannelMask = Mat.zeros(mSource.size(), CvType.CV_8UC1);
        // The brush is a tenth of the shorter side, so a 1080 by 1920 image gets a 108-pixel
        // brush.
        int minTargetSize = Math.min(mMask.cols(), mMask.rows());
        mContext.mImageView.setMask(mMask);
        mContext.mImageView.setBrushSize(minTargetSize / 10);
        mImageView.setOnChangeMaskCallback(new ImageViewWithEditableMask.OnChangeMaskCallback() {
            @Override
            public void onStartChange() {
            }

            @Override
            public void onChange() { }

            @Override
            public void onChangeStep(Rect rect) {
                checkTargetMaskState(rect);
            }
        });
        prepare();
    }

    public void setStep(int value) {
        mStep = value;
    }

    /**
     * Resets the wheel and shows the original again; confirm stays visible only if mHasChanges is
     * set.
     */
    protected void undo() {
        mValueWheel.setValue(0);
        mSource.copyTo(mResult);
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
        mContext.mConfirm.setVisibility(mHasChanges ? View.VISIBLE : View.GONE);
        mContext.mUndo.setVisibility(View.GONE);
    }


    /**
     * Rebuilds only the rectangle the last brush step touched, so painting avoids reprocessing the
     * whole image.
     */
    public void checkTargetMaskState(Rect rect) {
        if(rect.area() <= 0 || mResult == null)
            return;
        long startTime = System.currentTimeMillis();
        Core.extractChannel(mMask, mOneChannelMask, 1);
        // The sum adds channel values, not pixels, so one fully painted pixel adds 255.
        int count = (int)Core.sumElems(mOneChannelMask).val[0];
        // A zero sum means nothing is painted anywhere; the region then takes the processed image
        // only.
        if(count > 0) {
            // Masked pixels keep the source, the rest take the processed image
            Mat target = new Mat(mResult, rect);
            Mat proc = new Mat(mProc, rect);
            Mat source = new Mat(mSource, rect);
            Mat mask = new Mat(mOneChannelMask, rect);
            proc.copyTo(target);
            source.copyTo(target, mask);
            // These region Mats share data with their parents, so releasing them frees only the
            // headers.
            target.release();
            proc.release();
            source.release();
            mask.release();
        } else {
            new Mat(mProc, rect).copyTo(new Mat(mResult, rect));
        }
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
        Log.d("YAPEDDD", String.format("Change mask, elapsed %d ms", System.currentTimeMillis()-startTime));
    }

    protected void preprocess() {
        int value = mValueWheel.getValue();
        apply(mSource, mProc, value);
    }

    /**
     * The threaded path applies into a clone so mProc is only overwritten on the UI thread; when
     * apply returns false the shown image stays unchanged.
     */
    protected void process(float progress, boolean val_changed) {
        if(mMultiThreaded) {
            mContext.mProgress.show(0);
            mContext.mProgress.invalidate();
            Thread thread = new Thread(() -> {
                Mat dst = mSource.clone();
                boolean res = apply(mSource, dst, progress);
                if(res) {
                    mContext.runOnUiThread(() -> {
                        dst.copyTo(mProc);
                        dst.release();
                        finalize(val_changed);
                    });
                } else {
                    dst.release();
                }
            });
            thread.start();
        } else {
            boolean res = apply(mSource, mProc, progress);
            if(res)
                mContext.runOnUiThread(() -> {
                    finalize(val_changed);
                });
        }
    }

    /**
     * Rebuilds the whole result: processed pixels everywhere, then source pixels where the mask is
     * set. Confirm shows for a nonzero value or earlier changes, undo only for a nonzero value.
     */
    protected void finalize(boolean val_changed) {
        mProc.copyTo(mResult);
        mSource.copyTo(mResult, mOneChannelMask);
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
        changesDetected(val_changed);
        mContext.mConfirm.setVisibility((val_changed || mHasChanges) ? View.VISIBLE : View.GONE);
        mContext.mUndo.setVisibility(val_changed ? View.VISIBLE : View.GONE);
        if(mContext.mProgress.isShown()) {
            mContext.mProgress.hideNow();
        }
    }

    /**
     * Writes the adjusted src into dst for the given wheel progress and returns false to discard
     * the output.
     */
    protected abstract boolean apply(Mat src, Mat dst, float progress);

    protected abstract void initWheel();

    /**
     * Hook for subclasses to record that a nonzero value was applied.
     */
    protected void changesDetected(boolean valueChanged) {

    }
    protected void prepare() {
        mValueWheel.setVisibility(View.VISIBLE);
    }

    public void release() {
        mValueWheel.setListener(null);
        mValueWheel.setVisibility(View.GONE);
        if(mResult != null)
            mResult.release();
        mSource.release();
        mProc.release();
        mMask.release();
        mOneChannelMask.release();
        mValueWheel.setPartEditEnabled(false);
        mValueWheel.resetTools();
        mImageView.setMode(mMode);
        mImageView.setGesturesEnabled(false);
        mImageView.setOnChangeMaskCallback(null);
        mSource = null;
        mResult = null;
        mProc = null;
        mMask = null;
        mOneChannelMask = null;
    }
    public boolean getBoolean(String key) {
        // Every key defaults to true except "PartProcessing", which defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, !key.equals("PartProcessing"));
    }

    public Result getResult() {
        Result result = new Result(mResult, mImage);
        // Ownership of the result Mat passes to the caller, and nulling it keeps release from
        // freeing it.
        mResult = null;
        return result;
    }
}
