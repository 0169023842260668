/*
 * Blends a second image over a base photo as a double exposure. The user can drag, pinch, rotate
 * and fade the second image, and can paint which of its pixels show. initWith must run first: it
 * takes the base Mat, halves it when it is larger than Full HD, and sets up the preview bitmap.
 * setForeground then fits the chosen image and builds its alpha mask. From then on, gestures feed
 * the native PrepareForeground, which transforms the base foreground and mask into mForeground and
 * mForegroundMask, and OverlayForeground composites them onto mFinal and mCanvas. Edit mode paints
 * an RGBA mask that acceptMaskChanges turns back into the alpha mask, and getResult repeats the
 * composite at full source resolution.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Stage 0 has no foreground, stage 1 places it, and stage 2 (mEditMode) paints its mask; the
 * implemented listeners deliver rotation gestures, alpha slider moves and mask-stroke events into
 * this state.
 */
public class DoubleExposureTool extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener, SeekBar.OnSeekBarChangeListener,
        ImageViewWithEditableMask.OnChangeMaskCallback {

    /**
     * The constructor's Context is cast here, so building the view with any context that is not a
     * MainActivity throws ClassCastException.
     */
    private MainActivity mContext;

    private View mChooseForeground;
    private View mAcceptMask;
    private View mEditMask;
    private View mFlip;
    private View mEraser;
    private View mBrush;
    private View mClear;
    private View mStubView;

    private View mAlphaLayout;
    private SeekBar mAlphaValue;
    private TextView mAlphaView;

    protected View mSelectedItem = null;
    protected View mExtraHelp = null;
    protected View mExtraUndo = null;

    /**
     * One ARGB bitmap, sized like mWorking, that every overlay call writes into and the image view
     * displays; getResult replaces it with one sized like mSource.
     */
    private Bitmap mCanvas = null;
    /**
     * Holds the RGB foreground at its fitted base size; edit mode shows it and the flip button
     * mirrors it.
     */
    private Bitmap mFgBitmap = null;

    /**
     * mSource is the caller's Mat, used at full resolution. mWorking is either the same object or
     * a half-size copy. mFinal is the output that each preview overlay overwrites.
     */
    private Mat mSource = null;
    private Mat mWorking = null;
    private Mat mFinal = null;
    /**
     * mMask is the 4-channel colour mask painted in edit mode. mMaskBackup is its one-step undo
     * snapshot and exists only between a stroke start and accept or undo.
     */
    private Mat mMaskBackup = null;
    private Mat mMask = null;

    private boolean mActive = false;
    private boolean mHasChanged = false;
    private boolean mEditMode = false;
    private View mCurrentTool = null;

    /**
     * The base pair is the untransformed foreground and its 0/255 mask, and PrepareForeground
     * reads them. The other pair is that call's scaled and rotated output, which OverlayForeground
     * reads.
     */
    private Mat mBaseForeground = null;
    private Mat mForeground = null;
    private Mat mBaseForegroundMask = null;
    private Mat mForegroundMask = null;

    private Bitmap mForegroundB = null;

    /**
     * Set on the ACTION_DOWN that starts a drag and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean mMove = false;
    private Rect mBounds = new Rect();

    /**
     * Multiplied by each pinch factor; setForeground resets it to 1.
     */
    private float mScale = 3f;

    /**
     * mAngle sums finished rotation gestures and mCurrentAngle is the gesture still in progress;
     * their sum is what gets rendered.
     */
    private float mAngle = 0f;
    private float mCurrentAngle = 0f;

    /**
     * lastX/lastY hold the drag's start point in source coordinates. mDx/mDy hold the offset from
     * that start already added to mX/mY. mX/mY is the position passed to the native overlay, and
     * it starts at the canvas middle.
     */
    private float lastX = 0f;
    private float lastY = 0f;
    private float mDx = 0f;
    private float mDy = 0f;
    private int mX = 0;
    private int mY = 0;
    /**
     * Pointer id of the finger that began the drag; moves from other ids are ignored.
     */
    private int mActionIdx = -1;
    /**
     * Ratio of working size to source size: 1 when no downscale happened, about 0.5 otherwise;
     * getResult divides by it.
     */
    private float mCoef = 1f;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;

    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();


    public DoubleExposureTool(Context context) {
        this(context, null);
    }

    public DoubleExposureTool(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleExposureTool(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing this layout as the root attaches the inflated children to it, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.double_exposure_tools_view, this);

        mContext = (MainActivity)context;

        mChooseForeground = findViewById(R.id.choose_foreground);
        mAcceptMask = findViewById(R.id.accept_mask);
        mEditMask = findViewById(R.id.edit_mask);
        mFlip = findViewById(R.id.hflip);
        mEraser = findViewById(R.id.eraser);
        mBrush = findViewById(R.id.brush);
        mClear = findViewById(R.id.clear_foreground);
        mStubView = findViewById(R.id.stub_view);

        mAlphaLayout = findViewById(R.id.alpha_layout);
        mAlphaValue = findViewById(R.id.alpha_value);
        mAlphaView = findViewById(R.id.alpha_view);

        // Permissions are ANDed together, so a single missing permission sends the user to the
        // permission request instead of the gallery.
        mChooseForeground.setOnClickListener((v) -> {
            String permissions[] = PermissionsUtil.getGalleryPermissions();

            boolean isAllowed = true;

            for(String permission : permissions) {
                isAllowed &= PermissionsUtil.selfPermissionGranted(mContext, permission);
            }

            if(isAllowed) {
                mContext.runGalleryRequest();
            } else {
                mContext.requestPermissions(permissions);
            }
        });

        mAcceptMask.setOnClickListener((v) -> {
            acceptMaskChanges();
        });

        mEditMask.setOnClickListener((v) -> {
            goToEditMode();
        });

        mFlip.setOnClickListener((v) -> {
            // A scale of -1 about the bitmap centre mirrors it horizontally. Core.flip with code 1
            // mirrors the base foreground and the painted mask the same way so the pixels stay
            // aligned. The base mask is rebuilt from mMask when the edit is accepted.
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1, mFgBitmap.getWidth()/2.f, mFgBitmap.getHeight()/2.f);

            mFgBitmap = Bitmap.createBitmap(mFgBitmap, 0, 0, mFgBitmap.getWidth(), mFgBitmap.getHeight(), matrix, true);
            mContext.setImage(mFgBitmap);

            Core.flip(mBaseForeground, mBaseForeground, 1);
            Core.flip(mMask, mMask, 1);
            mContext.mImageView.setMask(mMask);
        });

        // Brush and eraser exclude each other, so the brush is always deselected first; pressing
        // the active eraser again switches the view to Mode.None.
        mEraser.setOnClickListener((v) -> {
            setSelectedState(mBrush, false);
            if(mCurrentTool == mEraser) {
                setSelectedState(mEraser, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                mCurrentTool = mEraser;
                setSelectedState(mEraser, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            }
        });

        mBrush.setOnClickListener((v) -> {
            setSelectedState(mEraser, false);
            if(mCurrentTool == mBrush) {
                setSelectedState(mBrush, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mCurrentTool = null;
            } else {
                mCurrentTool = mBrush;
                setSelectedState(mBrush, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            }
        });

        // Zeroes every mask pixel, so nothing stays selected. If the eraser was active, the brush
        // is selected instead so the mask can be painted back.
        mClear.setOnClickListener((v) -> {
            mMask.setTo(new Scalar(0));
            mContext.mImageView.setMask(mMask);

            if(mCurrentTool == mEraser) {
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
                setSelectedState(mEraser, false);
                setSelectedState(mBrush, true);
                mCurrentTool = mBrush;
            }
        });
    }

    /**
     * The given Mat becomes mSource without a copy, and a 4-channel input is converted to RGB in
     * place, so the caller's Mat changes. All foreground state is cleared. The gesture detectors
     * are built once and reused on later calls.
     */
    public void initWith(Mat mat, OpeningTool.Resolution resolution) {
        this.setVisibility(VISIBLE);

        if(mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
            mRotationGestureDetector = new RotationGestureDetector(this, mContext.mImageView);
        }

        mSource = mat;
        // Converted in place to 3-channel RGB before any working copy is made, so mWorking, mFinal
        // and the full-resolution composite in getResult all see the same channel layout.
        if(mSource.channels() == 4) Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB);

        mForeground = null;
        mBaseForeground = null;
        mForegroundMask = null;
        mBaseForegroundMask = null;
        mFgBitmap = null;
        mMask = null;
        mEditMode = false;
        mActive = true;

        // Above 1920*1080 = 2,073,600 pixels each side is halved. mCoef averages the two axis
        // ratios: a 4000x3000 source gives 2000x1500 and mCoef = (0.5+0.5)/2 = 0.5.
        if(mSource.rows() * mSource.cols() > 1920 * 1080) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            mCoef = (1.f * mWorking.rows() / mSource.rows() + 1.f * mWorking.cols() / mSource.cols()) / 2.f;
            Log.d("YAPEDDD", "Double exposure: FullHD+ detected, will reduce the size for factor " + mCoef);
        } else {
            mWorking = mSource;
            mCoef = 1f;
        }

        mExtraHelp = mContext.mExtraToolbar.findViewById(R.id.extra_help);
        mExtraHelp.setOnClickListener((v) -> {
            mContext.runDoubleExposureTutorial(2);
        });

        mExtraUndo = mContext.mExtraToolbar.findViewById(R.id.extra_undo);
        mExtraUndo.setOnClickListener((v) -> {
            undoMaskChanges();
        });

        // A separate clone, so overlays can write into mFinal while mWorking stays the clean
        // background of every composite.
        mFinal = mWorking.clone();

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);

        mContext.mImageView.setImage(mCanvas);

        mX = mCanvas.getWidth() / 2;
        mY = mCanvas.getHeight() / 2;

        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setMaskColor(new Scalar(255, 255, 0, 128));
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mExtraToolbar.setVisibility(View.GONE);
        mContext.mImageView.setGesturesEnabled(true);

        mChooseForeground.setVisibility(View.VISIBLE);
        mEditMask.setVisibility(View.GONE);
        mAcceptMask.setVisibility(View.GONE);
        mFlip.setVisibility(View.GONE);
        mEraser.setVisibility(View.GONE);
        mBrush.setVisibility(View.GONE);
        mClear.setVisibility(View.GONE);
        mStubView.setVisibility(View.GONE);

        mAlphaLayout.setVisibility(View.GONE);
        mAlphaValue.setOnSeekBarChangeListener(this);

        // When this changes the value it fires onProgressChanged; with no foreground yet,
        // overlayForeground just returns mCanvas.
        mAlphaValue.setProgress(90);

        resetSelection();

        if(mContext.shouldShowIntro("FirstUseDoubleExposure0")) {
            mContext.runDoubleExposureTutorial(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each change re-composites from the clean mWorking, so alpha changes never build on each
        // other. Confirm is hidden at alpha 0 or with no foreground.
        mAlphaView.setText(String.format(Locale.US,"%d", progress));

        mContext.mImageView.setImage(overlayForeground(mWorking, mFinal));
        mContext.mImageView.invalidate();
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onRotationBegin(RotationGestureDetector detector) {
        // The angle from a new gesture starts at zero, so a gesture that ends without rotation
        // events adds nothing.
        mCurrentAngle = 0f;
    }

    @Override
    public void onRotation(RotationGestureDetector detector) {
        // Replaced rather than added, since the detector's angle is read as the gesture's running
        // total. With mAngle 30 and a reported 15, the render uses 45.
        mCurrentAngle = detector.getAngle();
        mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
        // Folds the finished gesture into the stored angle and clears the live part, so the
        // rendered sum does not change at the moment the gesture ends.
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // No lower bound is applied; only the upper limit below is enforced.
            mScale *= detector.getScaleFactor();

            if(mBaseForeground != null) {
                int w = mBaseForeground.width();
                int h = mBaseForeground.height();

                // Caps the scaled diagonal at twice the larger canvas side. A 600x800 foreground
                // (diagonal 1000) on a 1000x750 canvas gives maxSize 2000, so mScale stops at 2.
                float size = (float) Math.sqrt(w * w + h * h);
                float maxSize = Math.max(mCanvas.getWidth(), mCanvas.getHeight()) * 2;
                if(mScale * size > maxSize) mScale = maxSize / size;
            }

            mHasChanged = true;
            return true;
        }
    }

    @Override
    public void onStartChange() {
        backupMask();
    }

    @Override
    public void onChange() {
        mExtraUndo.setVisibility(View.VISIBLE);
    }

    public class CustomTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Every event is consumed, but nothing happens until a foreground exists and edit mode
            // is off.
            if (mBaseForeground == null || mEditMode) return true;

            boolean hasChanged = false;
            // Cleared on every event; only the scale and rotation callbacks fired by the detectors
            // below set it again. That confines the costly PrepareForeground to pinch and twist,
            // while a drag only re-composites.
            mHasChanged = false;
            if (!mMove) {
                // A drag can begin only on ACTION_DOWN. While no drag is active, other actions are
                // passed on only to the detectors.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    PointF point = mContext.mImageView.viewToSourceCoord(new PointF(e.getX(), e.getY()));

                    mActionIdx = e.getPointerId(e.getActionIndex());
                    lastX = point.x;
                    lastY = point.y;
                    mDx = 0f;
                    mDy = 0f;
                    mMove = true;
                }
            } else {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // For ACTION_MOVE the action index is 0, so this compares the first
                        // pointer's id with the one that started the drag, and getX/getY read that
                        // same pointer.
                        if (e.getPointerId(e.getActionIndex()) == mActionIdx) {
                            PointF point = mContext.mImageView.viewToSourceCoord(new PointF(e.getX(), e.getY()));

                            float x = point.x;
                            float y = point.y;
                            float dx = x - lastX;
                            float dy = y - lastY;
                            // dx/dy are measured from the start point, not the previous event.
                            // Removing the offset already applied and adding the new one moves mX
                            // by the increment only. For example, a move to start+10 adds 10, and
                            // a later move to start+15 adds -10+15 = 5.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;
                            mDx = dx;
                            mDy = dy;
                            hasChanged = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mMove = false;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        mMove = false;
                        break;
                    }
                }
            }

            // The detectors see every event after the drag step, and their callbacks may set
            // mHasChanged.
            mScaleGestureDetector.onTouchEvent(e);
            mRotationGestureDetector.onTouchEvent(e);
            if(mHasChanged) {
                long time = System.currentTimeMillis();
                // Uses the two-decimal scale and the live angle, so the transform updates while
                // the gesture is still in progress.
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mBaseForegroundMask.getNativeObjAddr(),
                        mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
                Log.d("YAPEDDD", String.format("Rotation, elapsed %d", System.currentTimeMillis() - time));
            }

            if(mHasChanged || hasChanged) {
                mContext.setImage(overlayForeground(mWorking, mFinal));
            }

            return true;
        }
    }

    /**
     * On a null or empty Mat it logs an analytics event, shows a blocking error dialog and changes
     * nothing. Otherwise fg is kept as mBaseForeground and resized in place. mCanvas must already
     * exist, so initWith must have run.
     */
    public void setForeground(Mat fg) {
        if(fg == null || fg.empty()) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
            analytics.logEvent("clone_foreground_empty", null);

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_load_foreground)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {

                    })
                    .setCancelable(false)
                    .show();

            return;
        }

        // A new foreground starts centred, unrotated and at scale 1.
        mX = mCanvas.getWidth() / 2;
        mY = mCanvas.getHeight() / 2;
        mAngle = mCurrentAngle = 0f;
        mScale = 1f;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.logEvent("clone_foreground_open", null);

        mBaseForeground = fg;

        int width = mBaseForeground.cols();
        int height = mBaseForeground.rows();
        int maxdim = Math.max(width, height);
        int maxres = 1920;
        double scaleFactor = 1;
        // The divisor grows in 0.5 steps until the longest side is at most 1920. For 4000 it goes
        // 1.5 (2666), 2.0 (2000), 2.5 (1600) and stops at 2.5.
        while(maxdim / scaleFactor > maxres) {
            scaleFactor += 0.5;
        }

        if(scaleFactor > 1) {
            width = (int)(width / scaleFactor);
            height = (int)(height / scaleFactor);

            Imgproc.resize(mBaseForeground, mBaseForeground, new Size(width, height), 0, 0);
        }

        // Shrinks the image until its diagonal fits the shorter canvas side, so at scale 1 it
        // stays inside the canvas at any rotation. A 1600x1200 image (diagonal 2000) on a 1000x750
        // canvas scales by 0.375 to 600x450.
        double diagonal = Math.sqrt(width * width + height * height);
        if(diagonal > Math.min(mCanvas.getWidth(), mCanvas.getHeight())) {
            double scale = Math.min(mCanvas.getWidth(), mCanvas.getHeight()) / diagonal;
            Imgproc.resize(mBaseForeground, mBaseForeground, new Size(), scale, scale);

            // Read back from the Mat, because resize rounds the scaled size.
            width = mBaseForeground.cols();
            height = mBaseForeground.rows();
        }

        // An alpha channel becomes the mask and is then dropped. Images without one get a fully
        // opaque mask of 255.
        if(mBaseForeground.channels() == 4) {
            mBaseForegroundMask = new Mat(height, width, CvType.CV_8UC1);
            Core.extractChannel(mBaseForeground, mBaseForegroundMask, 3);

            Imgproc.cvtColor(mBaseForeground, mBaseForeground, Imgproc.COLOR_RGBA2RGB);
        } else {
            mBaseForegroundMask = new Mat(height, width, CvType.CV_8UC1);
            mBaseForegroundMask.setTo(Scalar.all(255));
        }

        // The clones give the native call destination Mats of the right type and size to start
        // from.
        mForegroundMask = mBaseForegroundMask.clone();
        mForeground = mBaseForeground.clone();

        mFgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mBaseForeground, mFgBitmap);

        // In edit mode the panel buttons stay as they are, and the view shows the plain foreground
        // bitmap instead of the composite.
        if(!mEditMode) {
            mAlphaLayout.setVisibility(View.VISIBLE);
            mEditMask.setVisibility(View.VISIBLE);
            mAcceptMask.setVisibility(View.GONE);
        }

        PrepareForeground(mBaseForeground.getNativeObjAddr(), mBaseForegroundMask.getNativeObjAddr(),
                mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(), mScale, mAngle + mCurrentAngle);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        if(!mEditMode) {
            mContext.setImage(overlayForeground(mWorking, mFinal));
        } else {
            if (mFgBitmap != null) mContext.setImage(mFgBitmap);
        }

        if(mContext.shouldShowIntro("FirstUseDoubleExposure1")) {
            mContext.runDoubleExposureTutorial(1);
        }
    }

    public float getScale() {
        // Truncates to two decimals: 1.2378 gives floor(123.78) = 123, which is 1.23.
        return (int)Math.floor(mScale * 100f) / 100f;
    }

    public int getStageNum() {
        if(mEditMode) return 2;
        else if(mBaseForeground != null) return 1;
        else return 0;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean hasMaskChanges() {
        // True while a stroke snapshot awaits accept or undo.
        return mMaskBackup != null;
    }

    public boolean isAllowConfirm() {
        return mBaseForeground != null && mAlphaValue.getProgress() > 0;
    }

    public Result getResult() {
        // Without a downscale the preview composite is already full size. mFinal is cleared so
        // that release() does not free the Mat now held by the result.
        if(mCoef >= 1.f) {
            Result result = new Result(mFinal, mCanvas);
            mFinal = null;

            return result;
        }

        float scale = getScale();

        // Maps working coordinates to source coordinates. With mCoef 0.5, mX 800 becomes 1600 and
        // scale 1.23 becomes 2.46. Only mAngle is used, so an unfinished rotation is left out.
        // These writes overwrite the preview's position and foreground Mats.
        mX = Math.round(1.f * mX / mCoef);
        mY = Math.round(1.f * mY / mCoef);
        long time = System.currentTimeMillis();
        PrepareForeground(mBaseForeground.getNativeObjAddr(), mBaseForegroundMask.getNativeObjAddr(),
                mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(), scale / mCoef, mAngle);

        Mat result = mSource.clone();
        // overlayForeground writes into mCanvas, so it must first match the source size.
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);

        overlayForeground(mSource, result);
        Log.d("YAPEDDD", String.format("Final overlay, elapsed %d", System.currentTimeMillis() - time));

        return new Result(result, mCanvas);
    }

    public void resetSelection() {
        // Clears the highlight on the choose and edit buttons and forgets any selected item.
        mSelectedItem = null;
        setSelectedState(mChooseForeground, false);
        setSelectedState(mEditMask, false);
    }

    private void goToEditMode() {
        // The edit button is shown only by setForeground and goToMainMode, so mFgBitmap and the
        // base mask exist when this runs.
        if(!mActive) return;

        mContext.mImageView.setCustomTouchListener(null);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
        mContext.mImageView.setForegroundUpdateEnabled(true);
        mContext.mImageView.setOnChangeMaskCallback(this);
        mContext.mImageView.setMaskEditEnabled(true);
        mContext.setImage(mFgBitmap);

        // Builds the overlay colour mask: the RGBA colour set in initWith goes wherever the base
        // mask is nonzero, and every other pixel stays at zero.
        mMask = Mat.zeros(mFgBitmap.getHeight(), mFgBitmap.getWidth(), CvType.CV_8UC4);
        mMask.setTo(new Scalar(255, 255, 0, 128), mBaseForegroundMask);
        mContext.mImageView.setMask(mMask);
        mContext.mImageView.resetScaleAndCenter();

        mAlphaLayout.setVisibility(View.GONE);
        mEditMask.setVisibility(View.GONE);
        mChooseForeground.setVisibility(View.GONE);
        mAcceptMask.setVisibility(View.VISIBLE);
        mFlip.setVisibility(View.VISIBLE);
        mEraser.setVisibility(View.VISIBLE);
        mBrush.setVisibility(View.VISIBLE);
        mClear.setVisibility(View.VISIBLE);
        mStubView.setVisibility(View.VISIBLE);

        mEditMode = true;
        mCurrentTool = mEraser;
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, true);

        // Brush sizes scale with the mask. With minDim 450 the range is max(3, 6) = 6 to 64 and
        // the start size is 45.
        int minDim = Math.min(mMask.cols(), mMask.rows());
        mContext.mBrushSizeBar.setRange(Math.max(3, minDim / 75), minDim / 7);
        mContext.mImageView.setBrushSize(minDim / 10);
        mContext.mBrushSizeBar.setValue(minDim / 10);
        mContext.mBrushSizeBar.setVisibility(VISIBLE);

        mContext.mExtraToolbar.setVisibility(View.VISIBLE);
        mExtraUndo.setVisibility(View.GONE);

        mContext.mConfirm.setVisibility(View.GONE);
        mContext.mToolbar.setVisibility(GONE);

        if(mContext.shouldShowIntro("FirstUseDoubleExposure02")) {
            mContext.runDoubleExposureTutorial(2);
        }
    }

    public void acceptMaskChanges() {
        // Channel 0 is 255 where the colour (255,255,0,128) is painted and 0 where the mask is
        // cleared, so it becomes the new 0/255 alpha mask. Dropping the snapshot ends undo for
        // this edit.
        Core.extractChannel(mMask, mBaseForegroundMask, 0);
        if(mMaskBackup != null) {
            mMaskBackup.release();
            mMaskBackup = null;
        }

        // A single 3x3 erosion shrinks the opaque area by one pixel along each edge and trims the
        // painted border.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Imgproc.erode(mBaseForegroundMask, mBaseForegroundMask, element, new Point(-1, -1), 1);

        // Re-renders with the current transform so the composite shown by goToMainMode uses the
        // new mask.
        PrepareForeground(mBaseForeground.getNativeObjAddr(), mBaseForegroundMask.getNativeObjAddr(),
                mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);

        goToMainMode();
    }

    public void goToMainMode() {
        // Undoes what goToEditMode changed: touch handling returns to dragging, mask editing
        // stops, and the composite is shown again.
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.setImage(overlayForeground(mWorking, mFinal));
        mContext.mImageView.clearForeground();

        mContext.mBrushSizeBar.setVisibility(GONE);
        mContext.mExtraToolbar.setVisibility(GONE);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mToolbar.setVisibility(VISIBLE);

        mAlphaLayout.setVisibility(View.VISIBLE);
        mChooseForeground.setVisibility(View.VISIBLE);
        mEditMask.setVisibility(View.VISIBLE);
        mAcceptMask.setVisibility(View.GONE);
        mFlip.setVisibility(View.GONE);
        mEraser.setVisibility(View.GONE);
        mBrush.setVisibility(View.GONE);
        mClear.setVisibility(View.GONE);
        mStubView.setVisibility(View.GONE);

        mEditMode = false;
    }

    public void backupMask() {
        // Runs at each stroke start. The first stroke clones the mask; later strokes copy into the
        // same buffer, so only the latest stroke can be undone.
        if(mMaskBackup == null) {
            mMaskBackup = mMask.clone();
        } else {
            mMask.copyTo(mMaskBackup);
        }
    }

    public void undoMaskChanges() {
        // Undo is one level deep: the snapshot is copied back, freed and dropped, so a second
        // press does nothing until the next stroke.
        mExtraUndo.setVisibility(View.GONE);
        if(mMaskBackup != null) {
            mMaskBackup.copyTo(mMask);
            mMaskBackup.release();

            mMaskBackup = null;
            mContext.mImageView.refreshMask();
        }
    }

    public void release() {
        this.setVisibility(GONE);
        mEditMode = false;
        mActive = false;

        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);
        mAlphaValue.setOnSeekBarChangeListener(null);
        // mWorking is freed only when it is a separate downscaled copy. mSource is the caller's
        // Mat and is released here too.
        if(mWorking != mSource && mWorking != null) mWorking.release();
        if(mSource != null) mSource.release();
        if(mFinal != null) mFinal.release();
        if(mMaskBackup != null) mMaskBackup.release();
        if(mBaseForeground != null) mBaseForeground.release();
        if(mForeground != null) mForeground.release();
        if(mBaseForegroundMask != null) mBaseForegroundMask.release();
        if(mForegroundMask != null) mForegroundMask.release();
        if(mMask != null) mMask.release();

        mSource = mFinal= mMaskBackup = mWorking = null;
        mCanvas = null;
    }

    /**
     * Native routine: from the base foreground and mask it writes the version scaled by
     * targetScale and rotated by targetAngle into the other two Mats. The Java Mats must stay
     * alive while it runs, because only their native addresses are passed.
     */
    public native void PrepareForeground(long baseForegroundNativeObj, long baseForegroundMaskNativeObj,
                                         long foregroundNativeObj, long foregroundMaskNativeObj,
                                         float targetScale, float targetAngle);
    /**
     * Native routine that blends the foreground, weighted by its mask and the alpha slider value,
     * onto the background at position_x/position_y and writes the result into output.
     */
    public native void OverlayForeground(long backgroundNativeObj, long foregroundNativeObj, long foregroundMaskNativeObj, long outputNativeObj, int position_x, int position_y, int alpha);

    private Bitmap overlayForeground(Mat background, Mat output) {
        // With no foreground it returns the canvas as it is, which is why slider moves during
        // initWith are harmless.
        if(mBaseForeground == null) return mCanvas;

        long time = System.currentTimeMillis();
        OverlayForeground(background.getNativeObjAddr(), mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(),
                output.getNativeObjAddr(), mX, mY, mAlphaValue.getProgress());
        Log.d("YAPEDDD", String.format("Overlay, elapsed %d", System.currentTimeMillis() - time));

        // Converts the composite into mCanvas, which must match the output's size.
        Utils.matToBitmap(output, mCanvas);
        return mCanvas;
    }

    // tools
    private void setSelectedState(View view, boolean selected) {
        // Tints a plain icon, or every icon and label inside a LinearLayout. Selected icons get
        // the checked colour and others white, and disabled views are dark grey whatever their
        // selection. Labels never show selection, and any view that is not a LinearLayout is cast
        // to ImageView.
        if(view == null) return;

        if(view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout)view;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView icon = (ImageView) child;
                    if (view.isEnabled()) {
                        if(selected) icon.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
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
        } else {
            ImageView icon = (ImageView)view;
            if (view.isEnabled()) {
                if(selected) icon.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                else icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            } else {
                icon.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void onChangeStep(org.opencv.core.Rect rect) {

    }
}
