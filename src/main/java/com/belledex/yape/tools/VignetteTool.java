/*
 * Applies a native vignette filter to an image and shows a live preview in the main activity's
 * image view. initWith takes the source Mat, drops any alpha channel and keeps a working copy,
 * downscaled for large images, that is rendered into a shared bitmap. Each seek bar change, mode
 * click or release of the show-origin button calls redraw, which runs Vignette on a clone of the
 * working Mat and copies the result into that bitmap. getResult reruns the filter on the full-size
 * source, and release frees both Mats. initWith must run before any redraw, since redraw reads
 * mWorking and mCanvas.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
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
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class VignetteTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    protected MainActivity mContext;

    private TextView mPowerValue;
    private SeekBar mPower;
    private LinearLayout mShowOrigin;

    /**
     * Either the same object as mSource or a separate resized Mat; release tells the two cases
     * apart by identity.
     */
    private Mat mWorking;
    private Mat mSource;
    /**
     * Sized to mWorking and shown by the image view, so each redraw overwrites it in place.
     */
    private Bitmap mCanvas = null;

    /**
     * Persisted under "MakeVignetteFromCorners" and passed to the native call as fromCorners.
     */
    private boolean mCornersMode = true;
    private ImageView mCornersModeView;

    public VignetteTool(Context context) {
        this(context, null);
    }

    public VignetteTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VignetteTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.vignette_view, this);

        // The host context must be a MainActivity, or this cast throws ClassCastException.
        mContext = (MainActivity) context;

        mCornersModeView = this.findViewById(R.id.vignette_mode_view);
        SharedPreferences sharedPrefs = mContext.getPreferences();
        boolean fromCorners = sharedPrefs.getBoolean("MakeVignetteFromCorners", true);
        // Runs after mCornersModeView is found, because setCornersMode sets that view's icon and
        // also writes the flag back to preferences.
        setCornersMode(fromCorners);

        LinearLayout layout = this.findViewById(R.id.vignette_mode);
        layout.setOnClickListener(l -> {
            setCornersMode(!mCornersMode);
            // Only the bitmap matters here, so the Mat that redraw returns is released at once.
            redraw(mWorking, mCanvas, mPower.getProgress() - 100).release();
        });

        mPower = this.findViewById(R.id.vignette_power);
        mPowerValue = this.findViewById(R.id.power_value);

        mShowOrigin = findViewById(R.id.show_origin);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar is offset by 100, so progress 175 shows power 75 and progress 100 shows 0.
        mPowerValue.setText(String.format(Locale.US, "%d", progress - 100));
        redraw(mWorking, mCanvas, progress - 100).release();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void initWith(Mat src, OpeningTool.Resolution resolution) {

        this.setVisibility(VISIBLE);
        mSource = src;

        // The conversion is done in place, so the caller's Mat becomes 3-channel.
        if (mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);

        // Large images are downscaled for the preview
        int resolutionValue = mSource.rows() * mSource.cols();
        // The pixel count picks the scale. For example, 3840×2160 = 8,294,400 is above 3,584,000,
        // so the preview is 960×540. 2000×1500 = 3,000,000 is only above 2,073,600, so it is
        // halved to 1000×750.
        if (resolutionValue > 3584000) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
            Log.d("YAPEDDD", "Vignette: UltraHD detected, will reduce the size of the image by 4 times");
        }
        else if (resolutionValue > 2073600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Vignette: FullHD detected, will reduce the size of the image by half");
        }
        else
            mWorking = mSource;

        // matToBitmap needs a bitmap of the same size as the Mat, so the canvas follows mWorking,
        // not mSource.
        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
        mPower.setOnSeekBarChangeListener(this);
        // The listener is attached first so this change reaches onProgressChanged and draws the
        // initial preview at power 75 (radius 0.75). A bar already at 175 is drawn directly.
        if (mPower.getProgress() == 175) {
            onProgressChanged(mPower, 175, false);
        } else {
            mPower.setProgress(175);
        }

        mShowOrigin.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // While the button is held, the unfiltered working image is copied into the shared
                // canvas. Lifting or cancelling the touch redraws the filtered version.
                Utils.matToBitmap(mWorking, mCanvas);
                mContext.mImageView.invalidate();
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                redraw(mWorking, mCanvas, mPower.getProgress() - 100).release();
            }
            return true;
        });
    }

    private Mat redraw(Mat input, Bitmap canvas, int power) {

        long elapsedTimeMs = System.currentTimeMillis();

        // Power 75 gives radius 0.75. Progress below 100 gives a negative radius, which is passed
        // on unchanged.
        float radius = 0.01f * power;
        // Cloning leaves input unfiltered, so it can be reused by the next redraw and by the
        // show-origin view.
        Mat destination = input.clone();
        Vignette(input.getNativeObjAddr(), destination.getNativeObjAddr(), radius, mCornersMode);

        Utils.matToBitmap(destination, canvas);

        elapsedTimeMs = System.currentTimeMillis() - elapsedTimeMs;
        Log.d("YAPEDDD", String.format(Locale.US, "Vignette, elapsed %d", elapsedTimeMs));

        // Confirm is shown only while the power is non-zero.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);

        mContext.mImageView.invalidate();
        return destination;
    }

    private void setCornersMode(boolean enabled) {
        mCornersMode = enabled;
        SharedPreferences sharedPrefs = mContext.getPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("MakeVignetteFromCorners", mCornersMode);
        editor.apply();
        mCornersModeView.setImageResource(mCornersMode ? R.drawable.ic_vignette_for_corners : R.drawable.ic_vignette_for_sides);
    }

    public boolean isAllowConfirm() {
        return mPower.getProgress() != 100;
    }

    public Result getResult() {

        // Uses the full-resolution source and a fresh bitmap. The filtered Mat from redraw is
        // handed to Result rather than released.
        int w = mSource.width();
        int h = mSource.height();

        Bitmap canvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Mat mask = redraw(mSource, canvas, mPower.getProgress() - 100);

        return new Result(mask, canvas);
    }

    public void release() {

        this.setVisibility(GONE);

        // Skips a second release of the same native Mat when no downscale happened.
        if (mWorking != mSource)
            mWorking.release();
        mSource.release();
        mWorking = null;
        mSource = null;
        mCanvas = null;

        mShowOrigin.setOnTouchListener(null);
        mPower.setOnSeekBarChangeListener(null);

        this.setVisibility(GONE);
    }

    /**
     * Takes native Mat addresses. redraw passes a clone of the input as out, so out already has
     * the input's size and type.
     */
    public static native void Vignette(long in, long out, float radius, boolean fromCorners);
}
