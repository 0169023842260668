/*
 * Hosts the emboss filter panel: it shows a live preview built from a reduced working copy of
 * large images, and renders the full-resolution image only when the result is requested. Direction
 * and mode buttons cycle small integer states, and the slider sets strength. Every change calls
 * redraw, which re-clones the working image into mFinal, runs the native Emboss routine and copies
 * the output into the displayed bitmap. Holding the show-original control swaps in the unprocessed
 * preview until release. getResult repeats the render on the full-size source into a new bitmap.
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

import androidx.appcompat.content.res.AppCompatResources;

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

public class EmbossTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    protected MainActivity mContext;
    private SeekBar mPower;
    private Mat mFinal;
    private Bitmap mCanvas = null;
    private Mat mSource;
    /**
     * Preview-sized image: either a downscaled copy or the very same object as mSource, a case
     * that release has to tell apart.
     */
    private Mat mWorking;

    private LinearLayout mDir;
    private ImageView mDirIc;

    private LinearLayout mMode;
    private ImageView mModeIc;
    private TextView mModeTitle;

    private LinearLayout mShowOrigin;

    /**
     * Cycles 0, 1, 2: 0 shows the plain emboss label, 1 the add label and 2 the subtract label; 1
     * is the default.
     */
    private int mModeValue = 1;

    /**
     * Direction index cycling 0 to 3, which picks the arrow icon and is passed to native code as
     * the type.
     */
    private int mType = 0;

    public EmbossTool(Context context) {
        this(context, null);
    }

    public EmbossTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmbossTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.emboss_tools_view, this);
        mContext = (MainActivity)context;

        mDirIc = (ImageView)findViewById(R.id.direction_ic);
        mDir = (LinearLayout)findViewById(R.id.direction);
        mDir.setOnClickListener(v -> {
            // The modulo wraps 3 back to 0, so four taps return to the first direction.
            mType = (mType + 1) % 4;
            if (mType == 0) {
                mDirIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.arrow_rb_40px));
            } else if(mType == 1) {
                mDirIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.arrow_lb_40px));
            }else if(mType == 2) {
                mDirIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.arrow_tl_40px));
            }else {
                mDirIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.arrow_tr_40px));
            }

            redraw(mWorking, mCanvas);
        });
        setSelectedState(mDir, true);

        mModeTitle = (TextView)findViewById(R.id.mode_title);
        mModeIc = (ImageView)findViewById(R.id.mode_ic);
        mMode = (LinearLayout)findViewById(R.id.mode);
        mMode.setOnClickListener(v -> {
            mModeValue = (mModeValue + 1) % 3;
            // Mode 0 is shown unselected (white), and modes 1 and 2 take the checked tint.
            setSelectedState(mMode, mModeValue >= 1);

            if (mModeValue == 0) {
                mModeTitle.setText(R.string.tool_emboss);
                mModeIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.emboss_white_48));
            } else if(mModeValue == 1) {
                mModeTitle.setText(R.string.emboss_add);
                mModeIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.shadow_add_40px));
            } else {
                mModeTitle.setText(R.string.emboss_subtract);
                mModeIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.shadow_minus_40px));
            }

            redraw(mWorking, mCanvas);
        });

        mPower = (SeekBar) findViewById(R.id.emboss_level);
        // The slider range is 0 to 3, which baseRedraw maps to a native strength.
        mPower.setMax(3);

        mShowOrigin = (LinearLayout) findViewById(R.id.show_origin);
    }

    public native void Emboss(long source, long finalDestination, int type, int mode, int power);

    public void initWith(Mat source, final OpeningTool.Resolution resolution) {
        setVisibility(View.VISIBLE);

        mSource = source;

        // Four-channel input is converted in place to three channels, so the caller's Mat is
        // changed.
        if(mSource.channels() == 4) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_BGRA2BGR);
        }

        // Pixel-count thresholds: 4000×3000 (12,000,000) is scaled by 0.25 on each axis to
        // 1000×750; 2000×1500 (3,000,000) is halved to 1000×750; 1920×1080 equals 2,073,600, is
        // not above the limit, and stays full size.
        int area = mSource.rows() * mSource.cols();
        if(area > 3584000) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
            Log.d("YAPEDDD", "Perspective: UltraHD detected, will reduce the size of the image by 4 times");
        } else  if(area > 2073600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
            Log.d("YAPEDDD", "Perspective: FullHD detected, will reduce the size of the image by half");
        } else {
            // With no resize the preview shares the source object, so no separate copy exists to
            // free.
            mWorking = mSource;
        }

        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);

        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mMenu.setVisibility(View.VISIBLE);

        mDirIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.arrow_rb_40px));
        mModeIc.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.shadow_add_40px));
        mModeTitle.setText(R.string.emboss_add);
        setSelectedState(mMode, true);
        setSelectedState(mDir, false);

        mModeValue = 1;
        mType = 0;

        // Set while the listener is still detached (release clears it), so this does not render;
        // the explicit redraw further down draws the first preview.
        mPower.setProgress(1);

        mPower.setOnSeekBarChangeListener(this);
        // Press shows the untouched preview image and lift or cancel restores the filtered one;
        // returning true consumes the DOWN event so that the UP or CANCEL event still arrives.
        mShowOrigin.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.matToBitmap(mWorking, mCanvas);
                mContext.mImageView.invalidate();
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                redraw(mWorking, mCanvas);
            }

            return true;
        });

        redraw(mWorking, mCanvas);

        if(mContext.shouldShowIntro("FirstUseEmboss")) {
            mContext.runEmbossTutorial();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        redraw(mWorking, mCanvas);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void setSelectedState(View v, boolean selected) {
        if (v != null) {
            LinearLayout l = (LinearLayout)v;
            for(int idx = 0; idx < l.getChildCount(); ++idx) {
                View child = l.getChildAt(idx);

                if(child instanceof ImageView) {
                    if (v.isEnabled()) {
                        if(selected) {
                            ((ImageView) child).setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        } else {
                            ((ImageView) child).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        ((ImageView) child).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                } else if(child instanceof TextView) {
                    if (v.isEnabled()) {
                        ((TextView) child).setTextColor(getResources().getColor(R.color.white));
                    } else {
                        ((TextView) child).setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            }
        }
    }

    private void redraw(Mat source, Bitmap canvas) {
        baseRedraw(source, canvas, false);
    }

    private void baseRedraw(Mat source, Bitmap canvas, boolean full) {
        long start = System.currentTimeMillis();

        // The previous output is freed and a fresh clone made, so mFinal always matches the size
        // of the image being rendered: the preview here, the full source in getResult.
        if (mFinal != null) { mFinal.release(); }
        mFinal = source.clone();

        int level;
        // Maps slider progress to native strength: 0→2, 1→3, 2→5, 3→7.
        if(mPower.getProgress() == 0) {
            level = 2;
        } else {
            level = mPower.getProgress() * 2 + 1;
        }

        Emboss(source.getNativeObjAddr(), mFinal.getNativeObjAddr(), mType, mModeValue, level);
        Utils.matToBitmap(mFinal, canvas);

        Log.d("YAPEDDD", String.format(Locale.US, "Emboss, elapsed %d", System.currentTimeMillis() - start));
        // Confirm appears only at nonzero strength, even though progress 0 still renders with
        // level 2.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mImageView.invalidate();
    }

    public boolean isAllowConfirm() {
        return mPower.getProgress() > 0;
    }

    public int getType() {
        return mType;
    }

    /**
     * Renders the full-resolution source into a new bitmap, leaving the preview canvas untouched,
     * and hands mFinal to the caller without keeping a reference.
     */
    public Result getResult() {
        Mat x = mSource;
        Bitmap canvas = Bitmap.createBitmap(x.width(), x.height(), Bitmap.Config.ARGB_8888);

        baseRedraw(x, canvas, true);
        Mat result = mFinal;
        mFinal = null;
        return new Result(result, canvas);
    }

    public void release() {
        setVisibility(View.GONE);

        // Frees the downscaled copy only when it is a separate Mat, avoiding a second release of
        // the shared source.
        if(mWorking != mSource) { mWorking.release(); }
        mSource.release();
        mWorking = null;
        mSource = null;
        mCanvas = null;

        mShowOrigin.setOnTouchListener(null);
        mPower.setOnSeekBarChangeListener(null);
        mContext.mImageView.setCustomTouchListener(null);
        setVisibility(View.GONE);
    }
}
