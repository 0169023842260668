/*
 * An Android panel that lets the user place an overlay image on a photo, move, pinch and rotate it
 * by touch, and blend it at a chosen opacity in one of two layouts. initWith takes the source Mat
 * and halves it when it has more pixels than 1920x1080, keeping a working copy and showing it in
 * the activity's image view. setForeground then sizes the overlay, and each drag, pinch, rotation,
 * opacity change or layout switch re-runs the native PrepareForeground and OverlayForeground pair
 * to redraw mCanvas. getResult either hands back the preview result or repeats the overlay on the
 * full-size source, with position and scale divided by the reduction coefficient. initWith must
 * run before setForeground or touch handling, since it creates the canvas and gesture detectors;
 * release detaches listeners and frees the Mats.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class WatermarkTool extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Chosen layout view: overlayForeground maps mFreeStyle to mode 0 and any other view to mode
     * 1.
     */
    protected View mSelectedItem = null;
    private MainActivity mContext;
    private View mChooseForeground;
    /**
     * Bitmap shown in the image view and rewritten by each redraw, so its size must match the Mat
     * copied into it.
     */
    private Bitmap mCanvas = null;
    private View mFreeStyle;
    private View mGridStyle;
    private SeekBar mOpacity;

    /**
     * mSource is full resolution and mWorking is either the same object or a half-size copy.
     * mFinal is the preview destination, mBaseForeground the untransformed overlay and mForeground
     * its transformed copy.
     */
    private Mat mSource = null;
    private Mat mWorking = null;
    private Mat mFinal = null;
    private Mat mBaseForeground = null;
    private Mat mForeground = null;

    private boolean mActive = false;

    /**
     * Set by the scale and rotation callbacks during one touch event and cleared at the start of
     * the next, so it signals that PrepareForeground must run again.
     */
    private boolean mHasChanged = false;
    /**
     * True from a touch-down until the matching up or cancel.
     */
    private boolean mMove = false;

    /**
     * setForeground resets this to 1 before any overlay is drawn.
     */
    private float mScale = 3.0f;
    /**
     * mAngle sums finished rotation gestures, while mCurrentAngle holds the gesture in progress.
     */
    private float mAngle = 0;
    private float mCurrentAngle = 0;

    /**
     * Source coordinates at touch-down, plus the offset already applied since then, so each move
     * adds only the difference.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float mDx = 0;
    private float mDy = 0;
    /**
     * Overlay position in working-image pixels, starting at the canvas centre.
     */
    private int mX = 0;
    private int mY = 0;
    private int mActionIdx = -1;
    /**
     * Working size divided by source size, or 1 when no reduction was made; for example 4000x3000
     * halved to 2000x1500 gives 0.5.
     */
    private float mCoef = 1f;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;

    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    public WatermarkTool(Context context) {
        this(context, null);
    }

    public WatermarkTool(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkTool(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void initWith(Mat source, OpeningTool.Resolution resolution) {
        setVisibility(VISIBLE);

        // Detectors are created on the first initWith only and reused on later calls.
        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector(this, mContext.mImageView);
        }

        mActive = true;
        mSource = source;
        // Clearing the overlay makes overlayForeground return the plain canvas until a new one is
        // set.
        mForeground = null;
        mBaseForeground = null;

        // Drops the alpha channel in place, changing the caller's Mat, so later steps see three
        // channels.
        if (mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);

        // For example 3840x2160 gives 8294400 pixels, above the limit, so it becomes 1920x1080 and
        // mCoef is (0.5 + 0.5) / 2 = 0.5.
        if (mSource.rows() * mSource.cols() > 2073600) { // FullHD
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            mCoef = (1f * mWorking.rows() / mSource.rows() + 1f * mWorking.cols() / mSource.cols()) / 2;
            Log.d("YAPEDDD", "Watermark: FullHD+ detected, will reduce the size for factor " + mCoef);
        } else {
            // mWorking aliases mSource here, which release has to respect.
            mWorking = mSource;
            mCoef = 1f;
        }

        // Overlays are drawn into mFinal so mWorking stays unmarked and every redraw starts from
        // the clean image.
        mFinal = mWorking.clone();
        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);

        mContext.mImageView.setImage(mCanvas);

        mX = mCanvas.getWidth() / 2;
        mY = mCanvas.getHeight() / 2;
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mMenu.setVisibility(VISIBLE);
        mContext.mExtraToolbar.setVisibility(GONE);

        mContext.mImageView.setGesturesEnabled(true);

        mSelectedItem = mFreeStyle;
        setSelectedState(mFreeStyle, true);
        setSelectedState(mGridStyle, false);
        setSelectedState(mChooseForeground, false);
        mOpacity.setOnSeekBarChangeListener(this);

        // The slider stays hidden until an overlay is loaded. If the progress changes, the
        // listener set above fires, but with no overlay the redraw returns the canvas unchanged.
        mOpacity.setVisibility(GONE);
        mOpacity.setProgress(50);

        if (mContext.shouldShowIntro("FirstUseWatermark")) {
            mContext.runWatermarkTutorial();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any progress change, whether from the user or from code, triggers a full redraw.
        mContext.setImage(overlayForeground(mWorking, mFinal));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onRotationBegin(RotationGestureDetector detector) {
        mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector detector) {
        float angle = detector.getAngle();
        mCurrentAngle = angle;
        mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
        // The finished gesture's angle is folded into the running total.
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.watermark_tools_view, this);
        mContext = (MainActivity) context;

        mChooseForeground = findViewById(R.id.choose_foreground);

        // Opens the gallery only when every gallery permission is granted; otherwise it requests
        // the whole set.
        mChooseForeground.setOnClickListener(v -> {
            boolean hasAllPermissions = true;
            String[] perms = PermissionsUtil.getGalleryPermissions();

            for (String perm : perms) {
                boolean hasPerm = PermissionsUtil.selfPermissionGranted(mContext, perm);
                hasAllPermissions &= hasPerm;
            }

            if (hasAllPermissions) {
                mContext.runGalleryRequest();
            } else {
                mContext.requestPermissions(perms);
            }
        });

        mFreeStyle = findViewById(R.id.free_style);
        mFreeStyle.setOnClickListener(v -> {
            mSelectedItem = mFreeStyle;
            setSelectedState(mFreeStyle, true);
            setSelectedState(mGridStyle, false);
            // Switching layout redraws at once, reusing mFinal as the destination.
            mContext.setImage(overlayForeground(mWorking, mFinal));
        });

        mGridStyle = findViewById(R.id.grid_style);
        mGridStyle.setOnClickListener(v -> {
            mSelectedItem = mGridStyle;
            setSelectedState(mGridStyle, true);
            setSelectedState(mFreeStyle, false);
            mContext.setImage(overlayForeground(mWorking, mFinal));
        });

        mOpacity = findViewById(R.id.wm_opacity);
    }

    public void setForeground(Mat foreground) {
        // On a null or empty Mat it logs an analytics event and shows a blocking error dialog,
        // leaving the previous overlay state untouched.
        if (foreground == null || foreground.empty()) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("wm_foreground_empty", null);
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_load_foreground)
                    .setPositiveButton(R.string.ok, (i, w) -> {})
                    .setCancelable(false)
                    .show();

            return;
        }

        // A new overlay starts centred, unrotated and at scale 1.
        mX = mCanvas.getWidth() / 2;
        mY = mCanvas.getHeight() / 2;
        mCurrentAngle = 0;
        mAngle = 0;
        mScale = 1;

        mBaseForeground = foreground;

        int w = mBaseForeground.cols();
        int h = mBaseForeground.rows();
        int max = Math.max(w, h);
        double pow = 1.0;

        // Find a reduction factor (in 0.5 steps) that brings the longest side down to 1920 px
        while (max/pow > 1920.0) {
            pow += 0.5;
        }

        // For example, a longest side of 5000 still gives 2000 at pow 2.5, so pow becomes 3.0 and
        // 5000x3000 shrinks to 1666x1000.
        if (pow > 1.0) {
            w = (int)(w / pow);
            h = (int)(h / pow);

            Imgproc.resize(mBaseForeground, mBaseForeground, new Size(w, h), 0, 0);
        }

        // Shrinks the overlay so its diagonal fits the canvas's shorter side, so it stays inside
        // the canvas at any angle; for 1666x1000 on 1920x1080 the diagonal is about 1943, giving c
        // of about 0.556.
        double diag = Math.sqrt(w * w + h * h);

        if (diag > Math.min(mCanvas.getWidth(), mCanvas.getHeight())) {
            double c = Math.min(mCanvas.getWidth(), mCanvas.getHeight()) / diag;
            Imgproc.resize(mBaseForeground, mBaseForeground, new Size(), c, c);
        }

        // The clone is the destination for PrepareForeground, which always works from the base, so
        // transforms never accumulate on it.
        mForeground = mBaseForeground.clone();

        PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), mScale, mAngle + mCurrentAngle);

        // The opacity slider is shown only when Constants.hasPremium is true.
        mOpacity.setVisibility(mBaseForeground == null || !Constants.hasPremium(mContext)? GONE : VISIBLE);

        mContext.setImage(overlayForeground(mWorking, mFinal));
    }

    public float getScale() {
        // Truncates to two decimals through an int; for example 1.2379 becomes 123 and then 1.23.
        return (int) Math.floor(mScale * 100) / 100f;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isAllowConfirm() {
        // Confirming needs a loaded overlay and an opacity above zero.
        return mBaseForeground != null && mOpacity.getProgress() > 0;
    }

    public Result getResult() {
        Result result;

        // Without reduction the preview is already full size, so mFinal is handed over and the
        // field cleared, which keeps release from freeing it.
        if (mCoef >= 1f) {
            result = new Result(mFinal, mCanvas);
            mFinal = null;

            return result;
        }

        // Maps the position to source pixels in place; for example an mX of 960 with mCoef 0.5
        // becomes 1920.
        float scale = getScale();
        mX = Math.round(mX * 1f / mCoef);
        mY = Math.round(mY * 1f / mCoef);

        long start = System.currentTimeMillis();

        // Rebuilds the overlay for full resolution, so a scale of 1.23 with mCoef 0.5 becomes
        // 2.46. Only mAngle is used, with no in-progress rotation.
        PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), scale / mCoef , mAngle);

        // Draws onto a copy of the source and replaces the canvas with one sized to the source.
        Mat rs = mSource.clone();
        mCanvas = Bitmap.createBitmap(rs.width(), rs.height(), Bitmap.Config.ARGB_8888);
        overlayForeground(mSource, rs);

        Log.d("YAPEDDD", String.format("Final overlay, elapsed %d", System.currentTimeMillis() - start));
        result = new Result(rs, mCanvas);

        return result;
    }

    public void release() {
        setVisibility(GONE);
        mActive = false;
        mOpacity.setOnSeekBarChangeListener(null);
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);

        // The working Mat is released only when it is a separate copy; otherwise it is the source,
        // which is freed on the next line.
        if (mWorking != mSource && mWorking != null) mWorking.release();
        if (mSource != null) mSource.release();
        if (mFinal != null) mFinal.release();
        if (mBaseForeground != null) mBaseForeground.release();
        if (mForeground != null) mForeground.release();

        mSource = null;
        mFinal = null;
        mWorking = null;
        mCanvas = null;
    }

    private Bitmap overlayForeground(Mat source, Mat rs) {
        // With no overlay, the current canvas is returned unchanged and no native call is made.
        if (mBaseForeground == null) {
            return mCanvas;
        }

        long start = System.currentTimeMillis();

        // The slider's raw progress is passed as the blend alpha.
        int alpha = mOpacity.getProgress();
        // 0 - free style, 1 - grid style
        int mode = mSelectedItem == mFreeStyle? 0 : 1;

        OverlayForeground(source.getNativeObjAddr(), mForeground.getNativeObjAddr(), rs.getNativeObjAddr(), mX, mY, alpha, mode);
        Log.d("YAPEDDD", String.format("Overlay, elapsed %d", System.currentTimeMillis() - start));

        // The confirm button's visibility is refreshed on every redraw.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        Utils.matToBitmap(rs, mCanvas);

        return mCanvas;
    }

    /**
     * For a LinearLayout, each ImageView child is tinted as checked, white or, when disabled, dark
     * gray. TextView children only change between white and dark gray, whatever the selection. Any
     * other view is cast straight to ImageView.
     */
    private void setSelectedState(View visual, boolean selected) {
        if (visual == null) return;

        if (visual instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) visual;

            for (int i = 0; i < ll.getChildCount(); i++) {
                View c = ll.getChildAt(i);

                if (c instanceof ImageView) {
                    ImageView iv = (ImageView) c;

                    if (visual.isEnabled()) {
                        if (selected) {
                            iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                } else if (c instanceof TextView) {
                    TextView tv = (TextView) c;

                    if (visual.isEnabled()) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            }
        } else {
            ImageView iv = (ImageView) visual;

            if (visual.isEnabled()) {
                if (selected) {
                    iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                } else {
                    iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            } else {
                iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public SimpleOnScaleGestureListener() {
            super();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply together, capped so the scaled diagonal stays within twice
            // the canvas's longer side; for a diagonal of 1000 on a 1920-wide canvas the cap is
            // 3.84. There is no lower bound.
            mScale *= detector.getScaleFactor();

            if (mBaseForeground != null) {
                int w = mBaseForeground.width();
                int h = mBaseForeground.height();

                float d = (float)Math.sqrt(w * w + h * h);
                float md = Math.max(mCanvas.getWidth(), mCanvas.getHeight()) * 2;

                if (mScale * d > md) {
                    mScale = md / d;
                }
            }

            mHasChanged = true;

            return true;
        }
    }

    public class CustomTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are still consumed when there is no overlay, so the image view does not act
            // on them.
            if (mBaseForeground == null) return true;

            boolean hasMoved = false;
            mHasChanged = false;

            // The first down records the pointer and its position in image coordinates and starts
            // a drag.
            if (!mMove) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        PointF coords = new PointF(event.getX(), event.getY());
                        coords = mContext.mImageView.viewToSourceCoord(coords);

                        mActionIdx = event.getPointerId(event.getActionIndex());
                        lastX = coords.x;
                        lastY = coords.y;

                        mMove = true;

                        mDx = 0;
                        mDy = 0;
                        break;
                }
            } else {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only the pointer that started the drag moves the overlay.
                        if (event.getPointerId(event.getActionIndex()) == mActionIdx) {
                            PointF coords = new PointF(event.getX(), event.getY());
                            coords = mContext.mImageView.viewToSourceCoord(coords);

                            // dx is measured from touch-down, so the previously applied mDx is
                            // taken off first; an earlier 10 and a new 15 move mX by 5.
                            float dx = coords.x - lastX;
                            float dy = coords.y - lastY;

                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;

                            mDx = dx;
                            mDy = dy;
                            hasMoved = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Up or cancel ends the drag, and the next down records a new start.
                        mMove = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mMove = false;
                        break;
                }
            }

            // Both detectors see every event, so a pinch or rotation can happen during a drag.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);

            if (mHasChanged) {
                long start = System.currentTimeMillis();
                // The overlay is re-transformed only after a scale or rotation; a plain drag just
                // redraws at the new position.
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
                Log.d("YAPEDDD", String.format("Rotation, elapsed %d", System.currentTimeMillis() - start));
            }

            if (mHasChanged || hasMoved) {
                mContext.setImage(overlayForeground(mWorking, mFinal));
            }

            return true;
        }
    }

    /**
     * Implemented in native code; both methods take the native addresses of OpenCV Mats.
     */
    public native void PrepareForeground(long srcAddr, long dstAddr, float scale, float angle);
    public native void OverlayForeground(long srcAddr, long foregroundAddr, long dstAddr, int x, int y, int alpha, int mode);
}
