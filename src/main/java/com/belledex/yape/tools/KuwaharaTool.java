/*
 * Applies native Kuwahara filtering at a chosen stroke width and previews it on the main image
 * view. initWith prepares a 3-channel, possibly halved working source and resets the width to 0,
 * which shows the original. setForeground changes the width and redraws. A cached result is shown
 * at once; otherwise a background thread computes it, caches it in mProcImages and posts the
 * display to the UI thread. mProcImages is the lock both threads share, and mActive tells a late
 * worker to drop its result after release. getResult scales the preview back to the original size
 * when needed.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.KuwaharaAdapter;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class KuwaharaTool extends RelativeLayout {

    private RecyclerView mView;
    private KuwaharaAdapter mAdapter;
    private MainActivity mContext;
    private Bitmap mCanvas = null;
    private Mat mSource = null;
    private Mat mFinal = null;
    /**
     * Size of the Mat given to initWith, before any halving; getResult uses it to restore the
     * output size.
     */
    private Size mSrcSize;
    private Map<Integer, Mat> mProcImages = new HashMap<>();
    private Thread mWorkingThread = null;
    private String mEffectName = "";
    private boolean mActive = false;
    private int mStrokeWidth;
    /**
     * Width shown before the latest setForeground, restored by interrupt.
     */
    private int mPrevStrokeWidth;

    public KuwaharaTool(Context context) {
        this(context, null);
    }

    public KuwaharaTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KuwaharaTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c){
        inflate(getContext(), R.layout.kuwahara_tools_view, this);
        mContext = (MainActivity) c;
        mView = findViewById(R.id.effects_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mView.setLayoutManager(layoutManager);
        mView.setHasFixedSize(true);
        mAdapter = new KuwaharaAdapter(mContext, this);
        mView.setAdapter(mAdapter);
    }

    public void initWith(Mat source, OpeningTool.Resolution resClass) {
        setVisibility(View.VISIBLE);
        mSrcSize = source.size();
        // Example: 3840x2160 is 8,294,400 pixels, over the limit, so the working copy is 1920x1080
        // and the caller's Mat is released. The tool owns the source from here in either branch.
        if (source.rows() * source.cols() > 3584000) {
            mSource = new Mat();
            Imgproc.resize(source, mSource, new Size(), 0.5, 0.5);
            source.release();
            Log.d("YAPEDDD", "Kuwahara: UltraHD detected, will reduce the size of the image by 2 times");
        } else {
            mSource = source;
        }
        // Four-channel input is converted in place to three channels before filtering and caching.
        if (mSource.channels() == 4) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);
        }
        mActive = true;
        mStrokeWidth = 0;
        mPrevStrokeWidth = 0;
        // mFinal starts as a copy of the source, so a preview and a result exist before any width
        // is chosen.
        mFinal = mSource.clone();
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mAdapter.prepareForSource(mSource);
        mAdapter.setSelectedPos(0);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
    }

    public void setForeground(int index, String name) {
        // Calls after release are ignored. The previous width is kept so interrupt can go back to
        // it.
        if (!mActive) return;
        mPrevStrokeWidth = mStrokeWidth;
        mStrokeWidth = index;
        mEffectName = name;
        redraw();
    }

    private void redraw() {
        // A width of 0 or below shows the untouched source, and isAllowConfirm then hides the
        // confirm button.
        if (mStrokeWidth <= 0) {
            Utils.matToBitmap(mSource, mCanvas);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
            mContext.mImageView.invalidate();
            return;
        }
        // Results are cached per stroke width
        synchronized (mProcImages) {
            if (mProcImages.containsKey(mStrokeWidth)) {
                mProcImages.get(mStrokeWidth).copyTo(mFinal);
                mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
                Utils.matToBitmap(mFinal, mCanvas);
                mContext.mImageView.invalidate();
                return;
            }
        }
        // Confirm stays hidden and a progress overlay is shown while the worker runs.
        mContext.mConfirm.setVisibility(View.GONE);
        mContext.mShadow.setVisibility(View.VISIBLE);
        mContext.mProgress.show(0);
        mContext.mProgress.invalidate();
        // The thread reads mStrokeWidth when it runs and works on a header sharing mSource's data.
        // interrupt() does not stop the native call; it only keeps the result from being stored
        // or shown.
        final Mat src = mSource.submat(0, mSource.rows(), 0, mSource.cols());
        mWorkingThread = new Thread() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                Mat result = new Mat();
                Kuwahara(src.getNativeObjAddr(), result.getNativeObjAddr(), mStrokeWidth, false);
                src.release();
                Log.d("YAPEDDD", String.format("Kuwahara, elapsed %d", System.currentTimeMillis() - start));
                synchronized (mProcImages) {
                    // An interrupted or released tool discards the result. A kept result is cached
                    // and copied into mFinal under the same lock that release takes.
                    if (!isInterrupted() && mActive) {
                        mProcImages.put(mStrokeWidth, result);
                        result.copyTo(mFinal);
                        mContext.runOnUiThread(() -> {
                            // Rechecked on the UI thread because release may run between posting
                            // and execution.
                            if (!mActive) return;
                            Utils.matToBitmap(mFinal, mCanvas);
                            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
                            mContext.setImage(mCanvas);
                            mContext.mShadow.setVisibility(View.INVISIBLE);
                            mContext.mProgress.hideNow();
                            mWorkingThread = null;
                        });
                    } else {
                        result.release();
                    }
                }
            }
        };
        mWorkingThread.start();
    }

    public void interrupt() {
        // Expects a running worker, as reported by isRunning. The native call keeps going and its
        // result is discarded on completion, while the width returns to the previous one so the
        // confirm state matches the unchanged preview.
        mWorkingThread.interrupt();
        mWorkingThread = null;
        mStrokeWidth = mPrevStrokeWidth;
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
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
        // A downscaled preview is resized back to the original size with filtering, for example
        // 1920x1080 up to 3840x2160, then converted to a Mat. The 4-channel bitmap data is reduced
        // to 3 channels to match the source.
        if (mCanvas.getWidth() != mSrcSize.width || mCanvas.getHeight() != mSrcSize.height) {
            Bitmap dstBmp = Bitmap.createScaledBitmap(mCanvas, (int) mSrcSize.width, (int) mSrcSize.height, true);
            Mat dst = new Mat();
            Utils.bitmapToMat(dstBmp, dst);
            if (dst.channels() == 4 && mSource.channels() == 3) {
                Imgproc.cvtColor(dst, dst, Imgproc.COLOR_BGRA2BGR);
            }
            return new Result(dst, dstBmp);
        } else {
            // When the sizes match, mFinal is handed to the Result and nulled so release does not
            // free it.
            Result result = new Result(mFinal, mCanvas);
            mFinal = null;
            return result;
        }
    }

    public void release() {
        setVisibility(View.GONE);
        mActive = false;
        // Holding the cache lock stops a finishing worker from adding to or copying into Mats that
        // are being freed. mActive is cleared first so that worker discards its result.
        synchronized (mProcImages) {
            if (mFinal != null) mFinal.release();
            mSource.release();
            for (Mat mat : mProcImages.values()) {
                mat.release();
            }
            mProcImages.clear();
            mFinal = null;
        }
        mSource = null;
        mCanvas = null;
    }

    public native void Kuwahara(long src, long dest, int strokeWidth, boolean full);

}
