/*
 * Panel that previews a native white-balance correction on a possibly downscaled copy of an image
 * and renders the final result at full size. initWith must run first: it stores the source, builds
 * the preview Mat and the canvas bitmap, resets the controls and draws once. Each later change of
 * mode, mean/max choice, strength or anchor calls redraw. redraw reruns the native routine from
 * the unaltered preview Mat into the shared canvas. getResult repeats the same call on the full
 * source, and release frees the Mats and detaches the listeners.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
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
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class WhiteBalanceTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener
{
    protected MainActivity mContext;

    /**
     * Bitmap shown in the main image view; each redraw overwrites its pixels instead of allocating
     * a new one, so it must keep the preview Mat's size.
     */
    private Bitmap mCanvas = null;

    private Mat mSource;
    /**
     * Preview Mat: either the same object as mSource or a scaled copy, and never altered by
     * redraw, which always works on a clone.
     */
    private Mat mWorking;

    private LinearLayout mGroundTruth;
    private LinearLayout mGrayworld;
    private LinearLayout mEqualizeHist;

    private View mGtMode;
    private View mGtModeMean;
    private View mGtModeMax;

    /**
     * Kept across initWith calls, which restore the mean/max highlight from it.
     */
    private int mGtModeValue = 0; //0:mean, 1:max

    private SeekBar mPower;
    private LinearLayout mShowOrigin;

    protected CustomTouchListener mCustomTouchListener = new CustomTouchListener();
    /**
     * Anchor as fractions of the preview width and height, each in [0, 1); being size independent,
     * the same point also serves the full-size result.
     */
    private PointF mAnchor = new PointF(0f, 0f);

    //0 GrayWorld
    //1 Equalize Hist
    //2 GROUNDTRUTH

    private int mType = 0;

    /**
     * Installed on the image view only in ground-truth mode; tapping or dragging moves the anchor
     * and re-renders.
     */
    public class CustomTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Maps the touch into source coordinates of the displayed canvas; dividing by the
                // preview size gives fractions, e.g. pixel (250, 600) of a 1000×750 preview yields
                // (0.25, 0.8).
                PointF p = mContext.mImageView.viewToSourceCoord(new PointF(e.getX(), e.getY()));
                float ax = p.x / mWorking.cols();
                float ay = p.y / mWorking.rows();

                // Touches outside the image give fractions outside [0, 1) and are ignored, which
                // keeps the anchor inside the picture.
                if(0.f <= ax && ax < 1.f && 0.f <= ay && ay < 1.f)
                {
                    mAnchor.x = ax;
                    mAnchor.y = ay;
                    redraw(mWorking, mCanvas);
                }
            }

            // Returns true for every event so the view keeps receiving the move events of the
            // gesture.
            return true;
        }
    }

    public WhiteBalanceTool(Context context)
    {
        this(context, null);
    }

    public WhiteBalanceTool(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WhiteBalanceTool(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context)
    {
        // Inflation must come first, since every findViewById below looks up views from this
        // layout.
        inflate(getContext(), R.layout.white_balance_view, this);

        // The context must be a MainActivity; any other context fails this cast.
        mContext = (MainActivity)context;

        mGtMode = findViewById(R.id.gt_mode);
        mGtModeMean = findViewById(R.id.mode_mean);
        mGtModeMax = findViewById(R.id.mode_max);

        mGrayworld = (LinearLayout)findViewById(R.id.grayworld);
        // Each of the three mode buttons sets mType, installs or removes the anchor touch
        // listener, shows the mean/max row only for ground truth, marks itself selected and
        // re-renders.
        mGrayworld.setOnClickListener(v -> {
            mType = 0;
            mContext.mImageView.setCustomTouchListener(null);

            mGtMode.setVisibility(GONE);
            setSelectedState(mGrayworld, true);
            setSelectedState(mEqualizeHist, false);
            setSelectedState(mGroundTruth, false);
            redraw(mWorking, mCanvas);
        });

        mEqualizeHist = (LinearLayout)findViewById(R.id.equalize_hist);
        mEqualizeHist.setOnClickListener(v -> {
            mType = 1;
            mContext.mImageView.setCustomTouchListener(null);

            mGtMode.setVisibility(GONE);
            setSelectedState(mGrayworld, false);
            setSelectedState(mEqualizeHist, true);
            setSelectedState(mGroundTruth, false);
            redraw(mWorking, mCanvas);
        });

        mGroundTruth = (LinearLayout)findViewById(R.id.ground_truth);
        mGroundTruth.setOnClickListener(v -> {
            mType = 2;
            mContext.mImageView.setCustomTouchListener(mCustomTouchListener);

            mGtMode.setVisibility(VISIBLE);
            setSelectedState(mGrayworld, false);
            setSelectedState(mEqualizeHist, false);
            setSelectedState(mGroundTruth, true);
            redraw(mWorking, mCanvas);
        });

        // The chosen mean/max option gets the bordered background and the other option a black
        // one.
        mGtModeMean.setOnClickListener(v -> {
            mGtModeMean.setBackground(getResources().getDrawable(R.drawable.grid_border));
            mGtModeMax.setBackgroundColor(getResources().getColor(R.color.black));
            mGtModeValue = 0;

            redraw(mWorking, mCanvas);
        });

        mGtModeMax.setOnClickListener(v -> {
            mGtModeMax.setBackground(getResources().getDrawable(R.drawable.grid_border));
            mGtModeMean.setBackgroundColor(getResources().getColor(R.color.black));
            mGtModeValue = 1;

            redraw(mWorking, mCanvas);
        });

        mPower = (SeekBar)findViewById(R.id.wb_level);
        // The 0..100 progress is passed unchanged to the native routine as strength; zero hides
        // the confirm button.
        mPower.setMax(100);

        mShowOrigin = (LinearLayout)findViewById(R.id.show_origin);
    }

    public void initWith(Mat src, OpeningTool.Resolution resolution)
    {
        setVisibility(View.VISIBLE);

        mSource = src;
        // A four-channel source is converted to RGB in place, so the caller's Mat itself becomes
        // three-channel.
        if (mSource.channels() == 4)
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);

        //Create canvas for rendering
        int num_pixels = mSource.rows() * mSource.cols();
        // Images above 3,584,000 pixels are scaled to a quarter per side and those above 1920×1080
        // to half; e.g. 4000×3000 (12,000,000) gives 1000×750, while 1920×1440 (2,764,800) gives
        // 960×720.
        if (num_pixels > 3584 * 1000)
        {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
            Log.d("YAPEDDD", "Perspective: UltraHD detected, will reduce the size of the image by 4 times");
        }
        else
        if (num_pixels > 1920 * 1080)
        {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Perspective: FullHD detected, will reduce the size of the image by half");
        }
        else
        {
            // Small images share the source Mat, which release has to account for.
            mWorking = mSource;
        }

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);

        //Restore the bottom panel
        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mMenu.setVisibility(View.VISIBLE);

        //Init menu
        setSelectedState(mGrayworld, false);
        // Equalize Hist is the default mode on each start, matching mType = 1 below.
        setSelectedState(mEqualizeHist, true);
        setSelectedState(mGroundTruth, false);

        mGtMode.setVisibility(GONE);

        // The anchor starts at the image centre.
        mAnchor.x = .5f;
        mAnchor.y = .5f;

        mType = 1;

        if(mGtModeValue == 1)
        {
            mGtModeMax.setBackground(getResources().getDrawable(R.drawable.grid_border));
            mGtModeMean.setBackgroundColor(getResources().getColor(R.color.black));
        }
        else
        {
            mGtModeMean.setBackground(getResources().getDrawable(R.drawable.grid_border));
            mGtModeMax.setBackgroundColor(getResources().getColor(R.color.black));
        }

        // Progress is set before the listener is attached, so this reset triggers no redraw of its
        // own; the explicit redraw below draws once.
        mPower.setProgress(85);

        mPower.setOnSeekBarChangeListener(this);

        // Holding the button shows the unprocessed preview by copying the preview Mat straight
        // into the canvas; releasing or cancelling redraws the corrected image.
        mShowOrigin.setOnTouchListener((v, event) -> {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                Utils.matToBitmap(mWorking, mCanvas);
                mContext.mImageView.invalidate();
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                redraw(mWorking, mCanvas);
            }

            return true;
        });

        redraw(mWorking, mCanvas);

        // The tutorial runs only when the activity reports a first use under this key.
        if(mContext.shouldShowIntro("FirstUseWhiteBalance"))
            mContext.runWhiteBalanceTutorial();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        redraw(mWorking, mCanvas);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Precondition: v is a LinearLayout. Image children get the checked tint when selected and
     * white otherwise, text children stay white, and a disabled container tints both dark gray
     * whatever select is.
     */
    private void setSelectedState(View v, boolean select)
    {
        if(v == null) return;

        LinearLayout l = (LinearLayout)v;
        for(int i = 0; i < l.getChildCount(); ++i)
        {
            View ll = l.getChildAt(i);
            if (ll instanceof ImageView)
            {
                final ImageView imageView = (ImageView) ll;

                if (v.isEnabled()) {
                    if (select)
                        imageView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    else
                        imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
                else
                {
                    imageView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            }
            else
            if(ll instanceof TextView)
            {
                TextView text = ((TextView)ll);

                if(v.isEnabled())
                    text.setTextColor(getResources().getColor(R.color.white));
                else
                    text.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    private void redraw(Mat src, Bitmap dst)
    {
        // The rendered Mat is only needed for the pixels already copied into dst, so it is
        // released at once.
        baseRedraw(src, dst, false).release();
    }

    /**
     * Runs src through the native routine into a fresh clone, draws the anchor box on ground-truth
     * previews, copies the clone into dst and returns it; the caller owns the returned Mat and
     * must release it.
     */
    private Mat baseRedraw(Mat src, Bitmap dst, boolean full_res)
    {
        long ts1 = System.currentTimeMillis();

        Mat s = src.clone();
        // Native code reads src and writes corrected pixels into s by native object address;
        // cloning guarantees s already has src's size and type.
        WhiteBalance(src.getNativeObjAddr(), s.getNativeObjAddr(), mType, mGtModeValue, mPower.getProgress(), mAnchor.x, mAnchor.y);

        if(mType == 2)
        {
            // The box is skipped at full resolution so it never appears in the result.
            if (full_res == false)
            {
                // Box size follows the preview: for 1000×750 the line width is max(1, ceil(0.75))
                // × 2 = 2 and the half side 750 / 30 = 25, so an anchor at (0.5, 0.5) draws from
                // (475, 350) to (525, 400).
                int border_width = (int) Math.max(1, (int) Math.ceil(Math.min(mWorking.cols(), mWorking.rows()) / 1000.)) * 2;
                int border_half = Math.min(mWorking.cols(), mWorking.rows()) / 30;
                int x = (int) Math.floor(mAnchor.x * mWorking.cols());
                int y = (int) Math.floor(mAnchor.y * mWorking.rows());

                Imgproc.rectangle(s, new Point(x - border_half, y - border_half), new Point(x + border_half, y + border_half), new Scalar(255, 0, 0), border_width);
            }
        }

        Utils.matToBitmap(s, dst);

        Log.d("YAPEDDD", String.format(Locale.US, "White Balance, elapsed %d", System.currentTimeMillis() - ts1));

        // Confirm stays visible only while strength is above zero.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mImageView.invalidate();

        return s;
    }

    public boolean isAllowConfirm()
    {
        return mPower.getProgress() > 0;
    }

    public int getType()
    {
        return mType;
    }

    /**
     * Renders the full-size source with the current settings into a new bitmap; the Result
     * receives both the Mat and the bitmap.
     */
    public Result getResult()
    {
        Bitmap canvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Mat composite = baseRedraw(mSource, canvas, true);

        return new Result(composite, canvas);
    }

    public void release()
    {
        setVisibility(GONE);
        // Skipped when no scaling happened, because mWorking and mSource are then the same Mat and
        // would otherwise be released twice.
        if(mWorking != mSource)
            mWorking.release();
        mSource.release();

        mWorking = null;
        mSource = null;
        mCanvas = null;

        mShowOrigin.setOnTouchListener(null);
        mPower.setOnSeekBarChangeListener(null);
        // Removes the anchor listener so the image view stops calling into this panel after its
        // Mats are gone.
        mContext.mImageView.setCustomTouchListener(null);
        setVisibility(GONE);
    }

    /**
     * Implemented in native code; receives native Mat addresses, the mode (0, 1 or 2), the
     * mean/max choice, strength 0..100 and the anchor fractions.
     */
    public native void WhiteBalance(long rgb_in, long rgb_out, int type, int gtmode, int power, float x, float y);
}
