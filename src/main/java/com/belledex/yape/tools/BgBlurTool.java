/*
 * Blurs the background of a photo behind a segmented subject, with a seek bar that sets the blur
 * strength. initWith resets the state for a new image and keeps the panel hidden with the seek bar
 * disabled. goToEditMode then shows the panel, enables the brush and eraser for mask editing and
 * attaches the seek bar listener. The first strength change runs acceptMaskChanges once, which
 * ends mask editing and turns mMask into a single-channel binary mask. Every strength change blurs
 * mBaseForeground natively into mBackground, composites mForeground over it through mMask into
 * mFinal, and shows the result; getResult hands mFinal over and release frees the native Mats.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class BgBlurTool extends BgRemoveTool implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mPower;
    private TextView mPowerValue;
    /**
     * Blurred copy of the base image, allocated on the first strength change; being non-null is
     * what allows confirmation.
     */
    private Mat mBackground = null;
    /**
     * Composite output. It starts as a clone of mBaseForeground so its size matches the image, and
     * it is handed to the Result in getResult.
     */
    private Mat mFinal = null;
    /**
     * Scratch Mat passed to the native blur with each call.
     */
    protected Mat mAux = null;
    /**
     * Ensures the mask conversion runs once per image: a second run would ask for channel 3 of a
     * mask that is already single-channel.
     */
    private boolean mMaskInit = false;
    /**
     * Last applied strength. onProgressChanged does nothing when the progress equals it, and
     * initWith sets it to 0 together with the seek bar progress.
     */
    protected int mBlurStrength = -10000;

    public BgBlurTool(Context context) {
        this(context, null);
    }

    public BgBlurTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgBlurTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.bg_blur_tools_view, this);
        mContext = (MainActivity) context;

        mBrush = findViewById(R.id.brush2);
        // Tapping the active tool again deselects it and puts the view back in Mode.None. The
        // other button is always deselected first, so at most one of the two stays selected.
        mBrush.setOnClickListener(v -> {
            setSelectedState(mEraser, false);
            if (mCurrentTool == mBrush) {
                setSelectedState(mBrush, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                mCurrentTool = mBrush;
                setSelectedState(mBrush, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            }
        });
        mEraser = findViewById(R.id.eraser2);
        mEraser.setOnClickListener(v -> {
            setSelectedState(mBrush, false);
            if (mCurrentTool == mEraser) {
                setSelectedState(mEraser, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                mCurrentTool = mEraser;
                setSelectedState(mEraser, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            }
        });
        mPower = findViewById(R.id.bg_blur_level);
        mPowerValue = findViewById(R.id.bg_blur_level_value);
    }

    @Override
    public void initWith(Mat src, OpeningTool.Resolution res) {
        super.initWith(src, res);
        setVisibility(GONE);
        mMaskInit = false;
        mCurrentAngle = 0;
        mAngle = 0;
        mBlurStrength = 0;
        mScale = 1;
        mContext.mImageView.setImage(mCanvas);
        mFinal = mBaseForeground.clone();
        mAux = new Mat();
        mContext.mMenu.setVisibility(View.VISIBLE);
        mPowerValue.setText(String.format(Locale.getDefault(), "%d", 0));
        mPower.setMax(Math.min(mFinal.width(), mFinal.height()) / 7);
        mPower.setProgress(0);
        mBlurStrength = 0;
        mPower.setEnabled(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress != mBlurStrength) {
            mBlurStrength = progress;
            mPowerValue.setText(String.format(Locale.getDefault(), "%d", mBlurStrength));

            if (!mMaskInit) {
                mMaskInit = true;
                // Must come before the overlay, which reads mMask as the single-channel mask
                // produced here.
                acceptMaskChanges();
            }

            long nativeObjAddr = mBaseForeground.getNativeObjAddr();
            if (mBackground == null)
                mBackground = new Mat();
            // Always blurs the unblurred mBaseForeground, so strengths do not add up: moving to 20
            // and then back to 10 gives a blur of strength 10.
            Blur(nativeObjAddr, mBackground.getNativeObjAddr(), mAux.getNativeObjAddr(), mBlurStrength);
            long t = System.currentTimeMillis();
            OverlayForeground(mBackground.getNativeObjAddr(), mForeground.getNativeObjAddr(), mMask.getNativeObjAddr(), mFinal.getNativeObjAddr());
            Log.d("YAPEDDD", String.format("Background replace, elapsed %d", System.currentTimeMillis() - t));

            // Utils.matToBitmap needs mCanvas to have mFinal's dimensions.
            Utils.matToBitmap(mFinal, mCanvas);
            mContext.mImageView.setImage(mCanvas);
            mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        }
    }

    @Override
    public float getScale() {
        // Truncates the scale to two decimals, for example 1.237 becomes floor(123.7) / 100 =
        // 1.23.
        return (int) Math.floor(mScale * 100.0F) / 100.0F;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean isAllowConfirm() {
        return mBackground != null;
    }

    @Override
    public Result getResult() {
        // Converts mFinal in place to three channels. The field is then nulled so that release no
        // longer frees the Mat the Result now holds.
        Imgproc.cvtColor(mFinal, mFinal, Imgproc.COLOR_BGRA2BGR);
        Result res = new Result(mFinal, mCanvas);
        mFinal = null;

        return res;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Locks mask editing and disables both tools before converting the mask. No further edits can
     * reach mMask afterwards.
     */
    public void acceptMaskChanges() {
        FirebaseCrashlytics.getInstance().log("Accept mask changes");
        // Exit mask edit mode
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setMaskEditEnabled(false);

        // Clear edit menu
        mContext.mBrushSizeBar.setVisibility(GONE);
        mEraser.setEnabled(false);
        mBrush.setEnabled(false);
        setSelectedState(mEraser, false);
        setSelectedState(mBrush, false);

        mContext.mImageView.resetForeground();
        mContext.mImageView.clearForeground();

        // And finally extract mask alpha channel
        Core.extractChannel(mMask, mMask, 3);
        // Pixels with alpha 0 or 1 become 0 and all others become 255; the inversion then flips
        // this. For example, alpha 200 ends as 0 and alpha 0 ends as 255.
        Imgproc.threshold(mMask, mMask, 1, 255, Imgproc.THRESH_BINARY);
        Core.bitwise_not(mMask, mMask);

        mEditMode = false;
    }

    @Override
    public void checkTutorial() {
        // The blur intro takes priority. The other intro is considered only when the blur intro is
        // not due and mTool is "media_pipe".
        if (mContext.shouldShowIntro("FirstUseBgBlur"))
            mContext.runBgBlurTutorial();
        else if (mTool.equals("media_pipe") & mContext.shouldShowIntro("FirstUseBgRemoveMLKit"))
            mContext.runBgRemoveMLKitTutorial();
    }

    @Override
    protected void goToEditMode() {
        super.goToEditMode();

        setVisibility(VISIBLE);
        mContext.mBrushSizeBar.setVisibility(VISIBLE);
        // The listener is attached here rather than in init, so the progress reset in initWith
        // cannot start a blur.
        mPower.setOnSeekBarChangeListener(this);
        mPower.setEnabled(true);
        mEraser.setEnabled(true);
        mBrush.setEnabled(true);
        setSelectedState(mEraser, false);
        setSelectedState(mBrush, false);
        mCurrentTool = null;
    }

    @Override
    public void release() {
        super.release();

        // The listener is detached before the Mats are released so that seek bar callbacks cannot
        // reach them. The fields are nulled so later calls skip them.
        mPower.setOnSeekBarChangeListener(null);
        if (mBackground != null) {
            mBackground.release();
        }
        if (mFinal != null) {
            mFinal.release();
        }
        if (mMask != null) {
            mMask.release();
        }
        if (mAux != null) {
            mAux.release();
        }
        mAux = null;
        mBackground = null;
        mFinal = null;
        mMask = null;
    }

    /**
     * Native blur of img into out using aux as scratch, at the given strength.
     */
    public native void Blur(long img, long out, long aux, long strength);

    public native void OverlayForeground(long img, long fg, long msk, long out);
}
