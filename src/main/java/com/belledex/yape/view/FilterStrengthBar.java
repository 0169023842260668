/*
 * Wraps a SeekBar inflated from a layout and reports its progress to an EventListener. The last
 * value is kept in mValue so that a repeated value is not reported twice. setEnabled greys the bar
 * and blocks dragging instead of disabling the view.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.belledex.yape.R;

public class FilterStrengthBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public interface EventListener {
        void onScroll(int value);
    }

    protected SeekBar mSeekBar = null;
    protected EventListener mListener = null;
    protected int mValue = 0;

    public FilterStrengthBar(Context context) {
        this(context,null);
    }

    public FilterStrengthBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterStrengthBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.filter_strength_bar, this);
        mSeekBar = (SeekBar) findViewById(R.id.filter_strength);
        mSeekBar.setOnSeekBarChangeListener(this);
        mValue = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic changes reach the listener too, unless they equal
        // mValue.
        if (progress != mValue) {
            mValue = progress;
            if (mListener != null)
                mListener.onScroll(progress);
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override public void onStopTrackingTouch(SeekBar seekBar) { }

    public void setProgressDrawable(int resId) {
        mSeekBar.setProgressDrawable(getResources().getDrawable(resId));
    }

    public void setValueRange(int maxValue) {
        mSeekBar.setMax(maxValue);
    }

    public void setValue(int value) {
        mSeekBar.setProgress(value);
        // mValue is updated after setProgress, so any callback raised during setProgress still
        // compares against the previous value.
        mValue = value;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == true) {
            mSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            mSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            mSeekBar.setOnTouchListener(null);
        } else {
            mSeekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            mSeekBar.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            // When disabled, a touch listener returning true consumes every touch before the
            // SeekBar sees it, so the thumb cannot move. Enabling removes that listener. Both
            // branches tint the track and thumb with SRC_ATOP.
            mSeekBar.setOnTouchListener((v, event) -> true);
        }
    }

    public int getValue() {
        return mValue;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

}
