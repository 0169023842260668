/*
 * Applies a directional motion blur through a native routine, with strength from a SeekBar and
 * angle from a horizontal scroll wheel. initWith picks a working Mat, which is the source itself
 * or a downscaled copy for large images. It then sizes the canvas to that Mat and attaches the
 * listeners. Each strength or angle change runs apply, which blurs the working Mat into a fresh
 * clone and draws it into the canvas. Two tab layouts switch between the strength and angle
 * controls, getResult scales the canvas back to source size, and release frees the Mats.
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

import androidx.core.content.ContextCompat;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.HorizontalProgressWheelView;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MotionBlurTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,
        HorizontalProgressWheelView.ScrollingListener {

    /**
     * Wheel scroll distance is divided by this to get degrees: 30 pixels of scroll turns the angle
     * by 2 degrees.
     */
    protected final int ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 15;
    /**
     * The angle stays within 90..270 degrees, a span of 180.
     */
    protected final float mMinAngle = 90.0f;
    protected final float mMaxAngle = 270.0f;
    private LinearLayout mChangeRadius;
    private LinearLayout mChangeDir;
    private SeekBar mPower;
    private HorizontalProgressWheelView mDir;
    private TextView mDirValue;
    private TextView mPowerValue;
    protected MainActivity mContext;
    protected Bitmap mCanvas;
    protected OpeningTool.Resolution mResolutionClass;

    /**
     * Scratch Mat passed to every native call; it is kept between calls and freed in release.
     */
    protected Mat mAux = null;
    protected Mat mSource = null;
    /**
     * Either mSource itself or a downscaled copy. release compares the references to decide
     * whether to free it separately.
     */
    protected Mat mWorking = null;
    /**
     * Last strength rendered; onProgressChanged compares against it to skip repeats.
     */
    protected int mBlurStrength = -10000;
    protected boolean mHasChanges = false;
    /**
     * Accumulates fractional wheel deltas. mDirection holds the integer angle last rendered.
     */
    protected float mCurrentDirection = 180;
    /**
     * Scale of the working image, also applied to the blur length. A strength of 20 on a
     * quarter-size copy blurs by 5.
     */
    protected float mStrengthCorr = 1f;
    protected int mDirection = 180;

    public MotionBlurTool(Context context) {
        this(context,null);
    }
    public MotionBlurTool(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public MotionBlurTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.motion_blur_view, this);
        mContext = (MainActivity) context;

        mChangeRadius = (LinearLayout)findViewById(R.id.change_radius);
        // Strength tab: shows the slider and its value and hides the angle controls. The angle tab
        // does the reverse.
        mChangeRadius.setOnClickListener(view -> {

            setSelectedState(mChangeRadius, true);
            setSelectedState(mChangeDir, false);

            mDirValue.setVisibility(View.GONE);
            mDir.setVisibility(View.GONE);
            mPowerValue.setVisibility(View.VISIBLE);
            mPower.setVisibility(View.VISIBLE);

        });

        mChangeDir = (LinearLayout)findViewById(R.id.change_dir);
        mChangeDir.setOnClickListener(view -> {

            setSelectedState(mChangeDir, true);
            setSelectedState(mChangeRadius, false);

            mDirValue.setVisibility(View.VISIBLE);
            mDir.setVisibility(View.VISIBLE);
            mPowerValue.setVisibility(View.GONE);
            mPower.setVisibility(View.GONE);
        });

        mPower = (SeekBar)findViewById(R.id.motion_blur_level);
        mPowerValue = (TextView)findViewById(R.id.motion_blur_level_value);
        mDir = (HorizontalProgressWheelView)findViewById(R.id.rotation_wheel);
        mDirValue = (TextView)findViewById(R.id.rotation_angle);
        mDir.setMiddleLineColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void initWith(Mat bitmap, OpeningTool.Resolution resClass) {
        setVisibility(VISIBLE);
        mResolutionClass = resClass;
        mSource = bitmap;
        mAux = new Mat();

        // Large images are blurred on a downscaled copy for speed
        int pix = mSource.rows() * mSource.cols();
        // Example: 2560x1440 = 3686400 pixels, which is above the first limit, so the blur runs at
        // quarter scale. 1920x1080 = 2073600 is not above the second limit, so the blur works on
        // the source directly.
        if(pix > 3584000){
            mWorking = new Mat();
            mStrengthCorr = 0.25f;
            Imgproc.resize(mSource, mWorking, new Size(), mStrengthCorr, mStrengthCorr);
            Log.d("YAPEDDD", "Motion blur: UltraHD detected, will reduce the size of the image by 4 times");
        }
        else if(pix > 2073600){
            mWorking = new Mat();
            mStrengthCorr = 0.5f;
            Imgproc.resize(mSource, mWorking, new Size(), mStrengthCorr, mStrengthCorr);
            Log.d("YAPEDDD", "Motion blur: FullHD detected, will reduce the size of the image by half");
        }
        else{
            mStrengthCorr = 1f;
            mWorking = mSource;
        }

        // The canvas has the working size, not the source size, so getResult must scale it back.
        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.setImage(mCanvas);

        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);

        setSelectedState(mChangeRadius, true);
        setSelectedState(mChangeDir, false);

        mPowerValue.setVisibility(View.VISIBLE);
        mPower.setVisibility(View.VISIBLE);

        mDirValue.setVisibility(View.GONE);
        mDir.setVisibility(View.GONE);
        int rangeLimit = Math.min(mSource.width(), mSource.height()) / 30;
        // Example: a 1080-pixel short side gives 36, capped to 30. A 150-pixel short side gives a
        // max of 5, so the later setProgress(6) lands on 5.
        mPower.setMax(Math.min(30, rangeLimit));
        // onProgressChanged skips a value equal to mBlurStrength, and the bar reports only a change.
        // Both are reset before the listener is attached so setProgress(6) below can render.
        mBlurStrength = 0;
        mPower.setProgress(0);
        mDirection = 180;
        mCurrentDirection = 180;
        mDirValue.setText(String.format(Locale.getDefault(), "%d°", mDirection));

        mPower.setOnSeekBarChangeListener(this);
        mDir.setScrollingListener(this);
        mPower.setProgress(6);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(progress == mBlurStrength)
            return;

        mBlurStrength = progress;
        mPowerValue.setText(String.format(Locale.getDefault(), "%d", mBlurStrength));
        // Blurs from the unblurred working Mat each time, so strengths never stack.
        apply(mWorking, mCanvas);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onScrollStart() {

    }

    @Override
    public void onScroll(float delta, float totalDistance) {
        // Each scroll step nudges the angle, with wrap-around and redraw handled in changeAngleBy.
        changeAngleBy(delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT);
    }

    @Override
    public void onScrollEnd() {

    }

    protected void changeAngleBy(float delta) {
        // Example: 265 + 10 = 275, which is above 270, so it wraps to 275 - 180 = 95.
        mCurrentDirection += delta;

        // Wrap the angle around within [mMinAngle, mMaxAngle]
        if (mCurrentDirection < mMinAngle) {
            mCurrentDirection += mMaxAngle - mMinAngle;
        }
        else if (mCurrentDirection > mMaxAngle) {
            mCurrentDirection -= mMaxAngle - mMinAngle;
        }

        // Redraws only when the integer angle moves more than 2 degrees from the last render. From
        // 180, reaching 182.9 gives 182 (a difference of 2, no redraw), while 183.1 gives 183 and
        // redraws.
        if (Math.abs(((int) mCurrentDirection) - mDirection) > 2) {
            mDirection = (int) mCurrentDirection;
            mDirValue.setText( String.format(Locale.getDefault(), "%d°", mDirection));
            apply(mWorking, mCanvas);
        }
    }

    protected void apply(Mat source, Bitmap canvas) {
        long start = System.currentTimeMillis();
        // The destination is a clone of the input, so the native call writes into a Mat of the
        // same size and type.
        Mat dst = source.clone();
        MotionBlur(source.getNativeObjAddr(), dst.getNativeObjAddr(), mAux.getNativeObjAddr(), mDirection,
                Math.round(mBlurStrength * mStrengthCorr));
        Log.d("YAPEDDD", String.format("Motion blur, elapsed %d ms", (System.currentTimeMillis() - start)));

        Utils.matToBitmap(dst, canvas);
        dst.release();
        // Invalidating is enough to refresh the view, because the canvas is the bitmap already set
        // on it.
        mContext.mImageView.invalidate();

        // Confirm is offered only for a non-zero strength; the angle alone does not count as a
        // change.
        mHasChanges = mBlurStrength > 0;
        mContext.mConfirm.setVisibility(mHasChanges ? View.VISIBLE : View.GONE);
    }

    /**
     * Icons are tinted checked or white by selection, or dark gray when the layout is disabled.
     * Text stays white unless disabled.
     */
    protected void setSelectedState(View child, boolean selected) {
        if(child != null){
            LinearLayout layout = (LinearLayout)child;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (v instanceof ImageView) {
                    ImageView iv = (ImageView)v;
                    if(child.isEnabled()) {
                        if (selected)
                            iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else
                            iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                    else
                        iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
                else if(v instanceof TextView){
                    TextView tv = (TextView)v;
                    if(child.isEnabled())
                        tv.setTextColor(getResources().getColor(R.color.white));
                    else
                        tv.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
    }

    public Result getResult(){
        // When the working copy was downscaled, this upscales the blurred preview, so the result
        // carries the working resolution's detail.
        Bitmap canvas = Bitmap.createScaledBitmap(mCanvas, mSource.width(), mSource.height(), true);

        Mat source = new Mat();
        Utils.bitmapToMat(canvas, source);
        // Drops the bitmap's fourth channel when the source had 3, keeping the input's channel
        // layout.
        if(source.channels() == 4 && mSource.channels() == 3)
            Imgproc.cvtColor(source, source, Imgproc.COLOR_BGRA2BGR);

        return new Result(source, canvas);
    }

    public void release(){
        setVisibility(GONE);

        // Frees the downscaled copy only when it is a separate Mat. The source passed to initWith
        // is owned and freed here too.
        if(mWorking != mSource)
            mWorking.release();
        mSource.release();
        mAux.release();
        mSource = null;
        mWorking = null;
        mCanvas = null;
        mAux = null;
        // The listeners are detached so later control events do not call apply on the nulled Mats.
        mPower.setOnSeekBarChangeListener(null);
        mDir.setScrollingListener(null);
    }


    public native void MotionBlur(long input, long output, long aux, long dir, long size);
}
