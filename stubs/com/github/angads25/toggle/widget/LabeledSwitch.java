// Stand-in for the angads25 Toggle library: a switch drawn as a rounded track with an ON/OFF
// label and a round thumb. A click flips it and tells the OnToggledListener.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    private static final int COLOR_ON = Color.parseColor("#3F51B5");
    private static final int COLOR_OFF = Color.parseColor("#BDBDBD");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private final float mDensity;

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        // The attrs go only to the superclass, and none of the library's own attributes are read.
        // Colours and the ON/OFF text are fixed here, while the library lets XML set them.
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(72 * mDensity), widthMeasureSpec),
                resolveSize(Math.round(30 * mDensity), heightMeasureSpec));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            // The thumb jumps to its new side at once, where the library slides it with an
            // animation.
            isOn = !isOn;
            invalidate();
            if (onToggledListener != null) {
                onToggledListener.onSwitched(this, isOn);
            }
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2;
        mTrack.set(left, top, left + w, top + h);
        int alpha = isEnabled() ? 255 : 100;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isOn ? COLOR_ON : COLOR_OFF);
        mPaint.setAlpha(alpha);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float inset = h * 0.1f;
        float thumbR = radius - inset;
        float thumbX = isOn ? left + w - radius : left + radius;
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(thumbX, top + radius, thumbR, mPaint);

        // The label sits on the side the thumb is not on.
        mPaint.setTextSize(h * 0.4f);
        float textX = isOn ? left + (w - 2 * radius) / 2 + inset : left + 2 * radius + (w - 2 * radius) / 2 - inset;
        float textY = top + radius - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(isOn ? "ON" : "OFF", textX, textY, mPaint);
    }
}
