/*
 * Runs a brush-driven frost-glass effect. initWith shrinks the incoming Mat by a factor that
 * depends on its pixel count, shows it as a bitmap, and sets up a four-channel mask that the image
 * view edits. Each mask edit or density change calls apply. apply hands the native addresses of
 * the original, result, mask and frost Mats to the native FrostGlass routine, then copies the
 * result into the displayed bitmap. getResult scales the bitmap back to the source size when
 * needed, and release frees the Mats and detaches the callbacks.
 */
package com.belledex.yape.tools;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.FrostGlassToolsView;
import com.belledex.yape.view.ImageViewWithEditableMask;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FrostGlassTool {
    private final MainActivity mContext;
    private final ImageViewWithEditableMask mImageView;

    private Mat mOrigin = null;
    private Mat mResult = null;
    private Mat mFrost = null;
    private Mat mMask = null;
    private ImageViewWithEditableMask.Mode mMode;

    /**
     * Original size and channel count, kept because mOrigin may be downscaled; getResult restores
     * this size and channel count.
     */
    private int mSrcHeight;
    private int mSrcWidth;
    private int mInChannels;

    private int mDensity = 15;
    /**
     * Scale factor applied to the source in initWith. apply multiplies the slider density by it so
     * the effect fits the scaled image, and getResult upscales whenever it is below 1.
     */
    private float mDensityCorr = 1.0f;
    /**
     * Bitmap shown by the activity. apply rewrites its pixels in place from mResult, so the view
     * only needs invalidating.
     */
    private Bitmap mImage = null;

    public FrostGlassTool(MainActivity context, ImageViewWithEditableMask imageView) {
        mContext = context;
        mImageView = imageView;
    }

    /**
     * Must run before apply, getResult or any callback, since they all use the Mats created here.
     */
    public void initWith(Mat src) {
        mContext.mFrostGlassToolsView.setVisibility(View.VISIBLE);
        mContext.mFrostGlassToolsView.initWith(mContext, src);
        mContext.mFrostGlassToolsView.setCallback(new FrostGlassToolsView.ToolSelectionCallback() {
            @Override
            public void onBrushSelected() {
                setMode(ImageViewWithEditableMask.Mode.ColorBrush);
            }

            @Override
            public void onEraserSelected() {
                setMode(ImageViewWithEditableMask.Mode.SnowEraser);
            }

            @Override
            public void densityChanged(int density) {
                setDensity(density);
            }
        });

        mMode = ImageViewWithEditableMask.Mode.SnowEraser;
        mSrcHeight = src.height();
        mSrcWidth = src.width();
        mInChannels = src.channels();

        //resize
        int pixelCount = src.rows() * src.cols();
        // Worked example: a 4000×3000 photo has 12,000,000 pixels, above 3584000, so it is scaled
        // by 0.25 to 1000×750. Each shrinking branch releases src, so the caller must not use it
        // afterwards; in the last branch src itself becomes mOrigin and is freed by release.
        if (pixelCount > 3584000) {
            mOrigin = new Mat();
            mDensityCorr = 0.25f;
            Imgproc.resize(src, mOrigin, new Size(), mDensityCorr, mDensityCorr);
            Log.d("YAPEDDD", "Frost: UltraHD detected, will reduce the size of the image");
            src.release();
        } else if (pixelCount > 2073600) {
            mOrigin = new Mat();
            mDensityCorr = 0.4f;
            Imgproc.resize(src, mOrigin, new Size(), mDensityCorr, mDensityCorr);
            Log.d("YAPEDDD", "Frost: FullHD detected, will reduce the size of the image");
            src.release();
        } else if (pixelCount > 921600) {
            mOrigin = new Mat();
            mDensityCorr = 0.6f;
            Imgproc.resize(src, mOrigin, new Size(), mDensityCorr, mDensityCorr);
            Log.d("YAPEDDD", "Frost: HD detected, will reduce the size of the image");
            src.release();
        } else {
            mDensityCorr = 1.0f;
            mOrigin = src;
        }

        mImage = Bitmap.createBitmap(mOrigin.cols(), mOrigin.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mOrigin, mImage);
        mContext.setImage(mImage);

        // The mask starts filled with the same value that is passed to setMaskColor below.
        mMask = new Mat(mOrigin.rows(), mOrigin.cols(), CvType.CV_8UC4);
        mMask.setTo(new Scalar(2, 0, 0, 0));
        mFrost = new Mat(mOrigin.rows(), mOrigin.cols(), CvType.CV_8UC3);
        mResult = mOrigin.clone();

        mImageView.setMask(mMask);
        // Brush size follows the working image, e.g. min(1000, 750) / 15 = 50 for a 1000×750
        // image.
        mImageView.setBrushSize(Math.min(mOrigin.cols(), mOrigin.rows()) / 15);
        mImageView.setGesturesEnabled(true);
        mImageView.setMaskEditEnabled(true);
        mImageView.setForegroundUpdateEnabled(false);
        mImageView.setMaskColor(new Scalar(2, 0, 0, 0));
        mImageView.setMode(mMode);

        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mConfirm.setVisibility(View.GONE);

        mContext.mFrostGlassToolsView.resetSelection();

        mImageView.setOnChangeMaskCallback(new ImageViewWithEditableMask.OnChangeMaskCallback() {
            // Time of the last throttled render, owned by this callback instance.
            long mLastStep = 0;

            @Override
            public void onStartChange() {
                // The first argument is true while the eraser mode is active; these edit callbacks
                // pass fullUpdate false.
                apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
            }

            @Override
            public void onChange() {
                apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
            }

            // Renders at most once per 75 ms during a stroke; abs lets it render again if the
            // clock moves backwards.
            public void onChangeStep(Rect rect) {
                long currentStep = System.currentTimeMillis();
                if (Math.abs(currentStep - mLastStep) > 75) {
                    apply(mMode == ImageViewWithEditableMask.Mode.SnowEraser, false);
                    mLastStep = currentStep;
                }
            }
        });

        // Initial full render so the frost shows before any editing, at the density the bar shows.
        mDensity = mContext.mFrostGlassToolsView.getDensity();
        apply(false, true);
    }

    public void apply(boolean mode, boolean fullUpdate) {
        long timeMillis = System.currentTimeMillis();
        // Scaled density rounded up, e.g. 15 × 0.25 = 3.75 becomes 4, so any positive slider value
        // stays at least 1.
        int dens = (int) Math.ceil(mDensity * mDensityCorr);

        FrostGlass(mOrigin.getNativeObjAddr(), mResult.getNativeObjAddr(), mMask.getNativeObjAddr(),
                mFrost.getNativeObjAddr(), dens, mode, fullUpdate);
        Log.d("YAPEDDD", String.format("%d ms", (System.currentTimeMillis() - timeMillis)));

        // Copies the native output into the shown bitmap; both have mOrigin's size, so they match.
        Utils.matToBitmap(mResult, mImage);

        // Confirm is offered only when the density is above zero.
        mContext.mConfirm.setVisibility(mDensity > 0 ? View.VISIBLE : View.GONE);

        mImageView.invalidate();
    }

    public Result getResult() {
        // When the working copy was shrunk, the displayed bitmap is scaled back to the source size
        // with filtering, and an RGBA result is reduced to RGB if the source had three channels.
        if (mDensityCorr < 1.0f) {
            Bitmap src = Bitmap.createScaledBitmap(mImage, mSrcWidth, mSrcHeight, true);
            Mat result = new Mat();
            Utils.bitmapToMat(src, result);
            if (result.channels() == 4 && mInChannels==3) {
                Imgproc.cvtColor(result, result, Imgproc.COLOR_RGBA2RGB);
            }
            return new Result(result, src);
        } else {
            // Hands mResult to the caller and clears the field, so release does not free a Mat the
            // caller now owns.
            Result result = new Result(mResult, mImage);
            mResult = null;
            return result;
        }
    }

    public void setDensity(int density) {
        // Re-renders the whole image only when the value actually changes.
        if (density != mDensity) {
            mDensity = density;
            apply(false, true);
        }
    }

    /**
     * Records the mode so later mask-change callbacks choose eraser or brush.
     */
    public void setMode(ImageViewWithEditableMask.Mode mode) {
        mImageView.setMode(mode);
        mMode = mode;
    }

    public void release() {

        mContext.mFrostGlassToolsView.setVisibility(View.GONE);
        mContext.mFrostGlassToolsView.setCallback(null);

        if (mOrigin != null)
            mOrigin.release();
        if (mResult != null)
            mResult.release();
        if (mFrost != null)
            mFrost.release();
        if (mMask != null)
            mMask.release();
        // Cleared after freeing, so a repeated release skips them.
        mOrigin = null;
        mResult = null;
        mFrost = null;
        mMask = null;

        mImageView.setOnChangeMaskCallback(null);
    }

    public native void FrostGlass(long img, long result, long mask, long frost, int density, boolean mode, boolean fullUpdate);
}
