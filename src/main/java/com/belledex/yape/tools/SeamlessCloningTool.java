/*
 * Hosts an Android control panel that lets the user place a second image over a source image and
 * blend it in with native OpenCV routines. initWith must run first: it takes the source Mat,
 * builds the canvas bitmap and wires the buttons. setForeground then loads the picked image. Touch
 * drags, pinches and rotations move, scale and turn it, while overlayForeground redraws a preview
 * into mFinal and mCanvas. goToEditMode and acceptMaskChanges enter and leave mask editing, which
 * rewrites the foreground's base mask; start runs the clone on a worker thread, undo and interrupt
 * roll back one clone, and release frees the held Mats.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as its own rotation listener, adding gesture angles to the foreground angle. It is also the
 * mask-change callback while editing, backing up the mask before each stroke and showing the extra
 * undo button after it.
 */
public class SeamlessCloningTool extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener, ImageViewWithEditableMask.OnChangeMaskCallback {

    public SeamlessCloningTool(Context context) {
        this(context, null);
    }

    public SeamlessCloningTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors funnel here, so init runs exactly once per instance, whichever constructor
     * the layout inflater or caller uses.
     */
    public SeamlessCloningTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the panel layout into this view and caches its buttons. The context is cast to
     * MainActivity, so hosting this view under any other context throws ClassCastException here.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.clone_tools_view, this);
        this.mContext = (MainActivity) context;
        this.mRunClone = findViewById(R.id.run_clone);
        this.mModeSep = findViewById(R.id.mode_sep);
        this.mCloneType0 = findViewById(R.id.clone_type_0);
        this.mCloneType1 = findViewById(R.id.clone_type_1);
        this.mChooseForeground = findViewById(R.id.choose_foreground);
        this.mAcceptMask = findViewById(R.id.accept_mask);
        this.mEditMask = findViewById(R.id.edit_mask);
        this.mFlip = findViewById(R.id.hflip);
        this.mEraser = findViewById(R.id.eraser);
        this.mBrush = findViewById(R.id.brush);
        this.mClear = findViewById(R.id.clear_foreground);
    }

    /**
     * Starts a new cloning session on the given source and resets the foreground state from any
     * earlier session. It must run before setForeground, which reads mCanvas, and before the touch
     * listener, which needs the gesture detectors.
     */
    public void initWith(Mat source, OpeningTool.Resolution resolution) {
        this.setVisibility(VISIBLE);
        // The detectors are built only on the first call and reused afterwards; they stay bound to
        // this instance and to the activity's image view.
        if (this.mScaleGestureDetector == null) {
            this.mScaleGestureDetector = new ScaleGestureDetector(this.mContext, new SeamlessCloningTool.SimpleOnScaleGestureListener());
            this.mRotationGestureDetector = new RotationGestureDetector(this, this.mContext.mImageView);
        }
        this.mOverlaysNum = 0;
        this.mSource = source;
        this.mForeground = null;
        this.mBaseForeground = null;
        this.mForegroundMask = null;
        this.mBaseForegroundMask = null;
        this.mEditMode = false;
        this.mActive = true;
        // The help and undo buttons live in the activity's extra toolbar, so they are looked up
        // and get fresh listeners on each session.
        this.mExtraHelp = this.mContext.mExtraToolbar.findViewById(R.id.extra_help);
        this.mExtraHelp.setOnClickListener((view) -> this.mContext.runSeamlessCloningTutorial(2));
        this.mExtraUndo = this.mContext.mExtraToolbar.findViewById(R.id.extra_undo);
        this.mExtraUndo.setOnClickListener((view) -> this.undoMaskChanges());
        this.setSelectedState(this.mCloneType0, true);
        this.setSelectedState(this.mCloneType1, false);
        this.mCloneTypeValue = 0;
        // A four-channel source is converted in place to three channels. Because mSource is the
        // caller's Mat object, the caller's image loses its alpha channel too.
        if (this.mSource.channels() == 4) {
            Imgproc.cvtColor(this.mSource, this.mSource, 1, 3);
        }

        // mFinal starts as a copy of the source. overlayForeground writes each preview into it,
        // and the clone worker uses it as its target.
        this.mFinal = this.mSource.clone();
        this.mCanvas = Bitmap.createBitmap(this.mSource.width(), this.mSource.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(this.mFinal, this.mCanvas);
        this.mContext.mImageView.setImage(this.mCanvas);
        // The foreground anchor starts at the canvas centre, e.g. a 1200x800 canvas gives mX=600,
        // mY=400; both are passed to the native overlay and clone calls.
        this.mX = this.mCanvas.getWidth() / 2;
        this.mY = this.mCanvas.getHeight() / 2;

        this.mContext.mImageView.setMaskEditEnabled(false);
        // Same colour value that goToEditMode paints into mMask where the foreground is kept.
        this.mContext.mImageView.setMaskColor(new Scalar(255.0D, 255.0D, 0.0D, 128.0D));
        // StaticBackground mode plus the custom listener routes touches to CustomTouchListener,
        // which moves the foreground instead of panning the image.
        this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        this.mContext.mImageView.setCustomTouchListener(mCustomTouchListener);

        this.mContext.mMenu.setVisibility(VISIBLE);
        this.mContext.mImageView.setGesturesEnabled(true);
        this.mContext.mUndo.setOnClickListener((view) -> this.undo());
        // Until a foreground is loaded only the choose-foreground button shows; setForeground
        // reveals the clone controls.
        this.mContext.mUndo.setVisibility(GONE);
        this.mChooseForeground.setVisibility(VISIBLE);
        this.mRunClone.setVisibility(GONE);
        this.mEditMask.setVisibility(GONE);
        this.mModeSep.setVisibility(GONE);
        this.mCloneType0.setVisibility(GONE);
        this.mCloneType1.setVisibility(GONE);
        this.mAcceptMask.setVisibility(GONE);
        this.mFlip.setVisibility(GONE);
        this.mEraser.setVisibility(GONE);
        this.mBrush.setVisibility(GONE);
        this.mClear.setVisibility(GONE);

        resetSelection();

        // All gallery permissions are ANDed together: if any one is missing, the whole set is
        // requested again, and an empty set counts as granted and opens the gallery directly.
        this.mChooseForeground.setOnClickListener((view) -> {
            String[] permissions = PermissionsUtil.getGalleryPermissions();

            boolean isGranted = true;
            for (String permission : permissions) {
                isGranted &= PermissionsUtil.selfPermissionGranted(this.mContext, permission);
            }

            if (isGranted) {
                this.mContext.runGalleryRequest();
            } else {
                this.mContext.requestPermissions(permissions);
            }
        });

        this.mAcceptMask.setOnClickListener((view) -> {
            this.acceptMaskChanges();
        });

        this.mEditMask.setOnClickListener((view) -> {
            this.goToEditMode();
        });

        // Mirrors the foreground horizontally about its centre. The bitmap, the base foreground
        // and the edit mask mMask are flipped, but mBaseForegroundMask is not; acceptMaskChanges
        // later copies mMask into it, so the flip reaches the blend mask only once the mask is
        // accepted. The button is visible only in edit mode, where mMask exists.
        this.mFlip.setOnClickListener((view) -> {
            Matrix matrix = new Matrix();
            matrix.postScale(-1f, 1f, mFgBitmap.getWidth() / 2f, mFgBitmap.getHeight() / 2f);
            mFgBitmap = Bitmap.createBitmap(mFgBitmap, 0, 0, mFgBitmap.getWidth(), mFgBitmap.getHeight(), matrix, true);
            this.mContext.setImage(mFgBitmap);
            Core.flip(mBaseForeground, mBaseForeground, 1);
            Core.flip(mMask, mMask, 1);
            this.mContext.mImageView.setMask(mMask);
        });

        // Eraser and brush are mutually exclusive toggles: tapping the active one again deselects
        // it and puts the image view into Mode.None, so strokes edit nothing.
        this.mEraser.setOnClickListener((view) -> {
            this.setSelectedState(this.mBrush, false);
            if (this.mCurrentTool == this.mEraser) {
                this.setSelectedState(this.mEraser, false);
                this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                this.mCurrentTool = null;
            } else {
                this.mCurrentTool = this.mEraser;
                this.setSelectedState(this.mEraser, true);
                this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            }
        });

        this.mBrush.setOnClickListener((view) -> {
            this.setSelectedState(this.mEraser, false);
            if (this.mCurrentTool == this.mBrush) {
                this.setSelectedState(this.mBrush, false);
                this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                this.mCurrentTool = null;
            } else {
                this.mCurrentTool = this.mBrush;
                this.setSelectedState(this.mBrush, true);
                this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            }
        });

        // Clears the whole mask to zero. With nothing left to erase, an active eraser is swapped
        // for the brush.
        this.mClear.setOnClickListener((view) -> {
            this.mMask.setTo(new Scalar(0, 0, 0, 0));
            this.mContext.mImageView.setMask(this.mMask);
            if (this.mCurrentTool == this.mEraser) {
                this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
                this.setSelectedState(this.mEraser, false);
                this.setSelectedState(this.mBrush, true);
                this.mCurrentTool = this.mBrush;
            }
        });

        // Selects the value passed as the type argument of CloneForegroundToImage and makes sure
        // the run button is shown.
        this.mCloneType0.setOnClickListener((view) -> {
            this.setSelectedState(this.mCloneType0, true);
            this.setSelectedState(this.mCloneType1, false);
            this.mRunClone.setVisibility(VISIBLE);
            this.mCloneTypeValue = 0;
        });

        this.mCloneType1.setOnClickListener((view) -> {
            this.setSelectedState(this.mCloneType0, false);
            this.setSelectedState(this.mCloneType1, true);
            this.mRunClone.setVisibility(VISIBLE);
            this.mCloneTypeValue = 1;
        });

        // The run button doubles as cancel: with no worker thread it starts a clone, otherwise it
        // interrupts the running one.
        this.mRunClone.setOnClickListener((view) -> {
            if (!this.isRunning()) {
                this.setSelectedState(this.mRunClone, true);
                this.start();
            } else {
                this.setSelectedState(this.mRunClone, false);
                this.interrupt();
            }
        });

        // The tutorial is keyed by this string, so shouldShowIntro decides whether it appears on
        // this launch.
        if (this.mContext.shouldShowIntro("FirstUseSeamlessCloning0")) {
            this.mContext.runSeamlessCloningTutorial(0);
        }
    }

    private View mChooseForeground;
    private View mEditMask;
    private View mAcceptMask;
    private View mFlip;
    private View mEraser;
    private View mBrush;
    private View mClear;
    private View mCloneType0;
    private View mCloneType1;
    private TextView mRunClone;
    private View mModeSep;
    protected View mSelectedItem = null;
    protected View mExtraHelp = null;
    protected View mExtraUndo = null;

    private Bitmap mCanvas = null;
    private Bitmap mFgBitmap = null;
    private Mat mSource = null;
    /**
     * Copy of mSource taken by start before each clone. undo turns it back into mSource, so only
     * the most recent clone can be undone.
     */
    private Mat mBackup = null;
    private Mat mFinal = null;

    /**
     * Non-null only while a mask stroke can still be undone; hasMaskChanges reports exactly that.
     */
    private Mat mMaskBackup = null;
    private Mat mMask = null;

    /**
     * Non-null from start until the worker's UI post or interrupt clears it; isRunning reads it.
     */
    private Thread mWorkingThread = null;
    private boolean mActive = false;
    /**
     * Reset at the start of each touch event; the scale and rotation callbacks set it so the
     * listener knows to rebuild the transformed foreground.
     */
    private boolean mHasChanged = false;
    private boolean mEditMode = false;
    /**
     * Number of completed clones; confirm is offered only when it is above zero.
     */
    private int mOverlaysNum = 0;
    private int mCloneTypeValue;

    /**
     * Whichever of mEraser or mBrush is active in edit mode, or null for none.
     */
    private View mCurrentTool = null;
    /**
     * The base Mats hold the foreground and its mask at loaded size with no scale or rotation.
     * mForeground and mForegroundMask hold the transformed versions produced by PrepareForeground
     * and used for overlay and cloning.
     */
    private Mat mBaseForeground = null;
    private Mat mForeground = null;
    private Mat mBaseForegroundMask = null;
    private Mat mForegroundMask = null;
    /**
     * start moves the four foreground Mats here so that undo can hand them back.
     */
    private Mat mSavedForeground = null;
    private Mat mSavedForegroundMask = null;
    private Mat mSavedBaseForeground = null;
    private Mat mSavedBaseForegroundMask = null;

    /**
     * True from the ACTION_DOWN that began a drag until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mMove = false;
    private Rect mBounds = new Rect();

    /**
     * Overwritten with 1 by setForeground before any gesture can reach it, since the touch
     * listener ignores events until a foreground exists.
     */
    private float mScale = 3.0F;
    /**
     * The angle in effect is mAngle, the sum of finished rotation gestures, plus mCurrentAngle
     * from the gesture in progress.
     */
    private float mAngle = 0f;
    private float mCurrentAngle = 0f;
    /**
     * Source-image coordinates of the drag's down point, and the offset mDx/mDy already added to
     * mX/mY during this drag.
     */
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    private float mDx = 0.0F;
    private float mDy = 0.0F;

    private int mX = 0;
    private int mY = 0;
    /**
     * Pointer id that started the drag; moves are only applied while the first pointer is that
     * one.
     */
    private int mActionIdx = -1;

    private MainActivity mContext;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotationGestureDetector mRotationGestureDetector = null;
    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    @Override
    public void onRotationBegin(RotationGestureDetector detector) {
        this.mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector detector) {
        // Replaces rather than adds to the in-progress angle, so the detector's value is the total
        // for this gesture; onRotationEnd adds only the final value, e.g. events reporting 30 then
        // 45 raise mAngle by 45.
        this.mCurrentAngle = detector.getAngle();
        this.mHasChanged = true;
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector) {
        this.mAngle += this.mCurrentAngle;
        this.mCurrentAngle = 0;
    }

    @Override
    public void onStartChange() {
        // Taken before each stroke, so undoMaskChanges restores the mask as it was before the
        // latest stroke only.
        this.backupMask();
    }

    @Override
    public void onChange() {
        this.mExtraUndo.setVisibility(VISIBLE);
    }

    @Override
    public void onChangeStep(org.opencv.core.Rect rect) {

    }

    /**
     * Moves the foreground by dragging and feeds the same events to the pinch and rotation
     * detectors. The transformed foreground is rebuilt only when scale or angle changed, and the
     * preview is redrawn when anything changed.
     */
    public class CustomTouchListener implements OnTouchListener {
        public CustomTouchListener() {
        }

        public boolean onTouch(View view, MotionEvent event) {
            // Events are consumed but ignored when there is nothing to move, while a clone holds
            // the foreground, or while the mask is being edited.
            if (mBaseForeground == null || mEditMode) {
                return true;
            }

            mHasChanged = false;
            boolean touchMove = false;
            if (!mMove) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // View coordinates are converted to source-image pixels, so the drag distance
                    // moves the foreground by image pixels whatever the zoom.
                    PointF point = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                    mActionIdx = event.getPointerId(event.getActionIndex());
                    lastX = point.x;
                    lastY = point.y;
                    mDx = 0;
                    mDy = 0;
                    mMove = true;
                }
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // For ACTION_MOVE the action index is 0, so this is the first pointer's
                        // id; a second finger alone cannot drag.
                        int idx = event.getPointerId(event.getActionIndex());
                        if (idx == mActionIdx) {
                            PointF point = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                            float dx = point.x - lastX;
                            float dy = point.y - lastY;
                            // Subtracts the offset already applied and adds the new total, so mX
                            // tracks down position plus drag distance. E.g. mX=600, down at x=100:
                            // move to 110 gives dx=10, mX=610, mDx=10; move to 115 gives dx=15,
                            // mX=610-10+15=615.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;
                            mDx = dx;
                            mDy = dy;
                            touchMove = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ends the drag; the next ACTION_DOWN records a fresh anchor and zero
                        // offset.
                        mMove = false;
                        break;
                }
            }

            // Both detectors see every event, including those of a drag, and may set mHasChanged
            // through their callbacks.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);

            if (mHasChanged) {
                long startDate = System.currentTimeMillis();
                // A plain drag only changes mX/mY, so the costly native transform runs only when
                // scale or angle changed, and always from the base Mats, so repeated edits do not
                // compound resampling.
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mBaseForegroundMask.getNativeObjAddr(), mForeground.getNativeObjAddr(), mForegroundMask.getNativeObjAddr(), mScale, mAngle + mCurrentAngle);
                Log.d("YAPEDDD", String.format("Rotation, elapsed %d", System.currentTimeMillis() - startDate));
            }

            if (mHasChanged || touchMove) {
                mContext.setImage(overlayForeground());
            }
            return true;
        }
    }

    /**
     * Scales the foreground by pinch and caps it so the base foreground's diagonal times mScale
     * never exceeds twice the canvas's longer side. E.g. an 800x600 base (diagonal 1000) on a
     * 1200x800 canvas is capped at mScale 2.4.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public SimpleOnScaleGestureListener() {
        }

        public boolean onScale(ScaleGestureDetector detector) {
            mScale *= detector.getScaleFactor();
            if (mBaseForeground != null) {
                int h = mBaseForeground.width();
                int v = mBaseForeground.height();
                float d = (float) Math.sqrt(h * h + v * v);
                float s = Math.max(mCanvas.getWidth(), mCanvas.getHeight()) * 2;
                if (mScale * d > s) {
                    mScale = s / d;
                }
            }
            mHasChanged = true;
            return true;
        }
    }

    /**
     * Takes the Mat as the new base foreground; this instance later releases it. Position returns
     * to the canvas centre and rotation to zero, and the previous foreground Mats are released. A
     * null or empty Mat only logs an event and shows an error dialog, leaving the current state as
     * it was.
     */
    public void setForeground(Mat foreground) {
        if (foreground != null && !foreground.empty()) {
            this.mX = mCanvas.getWidth() / 2;
            this.mY = mCanvas.getHeight() / 2;
            this.mCurrentAngle = this.mAngle = 0;

            FirebaseCrashlytics.getInstance().log("open foreground for seamless cloning");

            releaseMats(this.mBaseForeground, this.mBaseForegroundMask, this.mForeground, this.mForegroundMask);
            this.mBaseForeground = foreground;
            int w = this.mBaseForeground.cols();
            int h = this.mBaseForeground.rows();
            if (this.mBaseForeground.channels() == 4) {
                Imgproc.cvtColor(this.mBaseForeground, this.mBaseForeground, 1, 3);
            }

            // Grows the shrink factor in 0.5 steps until the longest side fits 1920. E.g.
            // 5000x3000: ratios 1, 1.5, 2 and 2.5 give 5000, 3333, 2500 and 2000, all too big, so
            // 3 is used and the image becomes 1666x1000 after the int truncation of the compound
            // division.
            final int maxSize = 1920;
            double ratio = 1;
            while (Math.max(w, h) / ratio > maxSize) {
                ratio += 0.5;
            }
            if (ratio > 1) {
                w /= ratio;
                h /= ratio;
                Imgproc.resize(this.mBaseForeground, this.mBaseForeground, new Size(w, h), 0, 0);
            }

            // Then fits the diagonal to the canvas's shorter side, so any rotation stays roughly
            // inside the image. E.g. 1666x1000 (diagonal about 1943) on a 1200x800 canvas is
            // scaled by about 0.41; w and h are reread because the resize rounds the size.
            float d = (float) Math.sqrt(w * w + h * h);
            if (d > Math.min(mCanvas.getWidth(), mCanvas.getHeight())) {
                float ratio2 = Math.min(mCanvas.getWidth(), mCanvas.getHeight()) / d;
                Imgproc.resize(this.mBaseForeground, this.mBaseForeground, new Size(), ratio2, ratio2);
                w = this.mBaseForeground.cols();
                h = this.mBaseForeground.rows();
            }
            // The base now fits, so scale restarts at 1. The base mask is all 255, meaning the
            // whole rectangle is kept until the mask is edited.
            this.mScale = 1.0F;
            this.mBaseForegroundMask = new Mat(h, w, CvType.CV_8UC1);
            this.mBaseForegroundMask.setTo(Scalar.all(255.0D));
            // Separate clones give the native transform its own output Mats, distinct from the
            // base ones it reads.
            this.mForegroundMask = this.mBaseForegroundMask.clone();
            this.mForeground = this.mBaseForeground.clone();

            // Bitmap of the untransformed foreground, shown when editing the mask and mirrored by
            // the flip button.
            this.mFgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(this.mBaseForeground, this.mFgBitmap);

            if (!this.mEditMode) {
                this.mRunClone.setVisibility(VISIBLE);
                this.mEditMask.setVisibility(VISIBLE);
                this.mModeSep.setVisibility(VISIBLE);
                this.mCloneType0.setVisibility(VISIBLE);
                this.mCloneType1.setVisibility(VISIBLE);
                this.mAcceptMask.setVisibility(GONE);
            }

            long baseForegroundAddress = this.mBaseForeground.getNativeObjAddr();
            long baseForegroundMaskAddress = this.mBaseForegroundMask.getNativeObjAddr();
            long foregroundAddress = this.mForeground.getNativeObjAddr();
            long foregroundMaskAddress = this.mForegroundMask.getNativeObjAddr();
            this.PrepareForeground(baseForegroundAddress, baseForegroundMaskAddress, foregroundAddress, foregroundMaskAddress, this.mScale, this.mAngle + this.mCurrentAngle);

            // In edit mode the plain foreground bitmap is shown; otherwise the composite preview
            // is drawn.
            if (!this.mEditMode) {
                this.mContext.setImage(this.overlayForeground());
            } else if (this.mFgBitmap != null) {
                this.mContext.setImage(this.mFgBitmap);
            }

            if (this.mContext.shouldShowIntro("FirstUseSeamlessCloning1")) {
                this.mContext.runSeamlessCloningTutorial(1);
            }

        } else {
            FirebaseAnalytics.getInstance(this.getContext()).logEvent("clone_foreground_empty", null);
            new AlertDialog.Builder(this.getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_load_foreground)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Multiplies by vertical dpi over 160 and rounds, e.g. 10 at 320 ydpi gives 20.
     */
    public int toDP(int px) {
        return Math.round((float) px * (this.getContext().getResources().getDisplayMetrics().ydpi / 160.0F));
    }

    /**
     * Returns 2 while editing the mask, 1 while a foreground is loaded, else 0. After start moves
     * the foreground aside this reads 0 until undo returns it.
     */
    public int getStageNum() {
        if (this.mEditMode) {
            return 2;
        } else {
            return mBaseForeground != null ? 1 : 0;
        }
    }

    public boolean isActive() {
        return this.mActive;
    }

    public boolean hasMaskChanges() {
        return this.mMaskBackup != null;
    }

    public boolean isAllowConfirm() {
        return this.mOverlaysNum > 0;
    }

    public boolean isRunning() {
        return this.mWorkingThread != null;
    }

    /**
     * Hands mFinal and mCanvas to the Result and nulls mFinal, so release will not free the Mat
     * now owned by the Result; mCanvas is only dropped, not recycled, by release.
     */
    public Result getResult() {
        Result result = new Result(this.mFinal, this.mCanvas);
        this.mFinal = null;
        return result;
    }

    /**
     * Applies the current total angle in degrees through a Matrix when it exceeds 0.01 in
     * magnitude, which enlarges the bitmap to hold the rotated corners; smaller angles go through
     * createBitmap without a transform.
     */
    public Bitmap rotate(Bitmap bitmap) {
        long startDate = System.currentTimeMillis();
        float angle = this.mAngle + this.mCurrentAngle;
        if (Math.abs(angle) > 0.01) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Log.d("YAPEDDD", String.format("Image rotate elapsed: %d ms", System.currentTimeMillis() - startDate));
            return rotatedBitmap;
        }
        Log.d("YAPEDDD", String.format("Image rotate elapsed: %d ms", System.currentTimeMillis() - startDate));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void resetSelection() {
        this.mSelectedItem = null;
        this.setSelectedState(this.mChooseForeground, false);
        this.setSelectedState(this.mEditMask, false);
        this.setSelectedState(this.mRunClone, false);
    }

    public void start() {
        this.resetSelection();
        this.mContext.mConfirm.setVisibility(GONE);
        this.mContext.mShadow.setVisibility(VISIBLE);
        this.mContext.mProgress.show(400);

        // The foreground Mats move into the mSaved* fields and their own are nulled. Touches
        // are then ignored and overlayForeground shows only the canvas. After a clone the
        // foreground is gone until undo() puts it back.
        releaseMats(mBackup, mSavedForeground, mSavedForegroundMask, mSavedBaseForeground, mSavedBaseForegroundMask);
        // The source is backed up before the worker changes mFinal, so undo can restore the image
        // from before this clone.
        mBackup = mSource.clone();
        mSavedForeground = mForeground;
        mSavedForegroundMask = mForegroundMask;
        mSavedBaseForeground = mBaseForeground;
        mSavedBaseForegroundMask = mBaseForegroundMask;
        mForeground = null;
        mForegroundMask = null;
        mBaseForeground = null;
        mBaseForegroundMask = null;
        // A cancel hands these fields back through undo(), so the worker keeps its own references.
        final Mat fg = mSavedForeground, fgMask = mSavedForegroundMask, src = mSource, dst = mFinal;
        this.mWorkingThread = new Thread() {
            public void run() {
                // mX, mY and mCloneTypeValue are read from the fields when the thread runs.
                // Thread.interrupt only sets a flag, so the native call always runs to completion.
                CloneForegroundToImage(fg.getNativeObjAddr(), src.getNativeObjAddr(), fgMask.getNativeObjAddr(), dst.getNativeObjAddr(), mX, mY, mCloneTypeValue);
                // An interrupted run posts nothing, because interrupt has already restored the UI
                // and the Mats.
                if (!isInterrupted()) {
                    mContext.runOnUiThread(() -> {
                        // A cancel that came after the post has already undone this clone.
                        if (mWorkingThread != this || !mActive) return;
                        mWorkingThread = null;
                        // The cloned result becomes the new source, so a following clone builds on
                        // it.
                        mFinal.copyTo(mSource);
                        mOverlaysNum++;
                        org.opencv.android.Utils.matToBitmap(mFinal, mCanvas);
                        SeamlessCloningTool.this.setSelectedState(mRunClone, false);
                        mContext.mShadow.setVisibility(INVISIBLE);
                        mContext.mConfirm.setVisibility(VISIBLE);
                        mContext.mUndo.setVisibility(VISIBLE);
                        mModeSep.setVisibility(GONE);
                        mCloneType0.setVisibility(GONE);
                        mCloneType1.setVisibility(GONE);
                        mRunClone.setVisibility(GONE);
                        mEditMask.setVisibility(GONE);
                        mContext.mProgress.hideNow();
                        mContext.mImageView.invalidate();
                    });
                }
            }
        };
        this.mWorkingThread.start();
    }

    public void interrupt() {
        // The worker only checks the flag after its native call returns; until then it keeps
        // writing into the Mats it captured.
        this.mWorkingThread.interrupt();
        // undo() takes one clone off the count, but the cancelled clone was never counted.
        this.mOverlaysNum++;
        this.mContext.mShadow.setVisibility(INVISIBLE);
        this.mContext.mProgress.hideNow();
        // undo runs while mWorkingThread is still set, so isRunning is true and the Mats the
        // worker still uses are not released. Clearing the field first would free them under the
        // native call. The counter goes n to n+1 here and back to n in undo.
        this.undo();
        this.mWorkingThread = null;
    }

    /**
     * Switches the image view to mask editing on the plain foreground bitmap, with the eraser
     * selected. It does nothing once release has made the tool inactive.
     */
    private void goToEditMode() {
        if (!this.mActive) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("go to edit mode for seamless cloning");

        // The cancel action has no listener while editing; goToMainMode installs it again.
        mContext.mCancelAction.setOnClickListener(null);
        this.mContext.mImageView.setCustomTouchListener(null);
        this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
        this.mContext.mImageView.setForegroundUpdateEnabled(true);
        this.mContext.mImageView.setOnChangeMaskCallback(this);
        this.mContext.mImageView.setMaskEditEnabled(true);
        this.mContext.setImage(this.mFgBitmap);

        // The edit mask is a four-channel Mat sized like mFgBitmap. It is allocated on first use,
        // reallocated when a new foreground changed the size, and otherwise cleared.
        if (this.mMask == null) {
            this.mMask = Mat.zeros(this.mFgBitmap.getHeight(), this.mFgBitmap.getWidth(), CvType.CV_8UC4);
        } else if (this.mFgBitmap.getWidth() != this.mMask.width() || this.mFgBitmap.getHeight() != this.mMask.height()) {
            this.mMask.release();
            this.mMask = Mat.zeros(this.mFgBitmap.getHeight(), this.mFgBitmap.getWidth(), CvType.CV_8UC4);
        } else {
            this.mMask.setTo(Scalar.all(0));
        }
        // Paints the mask colour wherever the base mask is non-zero, so channel 0 is 255 inside
        // the kept area and 0 outside; acceptMaskChanges reads that channel back.
        this.mMask.setTo(new Scalar(255, 255, 0, 128), this.mBaseForegroundMask);
        this.mContext.mImageView.setMask(this.mMask);
        this.mContext.mImageView.resetScaleAndCenter();
        this.mEditMask.setVisibility(GONE);
        this.mRunClone.setVisibility(GONE);
        this.mModeSep.setVisibility(GONE);
        this.mCloneType0.setVisibility(GONE);
        this.mCloneType1.setVisibility(GONE);
        this.mChooseForeground.setVisibility(GONE);
        this.mAcceptMask.setVisibility(VISIBLE);
        this.mFlip.setVisibility(VISIBLE);
        this.mEraser.setVisibility(VISIBLE);
        this.mBrush.setVisibility(VISIBLE);
        this.mClear.setVisibility(VISIBLE);
        this.mExtraUndo.setVisibility(GONE);

        this.mEditMode = true;
        this.mCurrentTool = this.mEraser;
        this.setSelectedState(this.mBrush, false);
        this.setSelectedState(this.mEraser, true);

        // Brush limits follow the mask's shorter side, e.g. 412 gives a range of 5 to 58 and a
        // starting size of 41; the minimum never drops below 3.
        int size = Math.min(this.mMask.cols(), this.mMask.rows());
        this.mContext.mBrushSizeBar.setRange(Math.max(3, size / 75), size / 7);
        this.mContext.mImageView.setBrushSize(size / 10);
        this.mContext.mBrushSizeBar.setValue(size / 10);
        this.mContext.mBrushSizeBar.setVisibility(VISIBLE);

        this.mContext.mExtraToolbar.setVisibility(VISIBLE);
        this.mContext.mConfirm.setVisibility(GONE);
        this.mContext.mUndo.setVisibility(GONE);
        this.mContext.mToolbar.setVisibility(GONE);

        if (this.mContext.shouldShowIntro("FirstUseSeamlessCloning02")) {
            this.mContext.runSeamlessCloningTutorial(2);
        }
    }

    /**
     * Copies channel 0 of the edited mask into the base mask and drops the stroke backup. The mask
     * is then eroded by one pixel with a 3x3 rectangle, the transformed foreground is rebuilt from
     * it, and main mode returns.
     */
    public void acceptMaskChanges() {
        FirebaseCrashlytics.getInstance().log("accept mask changes for seamless cloning");

        Core.extractChannel(this.mMask, this.mBaseForegroundMask, 0);
        if (this.mMaskBackup != null) {
            this.mMaskBackup.release();
            this.mMaskBackup = null;
        }
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        Imgproc.erode(this.mBaseForegroundMask, this.mBaseForegroundMask, element, new org.opencv.core.Point(-1, -1), 1);

        this.PrepareForeground(this.mBaseForeground.getNativeObjAddr(), this.mBaseForegroundMask.getNativeObjAddr(), this.mForeground.getNativeObjAddr(), this.mForegroundMask.getNativeObjAddr(), this.mScale, this.mAngle + this.mCurrentAngle);

        this.goToMainMode();
    }

    /**
     * Restores the drag listener, cancel action and main toolbar, then redraws the composite
     * preview. Undo is shown only while start's saved foreground exists, and confirm only after a
     * completed clone.
     */
    public void goToMainMode() {
        FirebaseCrashlytics.getInstance().log("go to main mode for seamless cloning");

        this.mContext.mCancelAction.setOnClickListener((view) -> {
            this.mContext.onCancelResult();
        });
        this.mContext.mImageView.setCustomTouchListener(this.mCustomTouchListener);
        this.mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        this.mContext.mImageView.setOnChangeMaskCallback(null);
        this.mContext.mImageView.setMaskEditEnabled(false);
        this.mContext.setImage(this.overlayForeground());
        this.mContext.mImageView.clearForeground();

        this.mContext.mExtraToolbar.setVisibility(GONE);
        this.mContext.mBrushSizeBar.setVisibility(GONE);
        this.mContext.mConfirm.setVisibility(this.isAllowConfirm() ? VISIBLE : GONE);
        this.mContext.mUndo.setVisibility(this.mSavedForeground != null ? VISIBLE : GONE);
        this.mContext.mToolbar.setVisibility(VISIBLE);

        this.mRunClone.setVisibility(VISIBLE);
        this.mChooseForeground.setVisibility(VISIBLE);
        this.mEditMask.setVisibility(VISIBLE);
        this.mModeSep.setVisibility(VISIBLE);
        this.mCloneType0.setVisibility(VISIBLE);
        this.mCloneType1.setVisibility(VISIBLE);
        this.mAcceptMask.setVisibility(GONE);
        this.mFlip.setVisibility(GONE);
        this.mEraser.setVisibility(GONE);
        this.mBrush.setVisibility(GONE);
        this.mClear.setVisibility(GONE);

        this.mEditMode = false;
    }

    /**
     * Reuses the existing backup Mat through copyTo when one is present, so repeated strokes keep
     * a single backup.
     */
    public void backupMask() {
        if (this.mMaskBackup == null) {
            this.mMaskBackup = this.mMask.clone();
        } else {
            this.mMask.copyTo(mMaskBackup);
        }
    }

    /**
     * Restores the mask from before the last stroke and drops the backup; with no backup it only
     * hides the button.
     */
    public void undoMaskChanges() {
        this.mExtraUndo.setVisibility(GONE);
        if (this.mMaskBackup != null) {
            this.mMaskBackup.copyTo(this.mMask);
            this.mMaskBackup.release();
            this.mMaskBackup = null;
            this.mContext.mImageView.refreshMask();
        }
    }

    /**
     * Reverts the last clone. mSource becomes the backup and mFinal a fresh copy of it. The
     * foreground moves back from the mSaved* fields only if start() had cleared it.
     */
    private void undo() {
        // A cancelled clone still in its native call keeps using mSource and mFinal, so they are
        // released only when no clone is running.
        if (!this.isRunning()) {
            releaseMats(this.mSource, this.mFinal);
        }
        // mSource takes over the backup Mat itself, and mFinal becomes a new copy of it, so the
        // two never share data.
        this.mFinal = (this.mSource = this.mBackup).clone();
        this.mOverlaysNum--;
        this.mBackup = null;
        if (this.mForeground == null) {
            this.mForeground = mSavedForeground;
            this.mForegroundMask = mSavedForegroundMask;
            this.mBaseForeground = mSavedBaseForeground;
            this.mBaseForegroundMask = mSavedBaseForegroundMask;
        }
        // The restored Mats now live only in the main fields, so later release or start calls do
        // not free them a second time through the saved fields.
        this.mSavedBaseForegroundMask = this.mSavedBaseForeground = this.mSavedForegroundMask = this.mSavedForeground = null;

        // The clone controls come back only when a foreground was restored.
        if (this.mForeground != null) {
            this.mRunClone.setVisibility(VISIBLE);
            this.mModeSep.setVisibility(VISIBLE);
            this.mCloneType0.setVisibility(VISIBLE);
            this.mCloneType1.setVisibility(VISIBLE);
            this.mEditMask.setVisibility(VISIBLE);
        }

        org.opencv.android.Utils.matToBitmap(this.mFinal, this.mCanvas);
        this.mContext.mImageView.setImage(this.overlayForeground());
        this.mContext.mImageView.invalidate();
        this.mContext.mConfirm.setVisibility(this.isAllowConfirm() ? VISIBLE : GONE);
        // mBackup is now null, so there is no second undo level to offer.
        this.mContext.mUndo.setVisibility(GONE);
    }

    /**
     * Ends the session: detaches every listener set on the shared image view and buttons, releases
     * the held Mats and nulls them so a later initWith starts clean.
     */
    public void release() {
        this.setVisibility(GONE);

        this.mEditMode = false;
        this.mActive = false;
        this.mContext.mImageView.resetForeground();
        this.mContext.mImageView.setMaskEditEnabled(false);
        this.mContext.mImageView.setForegroundUpdateEnabled(false);
        this.mContext.mImageView.setOnChangeMaskCallback(null);
        this.mContext.mImageView.setCustomTouchListener(null);
        this.mContext.mUndo.setOnClickListener(null);
        this.mContext.mUndo.setVisibility(GONE);
        this.mChooseForeground.setOnClickListener(null);
        this.mAcceptMask.setOnClickListener(null);
        this.mEditMask.setOnClickListener(null);
        this.mFlip.setOnClickListener(null);
        this.mEraser.setOnClickListener(null);
        this.mBrush.setOnClickListener(null);
        this.mClear.setOnClickListener(null);
        this.mCloneType0.setOnClickListener(null);
        this.mCloneType1.setOnClickListener(null);
        this.mRunClone.setOnClickListener(null);
        if (this.mSource != null) {
            this.mSource.release();
        }
        if (this.mFinal != null) {
            this.mFinal.release();
        }
        if (this.mBackup != null) {
            this.mBackup.release();
        }
        if (this.mMaskBackup != null) {
            this.mMaskBackup.release();
        }
        if (this.mBaseForeground != null) {
            this.mBaseForeground.release();
        }
        if (this.mForeground != null) {
            this.mForeground.release();
        }
        if (this.mBaseForegroundMask != null) {
            this.mBaseForegroundMask.release();
        }
        if (this.mForegroundMask != null) {
            this.mForegroundMask.release();
        }
        if (this.mMask != null) {
            this.mMask.release();
        }
        releaseMats(this.mSavedForeground, this.mSavedForegroundMask, this.mSavedBaseForeground, this.mSavedBaseForegroundMask);

        this.mFgBitmap = null;
        this.mSource = this.mFinal = this.mMaskBackup = this.mMask = this.mBackup = null;
        this.mSavedBaseForegroundMask = this.mSavedBaseForeground = this.mSavedForegroundMask = this.mSavedForeground = null;
        this.mCanvas = null;
    }

    /**
     * With no foreground it returns the canvas unchanged. Otherwise the native call composes the
     * transformed foreground at mX/mY over mSource into mFinal, passing 100 as the alpha argument,
     * and the result is copied into mCanvas. The same bitmap object is returned each time.
     */
    private Bitmap overlayForeground() {
        if (this.mBaseForeground == null) {
            return mCanvas;
        }
        long startDate = System.currentTimeMillis();
        this.OverlayForeground(this.mSource.getNativeObjAddr(), this.mForeground.getNativeObjAddr(), this.mForegroundMask.getNativeObjAddr(), this.mFinal.getNativeObjAddr(), mX, mY, 100);
        Log.d("YAPEDDD", String.format("Overlay, elapsed %d", System.currentTimeMillis() - startDate));
        org.opencv.android.Utils.matToBitmap(this.mFinal, this.mCanvas);
        return mCanvas;
    }

    /**
     * Recolours a control for selected or normal state. mRunClone gets text colour and background;
     * a LinearLayout tints its ImageView children and greys or whitens its TextView children; any
     * other view is cast to ImageView, which throws for other types. Disabled views are dark grey
     * whatever the state.
     */
    private void setSelectedState(View view, boolean state) {
        if (view != null) {
            if (view == this.mRunClone) {
                if (this.mRunClone.isEnabled()) {
                    if (state) {
                        this.mRunClone.setTextColor(getResources().getColor(R.color.colorChecked));
                        this.mRunClone.setBackgroundResource(R.drawable.tools_suite_background_s);
                    } else {
                        this.mRunClone.setTextColor(getResources().getColor(R.color.white));
                        this.mRunClone.setBackgroundResource(R.drawable.tools_suite_background);
                    }
                } else {
                    this.mRunClone.setTextColor(getResources().getColor(R.color.dark_gray));
                    this.mRunClone.setBackgroundResource(R.drawable.tools_suite_background_d);
                }
            } else if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child instanceof ImageView) {
                        ImageView iv = (ImageView) child;
                        if (view.isEnabled()) {
                            if (state) {
                                iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                        }
                    } else if (child instanceof TextView) {
                        TextView tv = (TextView) child;
                        if (view.isEnabled()) {
                            tv.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            tv.setTextColor(getResources().getColor(R.color.dark_gray));
                        }
                    }
                }
            } else {
                ImageView iv = (ImageView) view;
                if (view.isEnabled()) {
                    if (state) {
                        iv.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    } else {
                        iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Skips nulls. Callers keep their references to the released Mats, so each caller must null or
     * replace them.
     */
    private static void releaseMats(Mat... mats) {
        for (Mat mat : mats) {
            if (mat != null) {
                mat.release();
            }
        }
    }

    // JNI methods
    public native void CloneForegroundToImage(long foregroundAddress, long backgroundAddress, long foregroundMaskAddress, long targetAddress, int x, int y, int type);

    /**
     * Mats are passed by native address, so each one must stay alive and unreleased until the call
     * returns; ownership stays with the caller.
     */
    public native void OverlayForeground(long backgroundAddress, long foregroundAddress, long foregroundMaskAddress, long targetAddress, int x, int y, int alpha);

    /**
     * The code calls this whenever the base Mats, scale or angle change, before mForeground and
     * mForegroundMask are overlaid or cloned.
     */
    public native void PrepareForeground(long baseForegroundAddress, long baseMaskAddress, long foregroundAddress, long maskAddress, float scale, float angle);

}
