/*
 * A titled slider that keeps its own copy of the value in mValue, shows it in a text label and
 * passes drags to one EventListener. onProgressChanged reports a value only when it differs from
 * mValue. Because setValue updates mValue first, it moves the slider without firing onScroll.
 * Touch start and end are passed through so callers can mark the beginning and end of a drag.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.R;

public class OpacityBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener
{
    public interface EventListener
    {
        void onScroll(int value);
        void onStartTouch();
        void onEndTouch();
    }

    protected EventListener mListener = null;

    protected SeekBar mSeekBar = null;
    protected TextView mTitle = null;
    protected TextView mValueLabel = null;

    protected int mValue = 0;

    public OpacityBar(Context context) {
        this(context, null);
    }

    public OpacityBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpacityBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {

        inflate(getContext(), R.layout.opacity_bar, this);

        mTitle =  (TextView) findViewById(R.id.title);
        mValueLabel = (TextView) findViewById(R.id.value);
        mSeekBar = (SeekBar) findViewById(R.id.opacity_value);

        mSeekBar.setOnSeekBarChangeListener(this);

        // The stored value and the label start at 50, while the slider's own progress comes from
        // the layout. A later progress of 50 would therefore not be reported.
        mValue = (int)50;
        mValueLabel.setText(String.valueOf(50));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Repeats are skipped, so progress 50 after setValue(50) produces no onScroll.
        if (progress != mValue) {
            mValue = progress;

            mValueLabel.setText(String.valueOf(mValue));

            if (mListener != null)
                mListener.onScroll(mValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mListener != null)
            mListener.onStartTouch();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null)
            mListener.onEndTouch();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * mValue is set before setProgress so the onProgressChanged that follows sees no change and
     * stays silent.
     */
    public void setValue(int value) {
        mValue = value;
        mValueLabel.setText(String.valueOf(value));
        mSeekBar.setProgress(value);
    }

    /**
     * Returns the stored value rather than reading the slider.
     */
    public int getValue() {
        return mValue;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}
