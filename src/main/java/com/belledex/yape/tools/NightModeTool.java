/*
 * Shows a night-mode adjustment of an OpenCV image in the activity's image view, driven by a
 * slider and two toggles. initWith converts four-channel input to BGR, draws it into a shared
 * bitmap and calls prepare. prepare runs PrepareFixedImage on a background thread and stores the
 * result in mPrepared on the UI thread. Each redraw then passes mSource, mPrepared and the slider
 * value to NightMode and copies the output into the bitmap. The flash and enhance toggles rerun
 * prepare, and holding the show-origin view displays the untouched source. release frees the Mats
 * and marks the tool inactive so that a late preparation is dropped.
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
import org.opencv.imgproc.Imgproc;

public class NightModeTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    final static String TAG = "YAPEDDD";

    /**
     * Both take native Mat addresses from getNativeObjAddr. PrepareFixedImage fills the second Mat
     * from the first using the toggle flags, and NightMode writes dst from the source, that
     * prepared Mat and the multiplier.
     */
    public native void PrepareFixedImage(long src, long fixed, boolean addEnchance, boolean hasFlash);
    public native void NightMode(long src, long fixed, long dst, float multiplier);

    protected MainActivity mContext;

    /**
     * Stays null until the first background preparation lands; every redraw call site checks it
     * because redraw dereferences it.
     */
    private Mat mPrepared = null;
    /**
     * Locked both while native preparation reads it and while release frees it, so the two cannot
     * overlap.
     */
    private Mat mSource;
    /**
     * Shared with the image view: redraws write into it in place and then invalidate the view.
     */
    private Bitmap mCanvas = null;
    private LinearLayout mEnhance;
    private LinearLayout mShowOrigin;
    private LinearLayout mFlash;
    private SeekBar mValueWheel;
    private boolean mAddEnhance = false;
    private boolean mHasFlash = false;
    private boolean mActive = false;

    /**
     * Slider progress used as the NightMode multiplier; isAllowConfirm only offers confirmation
     * while it is above zero.
     */
    private float mAlpha = 50;

    public NightModeTool(Context context) {
        this(context, null);
    }

    public NightModeTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NightModeTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be a MainActivity, otherwise the cast throws. The toggles rerun prepare
     * because their flags feed PrepareFixedImage and not NightMode.
     */
    private  void init(Context context) {
        inflate(getContext(), R.layout.night_mode_view, this);
        mContext = (MainActivity)context;

        mFlash = findViewById(R.id.with_flash);
        mFlash.setOnClickListener(v -> {
            // The assignment flips the flag and passes the new value to the tint update in one
            // expression.
            setSelectedState(mFlash, mHasFlash = !mHasFlash);
            prepare();
        });

        mEnhance = findViewById(R.id.with_enhance);
        mEnhance.setOnClickListener(v -> {
            setSelectedState(mEnhance, mAddEnhance = !mAddEnhance);
            prepare();
        });

        mValueWheel = findViewById(R.id.night_m_level);
        mShowOrigin = findViewById(R.id.show_origin);
    }

    public void initWith(Mat source, OpeningTool.Resolution resolution)
    {
        setVisibility(VISIBLE);
        mSource = source;
        mActive = true;

        // Converts in place on the caller's Mat, so the native calls and later copies see three
        // channels.
        if (mSource.channels() == 4) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_BGRA2BGR, 3);
        }

        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mSource, mCanvas);

        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);

        mContext.mMenu.setVisibility(VISIBLE);

        // Toggles start off on each initWith, and their icons are retinted to match.
        mHasFlash = false;
        mAddEnhance = false;

        setSelectedState(mEnhance, false);
        setSelectedState(mFlash, false);
        // The listener is attached after setProgress, so this reset does not fire a redraw.
        mValueWheel.setProgress(50);
        mValueWheel.setOnSeekBarChangeListener(this);

        // Returning true keeps ACTION_UP and ACTION_CANCEL coming, so the processed image returns
        // when the finger lifts.
        mShowOrigin.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.matToBitmap(mSource, mCanvas);
                mContext.mImageView.invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // redraw returns a new Mat that the caller owns; it is released straight away
                // because only the bitmap is needed.
                if (mPrepared != null) redraw(mCanvas).release();
            }
            return true;
        });

        prepare();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        mAlpha = i;
        if (mPrepared != null) redraw(mCanvas).release();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPrepared != null) redraw(mCanvas).release();
    }

    /**
     * Enabled containers tint icons with the checked colour or white according to state, and
     * disabled ones tint them dark gray; text colour follows only the enabled flag. The argument
     * must be a LinearLayout.
     */
    private void setSelectedState(View parent, boolean state) {
        if (parent == null) {
            return;
        }

        LinearLayout container = (LinearLayout) parent;
        for (int i= 0; i < container.getChildCount(); i++) {
            View childAt = container.getChildAt(i);
            if (childAt instanceof ImageView) {
                ImageView imgView = (ImageView) childAt;

                if (parent.isEnabled()) {
                    if (state) {
                        imgView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    } else {
                        imgView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                }
                else {
                    imgView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            }
            else if (childAt instanceof TextView) {
                TextView tv = (TextView) childAt;

                if (parent.isEnabled()) {
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    tv.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
    }

    protected void prepare() {
        mContext.mProgressTitle.setText(R.string.prepare_illumination_maps);
        mContext.mProgressTitle.setVisibility(View.VISIBLE);
        mContext.mProgress.show(0);
        mContext.mProgress.invalidate();

        // Captured locally so the worker and the stale-result check both refer to the Mat that was
        // current when this call started.
        final Mat source = mSource;
        (new Thread(() -> {
            long start  = System.currentTimeMillis();

            Mat prepared = new Mat();
            // If release ran first, the Mat is empty and the native call is skipped; the callback
            // below then discards the unused result.
            synchronized (source) {
                if (!source.empty()) {
                    PrepareFixedImage(source.getNativeObjAddr(),
                                      prepared.getNativeObjAddr(),
                                      mAddEnhance,
                                      mHasFlash);
                }
            }

            Log.d(TAG,String.format("Prepare night mode, elapsed %d ms", System.currentTimeMillis() - start));

            mContext.runOnUiThread(() -> {
                hideProgress();
                // The tool may have been released, or reused with another source, while preparing.
                // The prepared image is then dropped and the redraw is skipped.
                if (!mActive || mSource != source) {
                    prepared.release();
                    return;
                }
                // Replaces any earlier preparation, for example after a toggle, so the older Mat
                // is freed here.
                if (mPrepared != null) {
                    mPrepared.release();
                }
                mPrepared = prepared;

                redraw(mCanvas).release();

                if (mContext.shouldShowIntro("FirstUseNightMode")) {
                    mContext.runNightModeTutorial();
                }
            });
        })).start();
    }

    private void hideProgress() {
        if (mContext.mProgress.isShown()) {
            mContext.mProgressTitle.setVisibility(GONE);
            mContext.mProgressTitle.setText("");
            mContext.mProgress.hideNow();
        }
    }

    /**
     * Clones the source to get a destination of the same size and type. It needs mSource and
     * mPrepared to be set.
     */
    private Mat redraw(Bitmap result) {
        long start  = System.currentTimeMillis();

        Mat dest = mSource.clone();
        NightMode(mSource.getNativeObjAddr(),
                  mPrepared.getNativeObjAddr(),
                  dest.getNativeObjAddr(),
                  mAlpha);

        Utils.matToBitmap(dest, result);

        Log.d(TAG,String.format(Locale.US, "Night mode, elapsed %d", System.currentTimeMillis() - start));
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mImageView.invalidate();

        return dest;
    }

    public boolean isAllowConfirm() {
        return mAlpha > 0;
    }

    /**
     * Renders into a new bitmap and hands both it and the rendered Mat to the Result. mPrepared
     * must already be set.
     */
    public Result getResult() {
        Bitmap result = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Mat resultM = redraw(result);
        return new Result(resultM, result);
    }

    public void release() {
        setVisibility(GONE);
        hideProgress();
        // Cleared before the Mats are freed so that a pending prepare callback discards its
        // result.
        mActive=false;
        if (mPrepared!=null) {
            mPrepared.release();
        }
        synchronized (mSource) {
            mSource.release();
        }
        mPrepared=null;
        mSource=null;

        mCanvas = null;
        mShowOrigin.setOnTouchListener(null);
        mValueWheel.setOnSeekBarChangeListener(null);
        this.setVisibility(GONE);
    }
}
