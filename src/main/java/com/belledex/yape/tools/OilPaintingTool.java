/*
 * Applies a native oil-painting filter to an OpenCV image and shows the result in the main
 * activity's image view, with a horizontal list of effects below it. initWith takes over the input
 * Mat, halving it if it is large and dropping any alpha channel, then shows an unfiltered copy.
 * setForeground picks a stroke width, and redraw shows the source, reuses a cached result, or runs
 * the filter on a background thread that posts its result back to the UI thread. Results are
 * cached per stroke width until release. getResult scales the output back to the input's size, and
 * release frees every Mat, so it needs a prior initWith.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.OilPaintingAdapter;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OilPaintingTool extends RelativeLayout {

    // Images with more pixels than this are processed at half size
    private static final int AUTO_REDUCE_BY_2_TIMES = 3584000;

    private MainActivity mContext;
    private RecyclerView mView;

    private Bitmap mCanvas = null;
    private Mat mSource = null, mFinal = null;
    /**
     * Filtered images keyed by stroke width; this class owns these Mats and frees them in release.
     */
    private Map<Integer, Mat> mProcImages = new HashMap<>();
    private OilPaintingAdapter mAdapter;
    private Thread mWorkingThread = null;
    private String mEffectName = "";
    private boolean mActive = false;
    /**
     * mPrevStrokeWidth lets interrupt restore the width that was showing before a cancelled run.
     */
    private int mStrokeWidth, mPrevStrokeWidth;
    /**
     * Size of the input before any halving, so getResult can scale back to it.
     */
    private Size mSrcSize;

    public OilPaintingTool(@NonNull Context context) {
        this(context, null);
    }

    public OilPaintingTool(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OilPaintingTool(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.oil_painting_tools_view, this);
        // The hosting context must be a MainActivity, or this cast throws ClassCastException.
        mContext = (MainActivity) context;
        mView = findViewById(R.id.effects_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mView.setLayoutManager(layoutManager);
        mView.setHasFixedSize(true);
        mAdapter = new OilPaintingAdapter(mContext, this);
        mView.setAdapter(mAdapter);
    }

    public void initWith(Mat inputMat, OpeningTool.Resolution resolution) {
        setVisibility(View.VISIBLE);
        mSrcSize = inputMat.size();
        // For example, 2560x1440 gives 3,686,400 pixels, which is over the limit, so the image
        // becomes 1280x720; 1920x1080 gives 2,073,600 and is kept as is.
        if (inputMat.rows() * inputMat.cols() > AUTO_REDUCE_BY_2_TIMES) {
            Imgproc.resize(inputMat, mSource = new Mat(), new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Oil painting: UltraHD detected, will reduce the size of the image by 2 times");
            // Only the resized copy is kept here, so the input is freed; in the other branch
            // mSource takes ownership of inputMat itself.
            inputMat.release();
        } else {
            mSource = inputMat;
        }
        // Converts in place to three channels, so the filter, mFinal and every cached result are
        // BGR.
        if (mSource.channels() == 4) Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_BGRA2BGR, 3);

        mActive = true;
        mStrokeWidth = 0;
        mPrevStrokeWidth = 0;
        // mFinal starts as a same-sized copy, so copyTo and matToBitmap always have a matching
        // target.
        mFinal = mSource.clone();
        // The canvas has the working size, which may be half the original size.
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);

        mAdapter.prepareForSource(mSource);
        mAdapter.setSelectedPos(0);

        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
    }

    public void setForeground(int strokeWidth, String name) {
        if (!mActive) return;
        mPrevStrokeWidth = mStrokeWidth;
        mStrokeWidth = strokeWidth;
        mEffectName = name;
        redraw();
    }

    private void redraw() {
        // A width of zero or less shows the unfiltered source; isAllowConfirm is then false, so
        // Confirm is hidden.
        if (mStrokeWidth <= 0) {
            Utils.matToBitmap(mSource, mCanvas);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
            mContext.mImageView.invalidate();
            return;
        }
        // A cache hit skips the native filter and only copies the stored result into mFinal.
        if (mProcImages.containsKey(mStrokeWidth)) {
            mProcImages.get(mStrokeWidth).copyTo(mFinal);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
            Utils.matToBitmap(mFinal, mCanvas);
            mContext.mImageView.invalidate();
        } else {
            mContext.mConfirm.setVisibility(View.GONE);
            mContext.mShadow.setVisibility(View.VISIBLE);
            mContext.mProgress.show(0);
            mContext.mProgress.invalidate();
            // The worker uses its own copies of the width and both Mats, so later changes or
            // releases of the fields on the UI thread do not affect it.
            final int strokeWidth = mStrokeWidth;
            final Mat source = mSource.clone();
            final Mat result = mFinal.clone();
            mWorkingThread = new Thread() {
                @Override
                public void run() {
                    long t0 = System.currentTimeMillis();
                    // The native filter reads source and writes into result through their native
                    // addresses; false is passed for asGrey.
                    OilPainting(source.getNativeObjAddr(), result.getNativeObjAddr(), strokeWidth, false);
                    source.release();
                    Log.d("YAPEDDD", String.format("Oil painting, elapsed %d", System.currentTimeMillis() - t0));
                    // If the run was interrupted or the tool was released meanwhile, the result is
                    // freed and not shown.
                    if (!isInterrupted() && mActive) {
                        mContext.runOnUiThread(() -> {
                            // Checked again on the UI thread, because release() or interrupt()
                            // may run before this posted block does.
                            if (!mActive || mWorkingThread != this) {
                                result.release();
                                return;
                            }
                            // The result itself is cached, and mFinal gets a copy, since mFinal
                            // is overwritten by later runs and by copyTo from the cache.
                            mProcImages.put(strokeWidth, result);
                            result.copyTo(mFinal);
                            Utils.matToBitmap(mFinal, mCanvas);
                            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
                            mContext.setImage(mCanvas);
                            mContext.mShadow.setVisibility(View.INVISIBLE);
                            mContext.mProgress.hideNow();
                            mWorkingThread = null;
                        });
                    } else {
                        result.release();
                    }
                }
            };
            mWorkingThread.start();
        }
    }

    public void interrupt() {
        // Needs a running worker, since mWorkingThread is dereferenced. Thread.interrupt only sets
        // a flag, so the native call still runs to its end; clearing mWorkingThread makes its
        // posted block discard the result.
        mWorkingThread.interrupt();
        mWorkingThread = null;
        // Goes back to the width shown before, so isAllowConfirm below reflects that width.
        mStrokeWidth = mPrevStrokeWidth;
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mContext.mShadow.setVisibility(View.INVISIBLE);
        mContext.mProgress.hideNow();
    }

    public boolean isRunning() {
        return mWorkingThread != null;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAllowConfirm() {
        return mStrokeWidth > 0;
    }

    public String getEffectName() {
        return mEffectName;
    }

    public Result getResult() {
        Mat resultImage;
        Bitmap dst;
        // The sizes differ only when initWith halved the image; the bitmap is then upscaled with
        // filtering and turned into a new Mat.
        if (mCanvas.getWidth() != mSrcSize.width || mCanvas.getHeight() != mSrcSize.height) {
            dst = Bitmap.createScaledBitmap(mCanvas, (int) mSrcSize.width, (int) mSrcSize.height, true);
            resultImage = new Mat();
            Utils.bitmapToMat(dst, resultImage);
            // bitmapToMat gives four channels, so alpha is dropped to match the three-channel
            // source.
            if (resultImage.channels() == 4 && mSource.channels() == 3)
                Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_BGRA2BGR);
        } else {
            dst = mCanvas;
            // mFinal passes to the Result; clearing the field keeps release from freeing it.
            resultImage = mFinal;
            mFinal = null;
        }
        return new Result(resultImage, dst);
    }

    public void release() {
        setVisibility(View.GONE);
        mActive = false;
        // mFinal may already be null after getResult handed it off.
        if (mFinal != null) mFinal.release();
        // mSource is only set by initWith, so calling release first throws NullPointerException.
        mSource.release();
        for (Mat mat : mProcImages.values())
            mat.release();
        mProcImages.clear();
        mFinal = null;
        mSource = null;
        mCanvas = null;
    }

    /**
     * Native filter taking source and destination Mats as native object addresses, with width as
     * the stroke width.
     */
    public native void OilPainting(long src, long dst, int width, boolean asGrey);

}
