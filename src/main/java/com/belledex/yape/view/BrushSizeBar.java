/*
 * Labeled slider that maps a SeekBar's zero-based progress onto an arbitrary integer range by
 * adding an offset. It reports value changes, touch start and touch end to an EventListener. Call
 * setRange before setValue so that the offset and the maximum are in place.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.R;

public class BrushSizeBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public interface EventListener {
        void onScroll(int value);
        void onStartTouch();
        void onEndTouch();
    }

    protected EventListener mListener = null;
    protected SeekBar mSeekBar = null;
    protected TextView mTitle = null;
    protected int mValue = 0;
    protected int mMaxValue = 0;
    protected int mMinValue = 0;
    /**
     * Equals the range minimum; progress plus this shift gives the reported value.
     */
    protected int mShift = 0;

    public BrushSizeBar(Context context) {
        this(context, null);
    }

    public BrushSizeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushSizeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {

        inflate(getContext(), R.layout.brush_size_bar, this);

        mTitle = findViewById(R.id.title);
        mSeekBar = findViewById(R.id.brush_size_bar_value);
        mSeekBar.setOnSeekBarChangeListener(this);

        mValue = 0;
        mMaxValue = 100;

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean member) {

        // Fires onScroll only when the shifted value actually changes, which includes changes
        // caused by setValue as well as user drags.
        if (value + mShift != mValue) {
            mValue = value + mShift;
            if (mListener != null) mListener.onScroll(mValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if (mListener != null) mListener.onStartTouch();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (mListener != null) mListener.onEndTouch();
    }

    public void setProgressDrawable(int resID) {
        mSeekBar.setProgressDrawable(getResources().getDrawable(resID));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setRange(int minValue, int maxValue) {

        if (mMinValue == minValue && mMaxValue == maxValue)
            return;

        mMinValue = minValue;
        mMaxValue = maxValue;

        // Example: a range of 10 to 60 gives a SeekBar max of 50 and a shift of 10, so progress 0
        // reads as 10 and progress 50 reads as 60.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mShift = mMinValue;
    }

    public void setValue(int value) {

        // SeekBar clamps progress to 0..max, so reading it back keeps mValue inside the range;
        // with a range of 10 to 60, setValue(80) stores 60.
        mSeekBar.setProgress(value - mShift);
        mValue = mSeekBar.getProgress() + mShift;
    }

    public int getValue() {
        return mValue;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}
