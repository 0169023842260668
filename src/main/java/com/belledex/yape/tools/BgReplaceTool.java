/*
 * Replaces the background behind a segmented subject with a solid color or a chosen image, and
 * lets the user drag, pinch and rotate the subject over it. initWith installs the touch listener
 * and centers the placement point; goToEditMode enables the color and image buttons. setColor
 * builds an opaque solid mBackground, and setBackground adopts an image, enlarging it to cover the
 * foreground if needed. Both reset placement, scale and angle and rebuild mFinal. The first of
 * these calls also runs acceptMaskChanges, which folds the inverted mask into the foreground's
 * alpha and frees the mask. Afterwards every pick or touch gesture re-renders through
 * PrepareForeground and overlayForeground, which composite at mX, mY into mFinal and mCanvas.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.PermissionsUtil;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BgReplaceTool extends BgRemoveTool {

    private View mChooseForeground;
    private View mChooseColor;
    private ImageView mChooseColorImage;
    /**
     * Four-channel background at least as large as the base foreground. When no resize is needed
     * it is the Mat passed to setBackground itself, and release frees it.
     */
    private Mat mBackground = null;
    private Mat mFinal = null;
    /**
     * Starts as fully transparent black. After a pick it holds a six-digit, alpha-free form that
     * Color.parseColor reads as opaque.
     */
    private String mBackgroundColor = "#00000000";
    private boolean mMaskInit = false;
    /**
     * True between a touch-down and its up or cancel, while a drag is being tracked.
     */
    private boolean mMove = false;
    /**
     * Touch-down point in source-image coordinates; drag offsets are measured from here.
     */
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Offset of the current drag already applied to mX and mY.
     */
    private float mDx = 0;
    private float mDy = 0;
    /**
     * Placement point passed to the native overlay. Each reset puts it at the center of the
     * background or canvas.
     */
    private int mX = 0;
    private int mY = 0;
    /**
     * Pointer id of the finger that started the drag; moves reported for other pointers are
     * ignored.
     */
    private int mActionIdx = -1;

    protected CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    public BgReplaceTool(Context context) {
        this(context, null);
    }

    public BgReplaceTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgReplaceTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.bg_replace_tools_view, this);
        mContext = (MainActivity) context;

        mEraser = findViewById(R.id.eraser2);
        mBrush = findViewById(R.id.brush2);
        mChooseForeground = findViewById(R.id.choose_foreground);
        mChooseColor = findViewById(R.id.choose_color);
        mChooseColorImage = findViewById(R.id.choose_color_image);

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
        // Opens the gallery only when every gallery permission is granted. Otherwise it asks for
        // permissions, and this tap opens nothing.
        mChooseForeground.setOnClickListener(v -> {
            String[] permissions = PermissionsUtil.getGalleryPermissions();
            boolean granted = true;
            for (String permission : permissions) {
                granted &= PermissionsUtil.selfPermissionGranted(mContext, permission);
            }
            if (granted) {
                FirebaseCrashlytics.getInstance().log("Request new background");
                mContext.runGalleryRequest();
            } else {
                FirebaseCrashlytics.getInstance().log("Request permissions new background");
                mContext.requestPermissions(permissions);
            }
        });
        mChooseColor.setOnClickListener(v -> {
            FirebaseCrashlytics.getInstance().log("Request new background color");
            ColorPickerDialog cpd = new ColorPickerDialog(mContext, Color.parseColor(mBackgroundColor), color -> {
                // The mask drops the picked alpha, for example 0x803366CC becomes "#3366CC".
                mBackgroundColor = String.format("#%06X", 0xFFFFFF & color);
                setColor(color);
            });
            cpd.setTitle(mContext.getString(R.string.text_color));
            cpd.show();
        });
    }

    @Override
    public void initWith(Mat src, OpeningTool.Resolution res) {
        // Keeps both choose buttons disabled until goToEditMode.
        super.initWith(src, res);
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mX = mCanvas.getWidth() / 2;
        mY = mCanvas.getHeight() / 2;
        mCurrentAngle = 0;
        mAngle = 0;
        mScale = 1;
        mChooseColor.setEnabled(false);
        mChooseForeground.setEnabled(false);
        setSelectedState(mChooseForeground, false);
        setSelectedState(mChooseColor, false);
    }

    /**
     * Replaces mFinal with a three-channel fill of the current color at the base size, and creates
     * a new mCanvas of that size to display it.
     */
    private void initBaseFinal() {
        if (mFinal != null) {
            mFinal.release();
        }
        int c = Color.parseColor(mBackgroundColor);
        mFinal = new Mat(mBaseSize, CvType.CV_8UC3);
        mFinal.setTo(new Scalar(Color.red(c), Color.green(c), Color.blue(c)));
        mCanvas = Bitmap.createBitmap(mFinal.width(), mFinal.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
    }

    /**
     * Builds a solid, fully opaque four-channel background at the base size. copyTo then
     * reallocates mFinal to match it. Only the first pick converts the mask; later picks just
     * re-render the foreground and composite it again.
     */
    public void setColor(int color) {
        FirebaseCrashlytics.getInstance().log("Set new background color: " + mMaskInit);
        mBackgroundColor = String.format("#%06X", 0xFFFFFF & color);
        int c = Color.parseColor(mBackgroundColor);
        if (mBackground != null) {
            mBackground.release();
        }
        mBackground = new Mat(mBaseSize, CvType.CV_8UC4);
        mBackground.setTo(new Scalar(Color.red(c), Color.green(c), Color.blue(c), 255));
        mX = mBackground.width() / 2;
        mY = mBackground.height() / 2;
        mCurrentAngle = 0;
        mAngle = 0;
        mScale = 1;
        initBaseFinal();
        mBackground.copyTo(mFinal);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        setSelectedState(mChooseForeground, false);
        setSelectedState(mChooseColor, true);

        if (!mMaskInit) {
            mMaskInit = true;
            acceptMaskChanges();
        } else {
            PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
            goToMainMode();
        }
    }

    public void setBackground(Mat background) {
        FirebaseCrashlytics.getInstance().log("Set new background: " + mMaskInit);
        // Skips the release when the same Mat is passed in again, so the incoming image is not
        // freed before use.
        if (mBackground != null && mBackground != background) {
            mBackground.release();
        }
        if (background.cols() < mBaseForeground.cols() || background.rows() < mBaseForeground.rows()) {
            // Uses the larger ratio so both sides cover the foreground. For a 1000x800 foreground
            // and a 500x600 image the ratios are 2.0 and 1.33, so the image becomes 1000x1200.
            float factor = Math.max(mBaseForeground.cols() * 1f / background.cols(), mBaseForeground.rows() * 1f / background.rows());
            int targetWidth = Math.round(background.cols() * factor);
            int targetHeight = Math.round(background.rows() * factor);
            mBackground = new Mat();
            Imgproc.resize(background, mBackground, new Size(targetWidth, targetHeight), 0, 0);
        } else {
            mBackground = background;
        }
        if (mBackground.channels() == 3) {
            // A three-channel image is converted to BGRA so it has the same layout as the color
            // path.
            Imgproc.cvtColor(mBackground, mBackground, Imgproc.COLOR_BGR2BGRA, 4);
        }

        mX = mBackground.width() / 2;
        mY = mBackground.height() / 2;
        mCurrentAngle = 0;
        mAngle = 0;
        mScale = 1;
        initBaseFinal();
        mBackground.copyTo(mFinal);
        // copyTo resizes mFinal to the background, which may differ from the base size
        // initBaseFinal used, so the canvas is recreated to match.
        mCanvas = Bitmap.createBitmap(mFinal.width(), mFinal.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        setSelectedState(mChooseForeground, true);
        setSelectedState(mChooseColor, false);

        if (!mMaskInit) {
            mMaskInit = true;
            acceptMaskChanges();
        } else {
            PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
            goToMainMode();
        }
    }

    @Override
    public float getScale() {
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
        Imgproc.cvtColor(mFinal, mFinal, Imgproc.COLOR_BGRA2BGR);
        Result res = new Result(mFinal, mCanvas);
        mFinal = null;

        return res;
    }

    /**
     * Channel 0 of the mask is inverted and inserted as the alpha channel of mBaseForeground, so
     * areas marked in the mask become transparent. The mask is then freed and nulled, which is why
     * mMaskInit allows only one call.
     */
    public void acceptMaskChanges() {
        FirebaseCrashlytics.getInstance().log("Accept mask changes");
        Mat alpha = new Mat();
        Core.extractChannel(mMask, alpha, 0);
        Core.bitwise_not(alpha, alpha);
        Core.insertChannel(alpha, mBaseForeground, 3);

        mContext.mImageView.resetForeground();
        mMask.release();
        mMask = null;
        PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
        goToMainMode();
    }

    public void goToMainMode() {
        // Switches the view from mask editing to moving the subject. The view is put in
        // Mode.StaticBackground, brush and eraser are hidden, and clearing mEditMode lets the
        // touch listener act.
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.setImage(overlayForeground(mBackground, mFinal));
        mContext.mImageView.clearForeground();
        mContext.mBrushSizeBar.setVisibility(GONE);
        mChooseForeground.setVisibility(VISIBLE);
        mEraser.setVisibility(GONE);
        mBrush.setVisibility(GONE);
        mEditMode = false;
    }

    @Override
    public void goToEditMode() {
        super.goToEditMode();
        mChooseColor.setEnabled(true);
        mChooseForeground.setEnabled(true);
        setSelectedState(mChooseForeground, false);
        setSelectedState(mChooseColor, false);
    }

    @Override
    public void checkTutorial() {
        if (mContext.shouldShowIntro("FirstUseBgReplace"))
            mContext.runBgReplaceTutorial();
        else if (mTool.equals("media_pipe") & mContext.shouldShowIntro("FirstUseBgRemoveMLKit"))
            mContext.runBgRemoveMLKitTutorial();
    }

    @Override
    public void release() {
        super.release();

        if (mBackground != null) {
            mBackground.release();
        }
        if (mFinal != null) {
            mFinal.release();
        }
        if (mMask != null) {
            mMask.release();
        }
        mBackground = null;
        mFinal = null;
        mMask = null;
    }

    @Override
    public native void PrepareForeground(long img, long fg, float scale, float angle);

    public native void OverlayForeground(long bg, long fg, long mask, long out, int x, int y, int opacity);

    private Bitmap overlayForeground(Mat bg, Mat out) {
        // With no foreground the current canvas is returned unchanged.
        if (mBaseForeground == null) {
            return mCanvas;
        }
        Mat alpha = new Mat();
        // The alpha of the transformed foreground serves as the overlay mask, at opacity 100.
        Core.extractChannel(mForeground, alpha, 3);
        long t = System.currentTimeMillis();
        OverlayForeground(bg.getNativeObjAddr(), mForeground.getNativeObjAddr(), alpha.getNativeObjAddr(), out.getNativeObjAddr(), mX, mY, 100);
        alpha.release();
        Log.d("YAPEDDD", String.format("Background replace, elapsed %d", System.currentTimeMillis() - t));

        Utils.matToBitmap(out, mCanvas);
        return mCanvas;
    }

    public class CustomTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Touches are consumed but ignored while no foreground was found or mask editing is
            // active.
            if (!mFgFound || mEditMode) {
                // Nothing to transform/rotate/move
                return true;
            }

            mHasChanged = false;
            boolean mStateChanged = false;
            if (!mMove) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        PointF newTouch = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                        mActionIdx = event.getPointerId(event.getActionIndex());
                        lastX = newTouch.x;
                        lastY = newTouch.y;
                        mDx = 0;
                        mDy = 0;
                        mMove = true;
                        break;
                }
            } else {
                PointF newTouch;
                float dx, dy;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerId(event.getActionIndex()) == mActionIdx) {
                            newTouch = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                            dx = newTouch.x - lastX;
                            dy = newTouch.y - lastY;
                            // dx and dy are measured from the touch-down point, so only the change
                            // since the last move is applied. For example, moves to 10 and then 15
                            // pixels right shift mX by 10 and then by 5.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;
                            mDx = dx;
                            mDy = dy;
                            mStateChanged = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mMove = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mMove = false;
                        break;
                }
            }

            // The scale and rotation detectors see every event, including those during a
            // one-finger drag.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);
            // mHasChanged is cleared at the top of this method and read after the detectors run.
            // The costly native re-render therefore runs only for a scale or angle change in this
            // event, while a plain drag just composites again.
            if (mHasChanged) {
                long t = System.currentTimeMillis();
                PrepareForeground(mBaseForeground.getNativeObjAddr(), mForeground.getNativeObjAddr(), getScale(), mAngle + mCurrentAngle);
                Log.d("YAPEDDD", String.format("Rotation, elapsed %d", System.currentTimeMillis() - t));
            }
            if (mHasChanged || mStateChanged) {
                mContext.setImage(overlayForeground(mBackground, mFinal));
            }

            return true;
        }
    }
}
