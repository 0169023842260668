/*
 * Hosts the duo-tone filter panel: it takes a source image, shows a preview in the main activity's
 * image view, and re-renders the preview whenever a control changes. A dark-mode toggle, a
 * first-tone picker (three choices), a second-tone picker (four choices) and a strength slider
 * each update a field and then call apply. apply passes those fields and the slider value to the
 * native DuoTone routine, which writes into mFinal. mFinal is then copied into the bitmap the
 * image view already displays. initWith must run before any control is used, getResult hands the
 * rendered Mat to the caller, and release frees the source.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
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

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DuoToneTool extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Set in init by casting the constructor context, so this view can only be built inside a
     * MainActivity; its image view, menu, confirm and undo controls are driven directly.
     */
    private MainActivity mContext;
    private SeekBar mExp;
    /**
     * Destination Mat for the native call, cloned from the converted source so its size and type
     * match; getResult hands it over and clears this field.
     */
    private Mat mFinal;
    /**
     * The same bitmap instance is given to the image view in initWith, so later copies into it
     * change what is on screen without another setImage.
     */
    private Bitmap mCanvas = null;
    private Mat mSource = null;

    private View mDarkMode;
    private TextView mExpValue;

    private View mR1;
    private View mG1;
    private View mB1;

    private View mR2;
    private View mG2;
    private View mB2;
    private View mN;

    /**
     * Tone indices sent to native code: 0, 1 and 2 come from the R, G and B pickers of each row,
     * and 3 only from mN in the second row; the defaults match the R1 and G2 frames set in
     * initWith.
     */
    private boolean mIsDarkMode = false;
    private int mFirstTone = 0;
    private int mSecondTone = 1;

    public DuoToneTool(Context context) {
        this(context, null);
    }

    public DuoToneTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuoToneTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The layout must be inflated into this view before the findViewById lookups below, or
        // they return null.
        inflate(getContext(), R.layout.duo_tone_tools_view, this);
        mContext = (MainActivity)context;

        mDarkMode = findViewById(R.id.dark_mode);
        mDarkMode.setOnClickListener(v -> {
            // Flips the flag and then re-renders from the untouched source, so repeated toggles do
            // not stack effects.
            mIsDarkMode = !mIsDarkMode;
            setSelectedState(mDarkMode, mIsDarkMode);
            apply(mSource);
        });

        mExp = (SeekBar) findViewById(R.id.exp);
        mExpValue = (TextView) findViewById(R.id.exp_value);

        mR1 = findViewById(R.id.r1);
        mR1.setOnClickListener(v -> {
            // Each tone handler frames the tapped view, stores its index and re-renders from
            // mSource; the same pattern repeats for every picker below.
            setFirstTone(v);
            mFirstTone = 0;
            apply(mSource);
        });
        mG1 = findViewById(R.id.g1);
        mG1.setOnClickListener(v -> {
            setFirstTone(v);
            mFirstTone = 1;
            apply(mSource);
        });
        mB1 = findViewById(R.id.b1);
        mB1.setOnClickListener(v -> {
            setFirstTone(v);
            mFirstTone = 2;
            apply(mSource);
        });

        mR2 = findViewById(R.id.r2);
        mR2.setOnClickListener(v -> {
            setSecondTone(v);
            mSecondTone = 0;
            apply(mSource);
        });
        mG2 = findViewById(R.id.g2);
        mG2.setOnClickListener(v -> {
            setSecondTone(v);
            mSecondTone = 1;
            apply(mSource);
        });
        mB2 = findViewById(R.id.b2);
        mB2.setOnClickListener(v -> {
            setSecondTone(v);
            mSecondTone = 2;
            apply(mSource);
        });
        mN = findViewById(R.id.n2);
        mN.setOnClickListener(v -> {
            setSecondTone(v);
            mSecondTone = 3;
            apply(mSource);
        });
    }

    /**
     * Implemented in a native library; the Mats are passed as native object addresses, and the
     * last argument carries the dark-mode choice.
     */
    public native void DuoTone(long addrSource,
                               long finalDestination,
                               float ExposureLevel,
                               long firstTone,
                               long secondTone,
                               long differentMode);

    public void initWith(Mat source, final OpeningTool.Resolution resolution) {
        mSource = source;

        // The conversion is in place, so the caller's Mat itself becomes four-channel, and the
        // canvas and mFinal clone below take this converted form.
        if(mSource.channels() == 3) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGB2RGBA);
        }

        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mSource, mCanvas);

        mContext.mImageView.setImage(mCanvas);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mImageView.resetScaleAndCenter();
        mContext.mMenu.setVisibility(View.VISIBLE);
        // Cloned only after the channel conversion, so the native call always gets a source and
        // destination of the same type.
        mFinal = mSource.clone();

        // Selection state is reset on every initWith, so reopening the tool starts from R, G and
        // light mode rather than from the last session.
        mIsDarkMode = false;
        mFirstTone = 0;
        mSecondTone = 1;

        setSelectedState(mDarkMode, mIsDarkMode);
        setFirstTone(mR1);
        setSecondTone(mG2);

        // The listener is attached before setProgress so that the change to 5 runs
        // onProgressChanged and draws the first preview. A slider already at 5 is drawn directly.
        mExp.setOnSeekBarChangeListener(this);
        if (mExp.getProgress() == 5) {
            onProgressChanged(mExp, 5, false);
        } else {
            mExp.setProgress(5);
        }
        setVisibility(View.VISIBLE);

        if(mContext.shouldShowIntro("FirstUseDuoTone")) {
            mContext.runDouToneTutorial();
        }
    }

    protected void setFirstTone(View v) {
        mR1.setBackground(mR1 == v ? getResources().getDrawable(R.drawable.frame) : null);
        mG1.setBackground(mG1 == v ? getResources().getDrawable(R.drawable.frame) : null);
        mB1.setBackground(mB1 == v ? getResources().getDrawable(R.drawable.frame) : null);
    }

    protected void setSecondTone(View v) {
        mR2.setBackground(mR2 == v ? getResources().getDrawable(R.drawable.frame) : null);
        mG2.setBackground(mG2 == v ? getResources().getDrawable(R.drawable.frame) : null);
        mB2.setBackground(mB2 == v ? getResources().getDrawable(R.drawable.frame) : null);
        mN.setBackground(mN == v ? getResources().getDrawable(R.drawable.frame) : null);
    }

    protected void apply(Mat source) {
        long start = System.currentTimeMillis();
        // Read from the slider rather than from the listener's argument, so tone and mode clicks
        // also use the current strength; for example, progress 5 is passed as 5.0f.
        float steps = mExp.getProgress();

        DuoTone(source.getNativeObjAddr(),
                mFinal.getNativeObjAddr(),
                steps,
                mFirstTone,
                mSecondTone,
                mIsDarkMode ? 0 : 1);

        Log.d("YAPEDDD", String.format("Duo tone, elapsed %d", System.currentTimeMillis() - start));

        // Writes into the displayed bitmap, so invalidate alone is enough to show the new result.
        Utils.matToBitmap(mFinal, mCanvas);
        mContext.mImageView.invalidate();
        // Confirm is offered only when the slider is above zero; at progress 0 it is hidden.
        mContext.mConfirm.setVisibility(steps > 0f ? VISIBLE : GONE);
    }

    /**
     * Ownership of mFinal passes to the Result; clearing the field stops release from freeing a
     * Mat that the caller now holds.
     */
    public Result getResult() {
        Result result = new Result(mFinal, mCanvas);
        mFinal = null;
        return result;
    }

    /**
     * Detaches the slider listener and hides and unhooks the activity's undo button; the source
     * Mat, which is now four-channel after initWith, is released here too.
     */
    public void release() {
        setVisibility(View.GONE);

        mExp.setOnSeekBarChangeListener(null);
        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(View.GONE);

        if(mFinal != null) {
            mFinal.release();
        }
        mSource.release();

        mCanvas = null;
    }

    /**
     * Tints a control to show state: for a LinearLayout every ImageView child is tinted, and a
     * lone view is treated as an ImageView.
     */
    private void setSelectedState(View v, boolean selected) {
        if (v != null) {
            if (v instanceof LinearLayout) {
                for(int idx = 0; idx < ((LinearLayout) v).getChildCount(); ++idx) {
                    View child = ((LinearLayout) v).getChildAt(idx);

                    if(child instanceof ImageView) {
                        // A disabled control is grayed out whatever its selected state.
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
                        // Text labels never take the checked color; they are only white or gray,
                        // depending on whether the control is enabled.
                        if (v.isEnabled()) {
                            ((TextView) child).setTextColor(getResources().getColor(R.color.white));
                        } else {
                            ((TextView) child).setTextColor(getResources().getColor(R.color.dark_gray));
                        }
                    }
                }
            } else {
                // Any non-LinearLayout passed here must be an ImageView, or the cast throws
                // ClassCastException.
                if (v.isEnabled()) {
                    if(selected) {
                        ((ImageView)v).setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                    } else {
                        ((ImageView)v).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    ((ImageView)v).setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label is updated first, then the whole image is re-rendered on every progress step,
        // including steps made in code.
        mExpValue.setText(String.valueOf(progress));
        apply(mSource);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
