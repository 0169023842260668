/*
 * Implements a panel view holding a horizontal list of sketch effects and a strength seek bar.
 * initWith downscales large sources, converts the working image to RGB and an equalized gray copy,
 * and shows it. setFilter picks an effect, and both it and seek-bar changes go through redraw,
 * which runs the native effect into mFinal and copies it into the displayed mCanvas. getResult
 * scales the output back to the original size, and release frees the Mats.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.SketchbookAdapter;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SketchbookTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private MainActivity mContext;
    private Bitmap mCanvas = null;
    private SeekBar mPower;
    private View mPowerLayout;
    private Mat mFinal = null;
    private Mat mWorking = null;
    private Mat mAux = null;
    private Mat mGray = null;
    private Mat mSketch = null;
    private String mEffectName = "";
    private int mEffectType = 0;
    private SketchbookAdapter mAdapter;
    private RecyclerView mView;
    private boolean mActive = false;
    /**
     * Per-side scale of the working image; it also scales the strength range.
     */
    private float mScale = 1.f;
    private Size mSrcSize;

    public native void Kuwahara(long src, long dst, long aux, int value);
    public native void WaterColor(long src, long dst, long gray, long sketch, long aux, int value);
    public native void PencilSketch(long src, long dst, long aux, int value);
    public native void InkStyle(long src, long dst, long aux, int style, int value);

    public SketchbookTool(Context context) {
        this(context, null);
    }

    public SketchbookTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SketchbookTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.sketchbook_tools_view, this);
        mContext = (MainActivity) context;
        mPowerLayout = this.findViewById(R.id.layout);
        mPower = findViewById(R.id.sketchbook_strength);
        mView = findViewById(R.id.effects_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mView.setLayoutManager(linearLayoutManager);
        mView.setHasFixedSize(true);
        mAdapter = new SketchbookAdapter(mContext, this);
        mView.setAdapter(mAdapter);
    }

    public void initWith(Mat source, OpeningTool.Resolution resolution) {
        setVisibility(VISIBLE);
        mSrcSize = source.size();
        // Check if image is too large and scale it down in order to operate on smaller source
        final int maxOldTVCount = 1920*1080; // FullHD pixel count
        // A 2000x1500 source (3,000,000 pixels) is halved per side, while 2560x1440 (3,686,400) is
        // quartered per side.
        final int maxAcceptableCount = 3584000;
        int count = source.rows() * source.cols();
        if (count > maxAcceptableCount) {
            mScale = 0.25f;
            mWorking = new Mat();
            Imgproc.resize(source, mWorking, new Size(), mScale, mScale);
            Log.d("YAPEDDD", "Sketchbook: UltraHD detected, will reduce the size of the image by 4 times");
            // The caller's Mat is released once a scaled copy exists; in the unscaled case
            // mWorking is that same Mat and is freed later by release.
            source.release();
        } else if (count > maxOldTVCount) {
            mScale = 0.5f;
            mWorking = new Mat();
            Imgproc.resize(source, mWorking, new Size(), mScale, mScale);
            Log.d("YAPEDDD", "Sketchbook: FullHD detected, will reduce the size of the image by half");
            source.release();
        } else {
            mScale = 1.f;
            mWorking = source;
        }
        if (mWorking.channels() == 4)
            Imgproc.cvtColor(mWorking, mWorking, Imgproc.COLOR_RGBA2RGB, 3);
        mGray = new Mat();
        Imgproc.cvtColor(mWorking, mGray, Imgproc.COLOR_RGB2GRAY);
        // Histogram-equalized gray copy, used only by the WaterColor effect.
        Imgproc.equalizeHist(mGray, mGray);
        mActive = true;
        // The list starts at the original, so no effect is chosen yet.
        mEffectType = 0;
        mAux = new Mat();
        mSketch = new Mat();
        mFinal = mWorking.clone();
        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mAdapter.prepareForSource(mWorking);
        mAdapter.setSelectedPos(0);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
        mPowerLayout.setVisibility(View.VISIBLE);
        mPower.setOnSeekBarChangeListener(this);
        // At scale 0.5 the bar runs 0..25 starting at 5; at 0.25 it runs 0..13 starting at 3.
        mPower.setMax(Math.round(50 * mScale));
        // setProgress fires onProgressChanged, so this also draws the initial frame.
        mPower.setProgress(Math.round(10 * mScale));
    }

    public void setFilter(int effectType, String effectName) {
        if (!mActive)
            return;

        // Inactive calls are ignored above. Fresh scratch Mats are made here so that no scratch
        // data from the previous effect is used by the new one.
        mEffectType = effectType;
        mEffectName = effectName;
        mAux.release();
        mSketch.release();
        mAux = new Mat();
        mSketch = new Mat();
        redraw();
    }

    /**
     * Type 0 or below shows the unprocessed image. Types 1 to 4 map to pencil, watercolor and two
     * ink styles, and any other type copies the working image into mFinal. The seek-bar progress
     * is the strength passed to each effect.
     */
    private void redraw() {
        if (mEffectType <= 0) {
            // mCanvas is already the bitmap set on the image view, so refilling it and
            // invalidating is enough to show it.
            Utils.matToBitmap(mWorking, mCanvas);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
            mContext.mImageView.invalidate();
            return;
        }
        long started = System.currentTimeMillis();
        if (mEffectType == 1)
            PencilSketch(mWorking.getNativeObjAddr(), mFinal.getNativeObjAddr(), mAux.getNativeObjAddr(), mPower.getProgress());
        else if (mEffectType == 2)
            WaterColor(mWorking.getNativeObjAddr(), mFinal.getNativeObjAddr(), mGray.getNativeObjAddr(), mSketch.getNativeObjAddr(), mAux.getNativeObjAddr(), mPower.getProgress());
        else if (mEffectType == 3)
            InkStyle(mWorking.getNativeObjAddr(), mFinal.getNativeObjAddr(), mAux.getNativeObjAddr(), 0, mPower.getProgress());
        else if (mEffectType == 4)
            InkStyle(mWorking.getNativeObjAddr(), mFinal.getNativeObjAddr(), mAux.getNativeObjAddr(), 1, mPower.getProgress());
        else
            mWorking.copyTo(mFinal);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE: View.GONE);
        mContext.setImage(mCanvas);
        Log.d("YAPEDDD", String.format("Sketchbook, r %d, elapsed %d", mPower.getProgress(), System.currentTimeMillis()-started));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        redraw();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAllowConfirm() {
        // Confirm is offered only once an actual effect has been chosen.
        return mEffectType > 0;
    }

    public Result getResult() {
        // A size mismatch means initWith downscaled, so the canvas is scaled back to the original
        // size before conversion.
        if (mCanvas.getWidth() != mSrcSize.width || mCanvas.getHeight() != mSrcSize.height) {
            Bitmap resized = Bitmap.createScaledBitmap(mCanvas, (int)mSrcSize.width, (int)mSrcSize.height, true);
            Mat finalResult = new Mat();
            Utils.bitmapToMat(resized, finalResult);
            if (finalResult.channels() == 4 && mWorking.channels() == 3) {
                Imgproc.cvtColor(finalResult, finalResult, Imgproc.COLOR_RGBA2RGB);
            }
            return new Result(finalResult, resized);
        } else {
            // mFinal is handed over to the Result and the field is cleared, so release will not
            // free it.
            Result result = new Result(mFinal, mCanvas);
            mFinal = null;
            return result;
        }
    }

    public void release() {
        setVisibility(GONE);
        mPower.setOnSeekBarChangeListener(null);
        mActive = false;
        if (mFinal != null)
            mFinal.release();
        mWorking.release();
        mSketch.release();
        mGray.release();
        mAux.release();
        mCanvas = null;
        mWorking = null;
        mFinal = null;
        mSketch = null;
        mGray = null;
        mAux = null;
    }
}
