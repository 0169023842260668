/*
 * Shows a fisheye lens effect in an editor panel: a draggable center, a pinch-resizable radius and
 * a seek-bar strength feed native Fisheye, which renders from the working image into mTemp and
 * then into the bitmap shown by the activity's image view. initWith must run first: it converts
 * four-channel input to RGB in place, picks a working copy scaled down for large images and
 * centers the lens. getResult renders without the guide, lets CopyFisheye carry the lens area from
 * mTemp onto the full-size source using mCoef, and gives up ownership of that source. release
 * frees the remaining Mats and unhooks the listeners.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class FisheyeTool extends RelativeLayout implements StartPointSeekBar.OnSeekBarChangeListener  {

    protected MainActivity mContext;

    private StartPointSeekBar mPower;
    private LinearLayout mShowOrigin;

    /**
     * Bitmap the image view displays; each redraw overwrites it with mTemp, and the show-origin
     * touch overwrites it with mWorking.
     */
    private Bitmap mCanvas = null;
    /**
     * Image the effect is computed on: either mSource itself or a downscaled copy, which decides
     * what release may free.
     */
    private Mat mWorking;
    private Mat mSource;
    /**
     * Output of Fisheye, cloned from mWorking in initWith so it has matching size and type.
     */
    private Mat mTemp = null;
    private boolean mDrawGrid = true;

    /**
     * Seek bar value passed to Fisheye as pow; initWith resets it to 0 along with the seek bar.
     */
    private int mValue = 0;
    /**
     * Lens radius and center are in working-image pixels, because touches are mapped through the
     * image view that shows the working-size bitmap.
     */
    private float mRadius  = 3.0f;
    private float mCoef = 1.0f;
    private int mX = 0;
    private int mY = 0;
    /**
     * Pointer id that started the drag, or -1 when no drag is under way.
     */
    private int mActionIdx = -1;
    /**
     * Collects whether the current touch or scale event moved or resized the lens, and so whether
     * it needs a redraw.
     */
    private boolean mHasChanged = false;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    public FisheyeTool(Context context) {
        this(context, null);
    }

    public FisheyeTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FisheyeTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.fisheye_view, this);
        mContext = ((MainActivity) context);
        mPower = findViewById(R.id.fisheye_seek_bar);
        mShowOrigin = findViewById(R.id.show_origin);
    }

    public void initWith(Mat src, OpeningTool.Resolution r) {
        setVisibility(View.VISIBLE);
        if(mScaleGestureDetector == null)
            mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
        mSource = src;
        // A four-channel Mat is converted to three channels in place, so the caller's Mat is
        // changed too.
        if(mSource.channels() == 4) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);
        }

        // large images are processed at reduced size; mCoef maps back to the source
        int area = mSource.rows()*mSource.cols();
        // For example, 4000×3000 = 12,000,000 pixels works at 0.2, i.e. 800×600; 1920×1080 is
        // exactly 2,073,600, not above the second bound, so it works at 0.75 as 1440×810; 1280×720
        // = 921,600 stays full size.
        if(area > 3584000) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.2f, 0.2f);
            Log.d("YAPEDDD", "Fisheye: UltraHD detected, will reduce the size of the image by 5 times");
            mCoef = 0.2f;
        } else if(area > 2073600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.4f, 0.4f);
            Log.d("YAPEDDD", "Fisheye: FullHD detected, will reduce the size of the image by 0,4");
            mCoef = 0.4f;
        } else if (area > 921600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.75, 0.75);
            Log.d("YAPEDDD", "Fisheye: HD detected, will reduce the size of the image by 0,75");
            mCoef = 0.75f;
        } else {
            // Here mWorking and mSource are the same Mat; getResult and release compare them by
            // reference before releasing anything.
            mWorking = mSource;
            mCoef = 1.0f;
        }
        mTemp  = mWorking.clone();

        // For example, an 800×600 working image gives radius 200 and center (400, 300).
        mRadius = (float)Math.min(mWorking.width(), mWorking.height())/3.0f;
        mX = mWorking.width()/2;
        mY = mWorking.height()/2;

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.mImageView.setImage(mCanvas);
        // Touches on the image now go to this panel's listener, which moves the lens and feeds the
        // pinch detector.
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setGesturesEnabled(true);

        mContext.mMenu.setVisibility(View.VISIBLE);
        mPower.setAbsMax(100);
        mPower.setProgress(0);
        mPower.setOnSeekBarChangeListener(this);
        mValue = 0;
        // getResult turns the guide off for the final render; the panel is reused, so it comes back here.
        mDrawGrid = true;

        // Holding the show-origin control displays the unprocessed working image; lifting or
        // cancelling renders the effect again. Returning true keeps the rest of the gesture coming
        // to this listener.
        mShowOrigin.setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.matToBitmap(mWorking, mCanvas);
                mContext.mImageView.invalidate();
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                redraw(mWorking, mCanvas);
            }
            return true;
        });

        redraw(mWorking, mCanvas);
        if(mContext.shouldShowIntro("FirstUseFisheye")) {
            mContext.runFisheyeTutorial();
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar gSeekArc){

    }

    @Override
    public void onOnSeekBarValueChange(StartPointSeekBar gSeekArc, int val) {
        mValue = val;
        redraw(mWorking, mCanvas);
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar gSeekArc) {
        // Renders once more with the last value when the drag on the seek bar ends.
        redraw(mWorking, mCanvas);
    }

    private void redraw(Mat target, Bitmap canvas) {
        baseRedraw(target, canvas);
    }

    /**
     * Each call renders the whole effect from the unchanged target, so the lens never stacks on an
     * earlier render; the confirm button is refreshed every time.
     */
    private void baseRedraw(Mat target, Bitmap canvas) {
        double t = System.currentTimeMillis();

        Fisheye(target.getNativeObjAddr(), mTemp.getNativeObjAddr(), mX, mY, mRadius, mValue, mDrawGrid);

        Utils.matToBitmap(mTemp, canvas);
        t = System.currentTimeMillis() - t;
        Log.d("YAPEDDD", String.format(Locale.US, "Fisheye, elapsed %d", (long)t));
        mContext.mConfirm.setVisibility(isAllowConfirm() ? View.VISIBLE : View.GONE);
        mContext.mImageView.invalidate();
    }

    /**
     * Always true, so every redraw shows the confirm button.
     */
    public boolean isAllowConfirm() {
        return true;
    }

    public Result getResult() {
        // The guide is turned off so the final render, and the copy to the source, contain only
        // the effect.
        mDrawGrid = false;
        redraw(mWorking, mCanvas);
        // CopyFisheye reads the lens area from the working-size mTemp and writes into the
        // full-size mSource, with mCoef relating the two scales, e.g. 0.4 for a working image 0.4
        // times the source size.
        CopyFisheye(mTemp.getNativeObjAddr(), mSource.getNativeObjAddr(), mX, mY, mRadius, mCoef);
        Bitmap b = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mSource, b);
        Result result = new Result(mSource, b);
        // The source now belongs to the returned Result; clearing both references keeps release
        // from freeing it, including when mWorking was the same Mat.
        if(mWorking == mSource) {
            mWorking = null;
        }
        mSource = null;
        return result;
    }

    public void release() {
        setVisibility(View.GONE);
        // mWorking is freed only when it is a separate downscaled copy, otherwise the same Mat
        // would be released twice through mSource. After getResult mSource is null, so the
        // returned source survives. mTemp is released without a null check, so release must follow
        // initWith.
        if(mWorking != mSource && mWorking != null) {
            mWorking.release();
        }
        if(mSource != null) {
            mSource.release();
        }
        mTemp.release();
        mWorking = null;
        mSource = null;
        mCanvas = null;
        mTemp = null;

        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);

        mShowOrigin.setOnTouchListener(null);
        mPower.setOnSeekBarChangeListener(null);
        setVisibility(View.GONE);
    }
    public native void Fisheye(long src, long dst, int cx, int cy, float radius, int pow, boolean draw);
    public native void CopyFisheye(long src, long dst, int cx, int cy, float radius, float coef);

    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinching multiplies the radius by the gesture's scale factor, capped at the larger
            // canvas side, e.g. 800 for an 800×600 canvas; only this upper cap is applied.
            mRadius  *= detector.getScaleFactor();
            if(mRadius > Math.max(mCanvas.getWidth(), mCanvas.getHeight())) {
                mRadius = Math.max(mCanvas.getWidth(), mCanvas.getHeight());
            }
            mHasChanged = true;
            return true;
        }
    }

    public class  CustomTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Reset first so only this event's changes count; the scale detector is fed after the
            // switch, so a radius change made in onScale is not wiped out.
            mHasChanged = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // viewToSourceCoord maps screen points to bitmap coordinates, which are
                    // working-image pixels because the displayed bitmap has the working size.
                    PointF p = mContext.mImageView.viewToSourceCoord(new PointF(motionEvent.getX(), motionEvent.getY()));
                    // The pointer that went down is remembered so the move case can ignore events
                    // from any other pointer id.
                    mActionIdx = motionEvent.getPointerId(motionEvent.getActionIndex());
                    mX = (int)p.x;
                    mY = (int)p.y;
                    mHasChanged = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mActionIdx = -1;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mActionIdx = -1;
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    if(motionEvent.getPointerId(motionEvent.getActionIndex()) == mActionIdx) {
                        PointF p = mContext.mImageView.viewToSourceCoord(new PointF(motionEvent.getX(), motionEvent.getY()));
                        mX = (int) p.x;
                        mY = (int) p.y;
                        mHasChanged = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Every event reaches the scale detector, including ones the switch ignored, so a
            // two-finger pinch resizes the lens.
            mScaleGestureDetector.onTouchEvent(motionEvent);

            if(mHasChanged)
                redraw(mWorking, mCanvas);
            return true;
        }
    }

}
