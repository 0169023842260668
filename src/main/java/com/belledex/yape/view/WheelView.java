/*
 * A compound control that inflates a layout with a value label, a seek bar, a group of discrete
 * buttons and two tool icons, and keeps an integer value within a configurable range. The seek
 * bar's progress starts at zero, so mShift converts between progress and value in both directions.
 * User changes from either selector update mValue and reach the registered EventListener as
 * onScroll calls, with touch start and end reported separately. The two icons switch mask-editing
 * modes on the hosting MainActivity's image view and show or hide its brush-size bar, so the
 * Context passed in must be a MainActivity.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;

import java.util.Locale;

import org.opencv.core.Scalar;

public class WheelView extends RelativeLayout{
    public enum SelectorType {
        Continious,
        Discrete
    }

    protected int mValue = 0;
    protected int mMaxValue = 0;
    protected int mMinValue = 0;
    /**
     * Offset added to seek bar progress to get the value; setValueRange sets it to mMinValue. For
     * a range of -50..50 the seek bar max is 100, and value -20 sits at progress 30.
     */
    protected int mShift = 0;

    protected ImageView mIcon;
    protected ImageView mEraser;
    protected TextView mTextView;
    protected SeekBar mSeekBar;
    protected LinearLayout mContiniousSelector;
    protected SingleSelectGroup mDiscreteSelector;

    protected SelectorType mSelectorType = SelectorType.Continious;

    public interface EventListener{
        void onScrollStart();
        void onScroll(float value);
        void onScrollEnd();
    }

    protected EventListener mListener = null;

    protected MainActivity mContext;
    /**
     * Icon whose tool is active, or null when neither is; the click handlers compare against it so
     * a second tap on the same icon turns the tool off.
     */
    protected ImageView mCurrentTool = null;

    public WheelView(Context context) {
        this(context,null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context)
    {
        // Inflation must come first, because initListeners looks up the child views from this
        // layout.
        inflate(getContext(), R.layout.wheel_view, this);
        initListeners();
        mContext = (MainActivity)context;
        mValue = 0;
        setValueText(mValue);
        mDiscreteSelector.clearCheck();
    }

    void initListeners()
    {
        mTextView = findViewById(R.id.text_view);

        mEraser = findViewById(R.id.eraser);
        mEraser.setOnClickListener(v-> {
            if (mCurrentTool == mEraser)
                resetTools();
            else
                setTool(mEraser);
        });

        mIcon = findViewById(R.id.icon);
        mIcon.setOnClickListener(v-> {
            // The icon acts as a tool button only while the eraser is shown, which
            // setPartEditEnabled(true) controls.
            if (mEraser.getVisibility()!=VISIBLE)
                return;
            if (mCurrentTool == mIcon)
                resetTools();
            else
                setTool(mIcon);
        });

        mSeekBar = findViewById(R.id.wheel_value);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // When setValue calls setProgress, mValue already holds the new value, so this
                // callback does not call setValue again. The listener still receives onScroll.
                int value = progress + mShift;
                if (mValue != value)
                    setValue(value);
                if (mListener != null)
                    mListener.onScroll(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onScrollStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onScrollEnd();
            }
        });

        mContiniousSelector = findViewById(R.id.continious_selector);

        mDiscreteSelector = findViewById(R.id.discrete_selector);
        mDiscreteSelector.setOnCheckedChangeListener(new SingleSelectGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectGroup group, int checkedId) {
                // The value range is split evenly between the selector's buttons
                int step = (mMaxValue - mMinValue) / (group.getChildCount() - 1);
                // With a range of 0..100 and six children, step is 100/5 = 20, and checking z3
                // gives 0 + 3*20 = 60. An id that matches no button leaves index 0, which gives
                // mMinValue. Integer division drops any remainder.
                int index = 0;
                if (checkedId == R.id.z1)
                    index = 1;
                else
                if (checkedId == R.id.z2)
                    index = 2;
                else
                if (checkedId == R.id.z3)
                    index = 3;
                else
                if (checkedId == R.id.z4)
                    index = 4;
                else
                if (checkedId == R.id.z5)
                    index = 5;
                else
                if (checkedId == R.id.z6)
                    index = 6;
                // Only mValue changes here; the seek bar and the text label keep their previous
                // state.
                mValue = mMinValue + index * step;
                if (mListener != null)
                    mListener.onScroll(mValue);
            }

            @Override
            public void onCheckedCancelled(SingleSelectGroup group) {
                // Clearing the selection returns the value to the bottom of the range.
                mValue = mMinValue;
                if (mListener != null)
                    mListener.onScroll(mValue);
            }
        });
        mContiniousSelector.setVisibility(View.VISIBLE);
        mDiscreteSelector.setVisibility(View.GONE);
    }

    public void setSelectorType(SelectorType type)
    {
        mSelectorType = type;
        // Exactly one of the two selectors is visible at a time.
        mContiniousSelector.setVisibility(mSelectorType == SelectorType.Continious ? View.VISIBLE : View.GONE);
        mDiscreteSelector.setVisibility(mSelectorType == SelectorType.Discrete ? View.VISIBLE : View.GONE);
    }

    protected void setSelectedState( ImageView mImageView,  boolean selected)
    {
        // A disabled icon is always drawn grey, whatever its selected state.
        if (mImageView.isEnabled()) {
            if (selected)
                mImageView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
            else
                mImageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        } else
            mImageView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
    }

    protected void setTool( ImageView view)
    {
        if (view == mEraser) {
            // The eraser icon sets a mask colour and Brush mode. The other icon selects Eraser
            // mode and leaves the colour unchanged.
            mContext.mImageView.setMaskColor(new Scalar(1, 1, 1, 0));
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
            setSelectedState(mEraser, true);
            setSelectedState(mIcon, false);
        }
        else {
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
            setSelectedState(mEraser, false);
            setSelectedState(mIcon, true);
        }
        mCurrentTool = view;
        // Both tools turn on mask editing and foreground updates; resetTools turns them off again.
        mContext.mImageView.setMaskEditEnabled(true);
        mContext.mImageView.setForegroundUpdateEnabled(true);
        mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
    }

    public void resetTools()
    {
        // Undoes setTool: no icon is highlighted, the brush bar is hidden and the image view
        // returns to Mode.None.
        mCurrentTool = null;
        setSelectedState(mIcon, false);
        setSelectedState(mEraser, false);
        mContext.mBrushSizeBar.setVisibility(View.GONE);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
    }

    public void setPartEditEnabled(boolean enabled)
    {
        mEraser.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled)
            if (mContext.shouldShowIntro("FirstUsePartEdit"))
                mContext.runPartEditTutorial();
    }

    public void setIconResource(int id){
        // A resource id of 0 hides the icon instead of loading an image.
        if (id == 0) {
            mIcon.setVisibility(View.GONE);
        }
        else
        {
            mIcon.setImageResource(id);
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setProgressDrawable(int id){
        mSeekBar.setProgressDrawable(getResources().getDrawable(id));
    }

    public void setValueRange(int min, int max) {
        // An unchanged range returns early. mValue is not clamped to a new range.
        if (mMinValue == min && mMaxValue == max)
            return;
        mMinValue = min;
        mMaxValue = max;
        // The seek bar spans max - min steps, so 10..60 gives max 50.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mShift = mMinValue;
    }

    protected void setValueText(int value)
    {
        String s = String.format(Locale.getDefault(), "%d", value);
        mTextView.setText(s);
    }

    public void setValue(int value) {
        mValue = value;
        mSeekBar.setProgress(mValue - mShift);
        setValueText(mValue);
        // Reaching the minimum clears any checked discrete button, matching the
        // cancelled-selection state.
        if (mValue == mMinValue)
            mDiscreteSelector.clearCheck();
    }

    public int getValue() {
        return mValue;
    }

    public void reset() {
        // reset stores 0, not mMinValue, and does not move the seek bar; it updates only the
        // label, the discrete selection and the listener.
        mValue = 0;
        mDiscreteSelector.clearCheck();
        setValueText(mValue);
        if (mListener != null)
            mListener.onScroll(mValue);
    }

    public void setListener(EventListener listener){
        mListener = listener;
    }
}
