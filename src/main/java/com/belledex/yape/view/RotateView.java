/*
 * Rotation and flip controls. Four buttons pass flip and rotate commands straight to an
 * EventListener. A scroll wheel adds a fine angle to mValue and reports the total angle after each
 * scroll. scroll wraps mValue around the range -45 to 45 and shows it with one decimal in
 * mRotationAngle. The reset button and setValue set the angle and label directly, without going
 * through scroll.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belledex.yape.R;

import java.util.Locale;

public class RotateView extends LinearLayout
{
    public interface EventListener
    {
        void vFlip();

        void hFlip();

        void rotateCw();

        void rotateCcw();

        void rotateByAngle(float angle);

        void resetAngle();
    }

    protected EventListener mListener = null;

    protected ImageView mFlipX;
    protected ImageView mFlipY;

    protected ImageView mRotateCw;
    protected ImageView mRotateCcw;

    protected ImageView mResetAngle;

    protected TextView mRotationAngle;
    protected HorizontalProgressWheelView mRotationView;

    /**
     * The current fine angle in degrees, which is the value sent with rotateByAngle.
     */
    protected float mValue = 0.0f;
    protected float mMinValue = -45.0f;
    protected float mMaxValue = 45.0f;

    /**
     * The wheel delta is divided by this, so a delta of 30 moves the angle by 2 degrees.
     */
    protected int ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 15;

    public RotateView(Context context) {
        this(context, null);
    }

    public RotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.rotate_view, this);

        mFlipX = (ImageView) findViewById(R.id.hflip);
        mFlipY = (ImageView) findViewById(R.id.vflip);

        mRotateCw = (ImageView) findViewById(R.id.rotate_cw);
        mRotateCcw = (ImageView) findViewById(R.id.rotate_ccw);

        mRotationAngle = (TextView) findViewById(R.id.rotation_angle);
        mRotationView = (HorizontalProgressWheelView) findViewById(R.id.rotation_wheel);
        mResetAngle = (ImageView) findViewById(R.id.reset_angle);

        mFlipX.setOnClickListener(view ->
        {
            if (mListener != null)
                mListener.hFlip();
        });

        mFlipY.setOnClickListener(view ->
        {
            if (mListener != null)
                mListener.vFlip();
        });

        mRotateCw.setOnClickListener(view ->
        {
            if (mListener != null)
                mListener.rotateCw();
        });

        mRotateCcw.setOnClickListener(view ->
        {
            if (mListener != null)
                mListener.rotateCcw();
        });

        mResetAngle.setOnClickListener(view ->
        {
            // Resets the local angle first, then tells the listener through resetAngle rather than
            // rotateByAngle.
            setValue(0.0f);
            if (mListener != null)
                mListener.resetAngle();
        });

        mRotationView.setMiddleLineColor(ContextCompat.getColor(getContext(), R.color.white));
        mRotationView.setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScroll(float delta, float count) {
                // The listener receives the total angle after wrapping, not the scroll delta.
                scroll(delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT);

                if (mListener != null)
                    mListener.rotateByAngle(mValue);
            }

            @Override
            public void onScrollEnd() {

            }
        });
    }

    /**
     * Past either limit the angle wraps by the range width of 90. For example, 44 plus 3 gives 47,
     * which becomes 47 - 45 - 45 = -43, and -44 minus 3 gives -47, which becomes 43.
     */
    protected void scroll(float distance) {

        mValue = mValue + distance;

        if (mValue < mMinValue)
            mValue = mValue + mMaxValue - mMinValue;
        else if (mValue > mMaxValue)
            mValue = mValue - mMaxValue + mMinValue;

        // The angle is formatted with the default locale, so the decimal separator follows the
        // device settings.
        mRotationAngle.setText(String.format(Locale.getDefault(), "%.1f°", mValue));
    }

    /**
     * Sets the angle and label as given, without wrapping and without notifying the listener.
     */
    public void setValue(float angle) {
        mRotationAngle.setText(String.format(Locale.getDefault(), "%.1f°", angle));
        mValue = angle;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}
