/*
 * Blurs a photo with a native routine and lets the user paint regions that keep the unblurred
 * pixels. initWith must run first. It picks a working copy, downscaled for large images, allocates
 * the blurred, mask and result matrices, and wires up the seek bar and the mask-change callback.
 * Each slider change reruns apply, which blurs the whole working image and composites it with the
 * mask. Each mask stroke calls checkTargetMaskState, which recomposites only the touched
 * rectangle. getResult scales the shown canvas back to source size, and release frees the matrices
 * and detaches the listeners.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    protected MainActivity mContext;
    /**
     * mWorking is either mSource itself or a downscaled copy of it; mBlurred holds the native blur
     * output at working size.
     */
    protected Mat mSource, mWorking, mBlurred;
    /**
     * mMask is the four-channel mask the view paints into; mOneChannelMask is its channel 1, used
     * as the copy mask, where nonzero pixels keep the unblurred image.
     */
    protected Mat mAux, mMask, mOneChannelMask;
    /**
     * Composite shown on the canvas; it stays null until the first apply, which is why
     * checkTargetMaskState checks it first.
     */
    private Mat mResult = null;
    protected OpeningTool.Resolution mResolutionClass;
    protected Bitmap mCanvas = null;

    /**
     * Slider value in source-pixel units; initWith sets it to 0 before the listener is attached.
     */
    protected int mBlurStrength = -10000;
    /**
     * Matches the resize factor, so a given slider value blurs the downscaled copy by the same
     * relative amount.
     */
    protected float mStrengthCorr = 1.f;

    private LinearLayout mBrush, mEraser;
    private SeekBar mPower;
    private TextView mPowerValue;

    protected boolean mHasChanges = false;

    public BlurTool(Context context) {
        this(context, null);
    }

    public BlurTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.blur_view, this);
        mContext = (MainActivity)context;
        mBrush = (LinearLayout)findViewById(R.id.brush);
        // Clicking the active tool again deselects it and turns mask editing off.
        mBrush.setOnClickListener(view -> {
            if (mCurrentTool == mBrush)
                resetTools();
            else
                setTool(mBrush);
        });
        mEraser = (LinearLayout) findViewById(R.id.eraser);
        mEraser.setOnClickListener(view -> {
            if (mCurrentTool == mEraser)
                resetTools();
            else
                setTool(mEraser);
        });
        mPower = (SeekBar)findViewById(R.id.blur_level);
        mPowerValue = (TextView)findViewById(R.id.blur_level_value);
    }

    public void initWith(final Mat source, OpeningTool.Resolution resolution) {
        this.setVisibility(View.VISIBLE);
        mResolutionClass = resolution;
        mSource = source;
        // Above 3,584,000 pixels each side is cut to a quarter, and above 1920x1080 (2,073,600) to
        // half; for example 3000x2000 = 6,000,000 pixels gives a 750x500 working image with
        // correction 0.25.
        if(mSource.rows() * mSource.cols() > 3584000) {
            //Ultra HD detected, will reduce the size of the image by 4 times
            mWorking = new Mat();
            mStrengthCorr = 0.25f;
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
            Log.d("YAPEDDD", "Blur: UltraHD detected, will reduce the size of the image by 4 times");
        }
        else if (mSource.rows() * mSource.cols() > 1920 * 1080) {
            //Full HD detected, will reduce the size of the image by half
            mWorking = new Mat();
            mStrengthCorr = 0.5f;
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Blur: FullHD detected, will reduce the size of the image by half");
        }
        else {
            //Low resolution
            mStrengthCorr = 1.f;
            // Same object as mSource here, which is why release frees mWorking only when the two
            // differ.
            mWorking = mSource;
        }

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.setImage(mCanvas);

        mBlurred = mWorking.clone();
        mAux = new Mat();
        // Both masks start all zero, so before any stroke the whole image shows blurred.
        mMask = Mat.zeros(mWorking.size(), CvType.CV_8UC4);
        mOneChannelMask = Mat.zeros(mWorking.size(), CvType.CV_8UC1);
        mContext.mImageView.setMask(mMask);
        mContext.mImageView.setMaskColor(new Scalar(1., 1., 1., 0.));

        //Set brush sizes on the toolbar
        int minSize = Math.min(mMask.cols(), mMask.rows());
        // Sizes come from the shorter side of the working image: with 720 px the range is 9..102
        // and the start value is 72; the lower bound never drops below 3.
        mContext.mBrushSizeBar.setRange(Math.max(3, minSize / 75), minSize / 7);
        mContext.mBrushSizeBar.setValue(minSize / 10);
        mContext.mImageView.setBrushSize(minSize / 10);

        mContext.mImageView.setOnChangeMaskCallback(new ImageViewWithEditableMask.OnChangeMaskCallback() {
            @Override
            public void onStartChange() {

            }

            @Override
            public void onChangeStep(Rect rect) {
                checkTargetMaskState(rect);
            }

            @Override
            public void onChange() {

            }
        });

        resetTools();

        mContext.mMenu.setVisibility(View.VISIBLE);
        mPowerValue.setText(String.format(Locale.getDefault(), "%d", 0));
        // The maximum comes from the source size, not the working size; mStrengthCorr later scales
        // the slider value down to match the working copy.
        mPower.setMax(Math.min(mSource.width(), mSource.height()) / 7);
        mPower.setProgress(0);
        mBlurStrength = 0;
        // The listener is attached after setProgress(0), and mBlurStrength is already 0, so no
        // extra apply runs here.
        mPower.setOnSeekBarChangeListener(this);

        apply(mWorking, mCanvas);

        if (mContext.shouldShowIntro("FirstUseBlur"))
            mContext.runBlurTutorial();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips repeats of the current value so the full blur is not rerun.
        if (progress != mBlurStrength) {
            mBlurStrength = progress;
            mPowerValue.setText(String.format(Locale.getDefault(), "%d", mBlurStrength));
            apply(mWorking, mCanvas);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void checkTargetMaskState(Rect rect) {
        // An empty rectangle, or a call before the first apply, leaves nothing to update.
        if (rect.area() <= 0. || mResult == null)
            return;

        long t = System.currentTimeMillis();
        // The view paints channel 1 with a nonzero value (mask colour 1,1,1,0), so this channel
        // marks the pixels that keep the original.
        Core.extractChannel(mMask, mOneChannelMask, 1);
        long sum = (int)Core.sumElems(mOneChannelMask).val[0];
        // When any pixel is marked, only the stroke's rectangle is rebuilt: blurred pixels first,
        // then unblurred ones where the mask is set. Submats share data, so writing r updates
        // mResult in place. With an empty mask the whole result goes back to the blurred image.
        if (sum > 0) {
            Mat r = new Mat(mResult, rect);
            Mat b = new Mat(mBlurred, rect);
            Mat w = new Mat(mWorking, rect);
            Mat m = new Mat(mOneChannelMask, rect);
            b.copyTo(r);
            w.copyTo(r, m);
            r.release();
            b.release();
            w.release();
            m.release();
        }
        else
            mBlurred.copyTo(mResult);
        Utils.matToBitmap(mResult, mCanvas);
        mContext.mImageView.invalidate();
        Log.d("YAPEDDD", String.format("Blur mask, elapsed %d ms",
                (System.currentTimeMillis() - t)));
    }

    private LinearLayout mCurrentTool = null;

    /**
     * The eraser button puts the view in Brush mode with mask colour (1,1,1,0), which paints
     * pixels back to unblurred; the brush button puts it in Eraser mode, clearing the mask so the
     * blur shows.
     */
    protected void setTool(LinearLayout tool) {
        if (tool == mEraser) {
            mContext.mImageView.setMaskColor(new Scalar(1., 1., 1., 0.));
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            setSelectedState(mEraser, true);
            setSelectedState(mBrush, false);
        }
        else {
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            setSelectedState(mEraser, false);
            setSelectedState(mBrush, true);
        }
        mCurrentTool = tool;
        mContext.mImageView.setMaskEditEnabled(true);
        mContext.mImageView.setForegroundUpdateEnabled(true);
        mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the view in None mode with no button highlighted; initWith starts in this state, and
     * a second click on the active tool returns to it.
     */
    protected void resetTools() {
        mCurrentTool = null;
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, false);
        mContext.mBrushSizeBar.setVisibility(View.GONE);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    protected void apply(Mat data, Bitmap canvas) {
        long t = System.currentTimeMillis();
        // The cached result is recreated whenever its size no longer matches the input.
        if (mResult != null && (mResult.cols() != data.cols() || mResult.rows() != data.rows())) {
            mResult.release();
            mResult = null;
        }
        if (mResult == null)
            mResult = data.clone();

        // Strength is scaled by mStrengthCorr and rounded: slider 40 gives 10 with correction 0.25
        // and 20 with 0.5.
        Blur(data.getNativeObjAddr(),
                mBlurred.getNativeObjAddr(),
                mAux.getNativeObjAddr(),
                Math.round(mBlurStrength * mStrengthCorr));

        mBlurred.copyTo(mResult);
        // mOneChannelMask is refreshed only in checkTargetMaskState, so this composite uses the
        // mask as of the last stroke.
        data.copyTo(mResult, mOneChannelMask);
        t = System.currentTimeMillis();
        Utils.matToBitmap(mResult, canvas);
        mContext.mImageView.invalidate();
        // The confirm button appears only once the strength is above zero.
        mHasChanges = mBlurStrength > 0;
        mContext.mConfirm.setVisibility(mHasChanges ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented in native code; apply passes the working image as input, mBlurred as output and
     * mAux as scratch.
     */
    public native void Blur(long addrInput, long addrBuffer, long addrAux, long strength);

    /**
     * Tints ImageView children colorChecked when selected, white when only enabled, and dark grey
     * when disabled; TextView children ignore selection and show only the enabled state. b must be
     * a LinearLayout.
     */
    protected void setSelectedState(View b, boolean selected) {
        if(b != null) {
            for(int i = 0; i < ((LinearLayout) b).getChildCount(); i++) {
                View v = ((LinearLayout) b).getChildAt(i);
                if(v instanceof ImageView) {
                    if (b.isEnabled()) {
                        if (selected)
                            ((ImageView) v).setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else
                            ((ImageView) v).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                    else
                        ((ImageView) v).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
                else if(v instanceof TextView) {
                    if (b.isEnabled())
                        ((TextView)v).setTextColor(getResources().getColor(R.color.white));
                    else
                        ((TextView)v).setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
    }

    public Result getResult() {
        // The canvas holds the working-size composite, so large images are upscaled back with
        // filtering; the result has source dimensions but only working-size detail.
        Bitmap result = Bitmap.createScaledBitmap(mCanvas, mSource.width(), mSource.height(), true);
        Mat res = new Mat();
        Utils.bitmapToMat(result, res);
        // Bitmaps convert to RGBA, so alpha is dropped when the source had three channels.
        if (res.channels() == 4 && mSource.channels() == 3)
            Imgproc.cvtColor(res, res, Imgproc.COLOR_RGBA2RGB);
        return new Result(res, result);
    }

    public void release() {
        this.setVisibility(View.GONE);
        // In the low-resolution case mWorking is mSource, so releasing it here would free the same
        // matrix twice.
        if (mWorking != mSource)
            mWorking.release();
        if (mMask != null)
            mMask.release();
        if (mOneChannelMask != null)
            mOneChannelMask.release();
        if (mBlurred != null)
            mBlurred.release();
        if (mResult != null) {
            mResult.release();
            mResult = null;
        }
        mSource.release();
        mAux.release();

        // From here on, initWith must be called again before any method that reads the matrices.
        mSource = mWorking = null;
        mCanvas = null;
        mAux = null;
        mBlurred = mOneChannelMask = mMask = null;
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mBrushSizeBar.setVisibility(View.GONE);
        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(View.GONE);
        mPower.setOnSeekBarChangeListener(null);
    }
}
