/*
 * Draws evenly spaced ticks that are shifted by the total dragged distance, so they seem to move
 * with the finger, under a fixed middle line. Touch handling turns horizontal finger movement into
 * start, step and end calls to the listener. It keeps a running total that onDraw also reads. The
 * view holds no value or range of its own.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ruler of short ticks that scrolls sideways under the finger, with a fixed line in the middle.
 * It reports the drag in pixels; callers turn pixels into their own units.
 */
public class HorizontalProgressWheelView extends View {

    public interface ScrollingListener {
        void onScrollStart();

        /**
         * delta is the last step in pixels, positive when the ruler moves left; totalDistance is
         * the sum of all steps since the view was created.
         */
        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }

    private ScrollingListener mScrollingListener;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMiddleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * X of the last handled event. Reset on each down so a new drag does not jump by the gap since
     * the previous one.
     */
    private float mLastTouchedX;
    /**
     * True from the first non-zero move until up or cancel, so a tap without movement sends
     * neither start nor end.
     */
    private boolean mScrollStarted;
    /**
     * Never reset. Dragging the finger right lowers it: a 10 px move to the right subtracts 10.
     */
    private float mTotalScrollDistance;
    private final float mLineSpacing;
    private final float mLineHeight;

    public HorizontalProgressWheelView(Context context) {
        this(context, null);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;
        // 8 dp between ticks, for example 24 px at density 3.
        mLineSpacing = 8 * density;
        mLineHeight = 16 * density;

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(2 * density);
        mLinePaint.setColor(Color.LTGRAY);

        mMiddleLinePaint.setStyle(Paint.Style.STROKE);
        mMiddleLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mMiddleLinePaint.setStrokeWidth(3 * density);
        mMiddleLinePaint.setColor(Color.WHITE);
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        mScrollingListener = scrollingListener;
    }

    /**
     * Invalidates so the new colour shows at once.
     */
    public void setMiddleLineColor(int middleLineColor) {
        mMiddleLinePaint.setColor(middleLineColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchedX = event.getX();
                // A sideways drag belongs to the wheel, not to a scrolling parent.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Finger movement since the last event, positive to the right.
                float distance = event.getX() - mLastTouchedX;
                if (distance != 0) {
                    if (!mScrollStarted) {
                        mScrollStarted = true;
                        if (mScrollingListener != null)
                            mScrollingListener.onScrollStart();
                    }
                    mLastTouchedX = event.getX();
                    // The sign is flipped, so a finger moving right 10 px reports delta -10 and
                    // lowers the total by 10.
                    mTotalScrollDistance -= distance;
                    invalidate();
                    if (mScrollingListener != null)
                        mScrollingListener.onScroll(-distance, mTotalScrollDistance);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // End is sent only if a start was sent.
                if (mScrollStarted) {
                    mScrollStarted = false;
                    if (mScrollingListener != null)
                        mScrollingListener.onScrollEnd();
                }
                break;
        }
        // Returning true on down is what makes the move and up events arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (width <= 0)
            return;

        // The ticks move with the finger: the offset is the scrolled distance within one spacing.
        float offset = mTotalScrollDistance % mLineSpacing;
        // Java's % keeps the dividend's sign: a total of -20 with 24 px spacing gives -20, and
        // adding the spacing gives 4, so the offset lies in [0, spacing).
        if (offset < 0)
            offset += mLineSpacing;
        int baseAlpha = Color.alpha(mLinePaint.getColor());
        // Starts one offset left of the padding and steps by the spacing; the first position is
        // skipped whenever the offset is positive. As the total grows, the offset grows and the
        // ticks slide left.
        for (float x = left - offset; x <= left + width; x += mLineSpacing) {
            if (x < left)
                continue;
            // Ticks fade out towards both ends.
            float fromCenter = Math.abs(x - (left + width / 2f)) / (width / 2f);
            // Alpha falls linearly from the centre: a tick a quarter-width from the middle has
            // fromCenter 0.5, so it gets half the base alpha (127 of 255).
            mLinePaint.setAlpha((int) (baseAlpha * Math.max(0f, 1f - fromCenter)));
            // Ticks are half the middle line's height.
            float half = mLineHeight / 4f;
            canvas.drawLine(x, centerY - half, x, centerY + half, mLinePaint);
        }
        // Restores the unfaded alpha so the next draw reads the right base value.
        mLinePaint.setAlpha(baseAlpha);

        float middleX = left + width / 2f;
        canvas.drawLine(middleX, centerY - mLineHeight / 2f, middleX, centerY + mLineHeight / 2f, mMiddleLinePaint);
    }
}
