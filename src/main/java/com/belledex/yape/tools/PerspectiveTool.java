/*
 * Runs an interactive perspective-warp editor over an image handed in by initWith, drawing into
 * the bitmap shown by the hosting activity's image view. initWith drops any alpha channel, keeps a
 * working copy (downscaled for large images), and resets the vertical and horizontal offsets to
 * zero. Two option rows choose which offset the seek bar edits, and every change goes through
 * baseRedraw: the native WarpPerspective writes into mTemp, which is then copied to the bitmap.
 * getResult renders once more at source size without the grid and hands mTemp to the caller.
 * initWith must run before any listener fires or getResult is called, and release ends the
 * session.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.StartPointSeekBar;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PerspectiveTool extends RelativeLayout implements StartPointSeekBar.OnSeekBarChangeListener {

    private LinearLayout mShowOrigin;
    private LinearLayout mVertTransform;
    private LinearLayout mHorizTransform;
    /**
     * Holds one of the two row views and is compared by reference to decide which offset the seek
     * bar writes.
     */
    private LinearLayout mCurrentTransform;

    private StartPointSeekBar mPower;

    protected MainActivity mContext;

    /**
     * mWorking is either mSource itself or a scaled copy of it, and release relies on that
     * identity check; mCanvas always has mWorking's dimensions.
     */
    private Mat mWorking = null;
    private Mat mSource = null;
    private Bitmap mCanvas = null;

    /**
     * Offsets passed to the native warp; while one is selected, the bar's range is 100 minus the
     * magnitude of the other.
     */
    private int mVert, mHoriz;

    private boolean mDrawGrid;

    /**
     * Output buffer for the native warp; it matches mWorking until getResult swaps it for a
     * source-sized one.
     */
    private Mat mTemp = null;

    public PerspectiveTool(Context context) {
        this(context, null);
    }

    public PerspectiveTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PerspectiveTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mVert = 0;
        mHoriz = 0;
        mDrawGrid = true;

        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.perspective_view, this);

        // The hosting context must be a MainActivity, otherwise this cast throws.
        mContext = (MainActivity) context;

        mVertTransform = (LinearLayout) findViewById(R.id.v_transform);
        mVertTransform.setOnClickListener(view -> {
            mCurrentTransform = mVertTransform;

            // The listener is detached so that setAbsMax clamping the old progress cannot write
            // the other axis's value into mVert.
            mPower.setOnSeekBarChangeListener(null);

            setSelectedState(mVertTransform, true);
            setSelectedState(mHorizTransform, false);

            // Example: with mHoriz at -30 the vertical range becomes ±70.
            mPower.setAbsMax(100 - Math.abs(mHoriz));
            mPower.setOnSeekBarChangeListener(this);
            mPower.setProgress(mVert);

            redraw(mWorking, mCanvas);
        });

        mHorizTransform = (LinearLayout) findViewById(R.id.h_transform);
        mHorizTransform.setOnClickListener(view -> {
            mCurrentTransform = mHorizTransform;

            mPower.setOnSeekBarChangeListener(null);

            setSelectedState(mHorizTransform, true);
            setSelectedState(mVertTransform, false);

            mPower.setAbsMax(100 - Math.abs(mVert));
            mPower.setOnSeekBarChangeListener(this);
            mPower.setProgress(mHoriz);

            redraw(mWorking, mCanvas);
        });

        mPower = (StartPointSeekBar) findViewById(R.id.persp_seek_bar);
        mShowOrigin = (LinearLayout) findViewById(R.id.show_origin);
    }

    public void initWith(Mat image, OpeningTool.Resolution res) {
        setVisibility(View.VISIBLE);

        mSource = image;

        // The conversion is done in place, so the caller's Mat loses its alpha channel too.
        if (mSource.channels() == 4) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);
        }

        // Large images are processed on a downscaled copy for preview
        int size = mSource.rows() * mSource.cols();
        // Example: a 4000x3000 image has 12,000,000 pixels, above 3,584,000, so the working copy
        // is 1000x750.
        if (size > 3584000) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
            Log.d("YAPEDDD", "Perspective: UltraHD detected, will reduce the size of the image by 4 times");
        } else if (size > 2073600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Perspective: FullHD detected, will reduce the size of the image by half");
        } else {
            mWorking = mSource;
        }
        // A clone gives the warp an output buffer that already has the working size and type.
        mTemp = mWorking.clone();

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.mImageView.setImage(mCanvas);

        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);

        mCurrentTransform = mVertTransform;

        setSelectedState(mCurrentTransform, true);
        setSelectedState(mHorizTransform, false);

        mHoriz = 0;
        mVert = 0;
        mDrawGrid = true;

        mPower.setAbsMax(100);
        mPower.setProgress(0.0);
        mPower.setOnSeekBarChangeListener(this);

        // Holding the button copies the unwarped working image into the bitmap, and lifting or
        // cancelling restores the warped preview.
        mShowOrigin.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.matToBitmap(mWorking, mCanvas);
                mContext.mImageView.invalidate();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                redraw(mWorking, mCanvas);
            }
            return true;
        });

        redraw(mWorking, mCanvas);
    }

    @Override
    public void onOnSeekBarValueChange(StartPointSeekBar bar, int value) {
        // Any change made while horizontal is selected goes to mHoriz.
        if (mCurrentTransform == mVertTransform) {
            mVert = value;
        } else {
            mHoriz = value;
        }
        redraw(mWorking, mCanvas);
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar bar) {
        redraw(mWorking, mCanvas);
    }

    /**
     * Checked rows get colorChecked icons and unchecked rows white ones, while disabled rows are
     * gray either way; text is white whenever the row is enabled. The view must be a LinearLayout.
     */
    private void setSelectedState(View view, boolean checked) {
        if (view == null) return;
        LinearLayout layout = (LinearLayout) view;
        for (int j = 0; j < layout.getChildCount(); ++j) {
            View child = layout.getChildAt(j);
            if (child instanceof ImageView) {
                ImageView icon = (ImageView) child;

                if (view.isEnabled()) {
                    if (checked) {
                        icon.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    } else {
                        icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    icon.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;

                if (view.isEnabled()) {
                    text.setTextColor(getResources().getColor(R.color.white));
                } else {
                    text.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
    }


    private void redraw(Mat source, Bitmap canvas) {
        baseRedraw(source, canvas, false);
    }

    /**
     * The native call reads source and always writes mTemp, so canvas must have mTemp's dimensions
     * for matToBitmap.
     */
    private void baseRedraw(Mat source, Bitmap canvas, boolean rem) {
        long ts = System.currentTimeMillis();

        WarpPerspective(source.getNativeObjAddr(), mTemp.getNativeObjAddr(), mVert, mHoriz, mDrawGrid, rem);
        Utils.matToBitmap(mTemp, canvas);

        Log.d("YAPEDDD", String.format(Locale.US, "Perspective, elapsed %d", (System.currentTimeMillis() - ts)));

        // The confirm button appears only once at least one offset is non-zero.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mContext.mImageView.invalidate();
    }

    public boolean isAllowConfirm() {
        return !(mVert == 0 && mHoriz == 0);
    }

    public Result getResult() {
        // The grid stays off after this call until the next initWith resets it.
        mDrawGrid = false;

        // When the preview ran on a downscaled copy, the output buffer is replaced by one at full
        // source size.
        if (mTemp.width() != mSource.width() || mTemp.height() != mSource.height()) {
            mTemp.release();
            mTemp = mSource.clone();
        }

        Bitmap res = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        baseRedraw(mSource, res, true);

        Result result = new Result(mTemp, res);

        // The Result now owns mTemp; clearing the field keeps release from freeing it.
        mTemp = null;

        return result;
    }

    public void release() {
        setVisibility(View.GONE);

        // The working copy is freed only when it is a separate scaled Mat, so the source is not
        // released twice.
        if (mWorking != mSource) {
            mWorking.release();
        }
        if (mTemp != null) {
            mTemp.release();
        }
        mSource.release();

        mWorking = null;
        mSource = null;
        mCanvas = null;
        mTemp = null;

        mShowOrigin.setOnTouchListener(null);
        mPower.setOnSeekBarChangeListener(null);

        setVisibility(View.GONE);
    }

    /**
     * Native method taking the native addresses of the input and output Mats, the two offsets, and
     * the grid and final-render flags.
     */
    public native void WarpPerspective(long inputImage, long outputImage, int mx, int my, boolean drawGrid, boolean finalRender);
}
