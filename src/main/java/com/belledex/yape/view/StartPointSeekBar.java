/*
 * Custom horizontal seek bar whose range defaults to -100..100 and whose highlighted segment runs
 * from the position of value 0 to the thumb, so it grows either side of a zero point. The thumb
 * position is stored only as normalizedThumbValue in 0..1. screenToNormalized, normalizedToScreen,
 * valueToNormalized and normalizedToValue convert between that fraction, pixel x and the integer
 * value given to listeners. onTouchEvent follows one active pointer, moves the thumb through
 * trackTouchEvent, and brackets a drag with onStartTrackingTouch and onStopTrackingTouch, which
 * set isDragging and notify the listener. onDraw reads the same fraction to paint the track, range
 * and thumb.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belledex.yape.R;

public class StartPointSeekBar extends View {
    private static final int DEFAULT_BACKGROUND_COLOR = Color.GRAY;
    private static final int DEFAULT_RANGE_COLOR = Color.argb(0xFF, 0x33, 0xb5, 0xe5);
    private static final float DEFAULT_MIN_VALUE = -100f;
    private static final float DEFAULT_MAX_VALUE = 100f;

    /**
     * Sentinel for no tracked pointer.
     */
    public static final int INVALID_POINTER_ID = 255;

    /**
     * The mask and shift pull the pointer index out of the action word: for action 0x0106 the
     * index is (0x0106 & 0xff00) >> 8 = 1.
     */
    public static final int ACTION_POINTER_UP = 0x6,
            ACTION_POINTER_INDEX_MASK = 0xff00,
            ACTION_POINTER_INDEX_SHIFT = 8;

    /**
     * Shared by every instance; onDraw sets the color before each fill, so no color carries over
     * between bars.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Bitmap thumbImage = ((BitmapDrawable) getResources().getDrawable(R.drawable
            .seek_thumb_normal)).getBitmap();
    private final Bitmap thumbPressedImage = ((BitmapDrawable) getResources().getDrawable(R.drawable
            .seek_thumb_pressed)).getBitmap();
    private final float thumbWidth = thumbImage.getWidth();
    private final float thumbHalfWidth = 0.5f * thumbWidth;
    private final float thumbHalfHeight = 0.5f * thumbImage.getHeight();
    /**
     * The track is 0.3 of half the thumb height, so a 40 px tall thumb gives a 6 px line.
     */
    private final float lineHeight = 0.3f * thumbHalfHeight;
    /**
     * Insets the track by half a thumb on each side so the thumb bitmap stays fully inside the
     * view at both ends.
     */
    private final float padding = thumbHalfWidth;

    private final int defaultBackgroundColor;
    private final int defaultRangeColor;

    private double absoluteMinValue = DEFAULT_MIN_VALUE, absoluteMaxValue = DEFAULT_MAX_VALUE;

    /**
     * Thumb position as a fraction of the track, 0 at the left end and 1 at the right. Changing
     * the range does not touch it, so setAbsoluteMinMaxValue changes the reported value without
     * moving the thumb.
     */
    private double normalizedThumbValue = 0d;

    private boolean isThumbPressed;

    private float mDownMotionX;

    private boolean isDragging;

    private OnSeekBarChangeListener listener;

    /**
     * When false, only tracking start/stop and per-move callbacks are suppressed; the value on
     * touch-up is still reported.
     */
    private boolean notifyWhileDragging = true;

    /**
     * Pixels a move must exceed, from the down point, before a held thumb that is not yet dragging
     * starts a drag.
     */
    private int scaledTouchSlop;
    private int mActivePointerId = INVALID_POINTER_ID;

    {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultBackgroundColor = DEFAULT_BACKGROUND_COLOR;
        defaultRangeColor = getContext().getColor(R.color.colorAccent);

        scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setAbsoluteMinMaxValue(double minValue, double maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
    }

    public void setAbsMax(int aAbsMax){
        // Values below 1 are raised to 1, so setAbsMax(0) gives -1..1 and not a zero-width range.
        int absMinMax = Math.max(aAbsMax, 1);
        setAbsoluteMinMaxValue(-absMinMax, absMinMax);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Without a width constraint the bar asks for 200 px; otherwise it takes the whole offered
        // width.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Height is the thumb bitmap's height, reduced only if the parent offers less.
        int height = thumbImage.getHeight();
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled())
            return false;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Later events look the pointer up by id because pointer indices can shift as
                // fingers are added or lifted.
                mActivePointerId = event.getPointerId(event.getPointerCount() - 1);
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                mDownMotionX = event.getX(pointerIndex);

                isThumbPressed = evalPressedThumb(mDownMotionX);

                // A down that misses the thumb goes to View's default handling and does not move
                // the thumb.
                if (!isThumbPressed)
                    return super.onTouchEvent(event);

                setPressed(true);
                invalidate();
                // This sets isDragging at once, so later moves go straight to trackTouchEvent.
                onStartTrackingTouch();
                trackTouchEvent(event);

                attemptClaimDrag();

                break;
            case MotionEvent.ACTION_MOVE:
                if (isThumbPressed) {
                    if (isDragging) {
                        trackTouchEvent(event);
                    } else {
                        // Start dragging only once the touch slop has been crossed
                        final int pointerIndex2 = event.findPointerIndex(mActivePointerId);
                        final float x = event.getX(pointerIndex2);

                        // With a slop of 16 px, a move 20 px from the down point starts the drag,
                        // but 10 px does not.
                        if (Math.abs(x - mDownMotionX) > scaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                        }
                    }

                    // Reports the value on every move while the thumb is held, even if it did not
                    // change.
                    if (notifyWhileDragging && listener != null) {
                        listener.onOnSeekBarValueChange(this, normalizedToValue(normalizedThumbValue));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should
                    // be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }

                isThumbPressed = false;
                invalidate();
                // Touch-up always reports the final value, whatever notifyWhileDragging says.
                if (listener != null) {
                    listener.onOnSeekBarValueChange(this, normalizedToValue(normalizedThumbValue));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The new finger becomes the active pointer, and its x becomes the new reference
                // for the slop check.
                final int index = event.getActionIndex();
                mDownMotionX = event.getX(index);
                mActivePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                isThumbPressed = false;
                invalidate();
                break;
        }
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent event) {
        final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // Only two pointers are weighed: if index 0 lifted, index 1 takes over, otherwise
            // index 0 does.
            mDownMotionX = event.getX(newPointerIndex);
            mActivePointerId = event.getPointerId(newPointerIndex);
        }
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            // Keeps a scrolling parent from intercepting later moves, so the drag stays with this
            // bar.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Tracks a touch event according to the provided absolute bounds
     */
    private void trackTouchEvent(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(mActivePointerId);
        final float x = event.getX(pointerIndex);

        setNormalizedValue(screenToNormalized(x));
    }

    /**
     * Maps pixel x onto 0..1 across the padded track and clamps touches outside it to the ends:
     * for width 300 and padding 20, x = 160 gives (160 - 20) / 260 ≈ 0.54.
     */
    private double screenToNormalized(float screenCoord) {
        int width = getWidth();
        if (width <= 2 * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            double result = (screenCoord - padding) / (width- 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    private int normalizedToValue(double normalized) {
        // The cast truncates toward zero: with -100..100, 0.54 gives -100 + 108 = 8, and 0.397
        // gives -20.6, reported as -20.
        return (int)(absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue));
    }

    private double valueToNormalized(double value) {
        if (0.0 == absoluteMaxValue - absoluteMinValue) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Inverse of normalizedToValue, with no clamping; with -100..100, value 0 gives 0.5, the
        // centre of the bar.
        return (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * Sets the normalized thumb value, not below 0. The View will get invalidated when calling this method.
     *
     * @param value The new normalized value to set.
     */
    private void setNormalizedValue(double value) {
        // Only the lower bound is clamped here; screenToNormalized already keeps touch input at or
        // below 1.
        normalizedThumbValue = Math.max(0d, value);
        invalidate();
    }

    public void setProgress(double progress) {
        final double normalized = valueToNormalized(progress);
        // Out-of-range progress throws and is not clamped: with -100..100, setProgress(150) gives
        // 1.25 and fails. No listener is notified on success either.
        if (normalized > 1d || normalized < 0d)
            throw new IllegalArgumentException("Value should be in the middle of max and min value");

        this.normalizedThumbValue = normalized;
        this.invalidate();
    }

    public int getMax() {
        // Span of the range, e.g. 200 for -100..100, not its largest value.
        return (int) (absoluteMaxValue - absoluteMinValue);
    }

    void onStartTrackingTouch() {
        isDragging = true;
        if (notifyWhileDragging) {
            if (listener != null) {
                listener.onStartTrackingTouch(this);
            }
        }
    }

    void onStopTrackingTouch() {
        isDragging = false;
        if (notifyWhileDragging) {
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
        }
    }

    /**
     * Decides whether the thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return true if the thumb has been touched, false otherwise.
     */
    private boolean evalPressedThumb(float touchX) {
        return isInThumbRange(touchX, normalizedThumbValue);
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the thumb area of the specified value.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @param normalizedValue     The normalized value of the thumb to check
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isInThumbRange(float touchX, double normalizedValue) {
        // The hit zone reaches half a thumb width to either side of the thumb centre.
        return Math.abs(touchX - normalizedToScreen(normalizedValue)) <= thumbHalfWidth;
    }

    /**
     * Converts a normalized value to a screen x-coordinate.
     *
     * @param normalizedValue value to convert
     * @return position on the screen
     */
    private float normalizedToScreen(double normalizedValue) {
        return (float) (padding + normalizedValue * (getWidth() - 2 * padding));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw seek bar background line
        final RectF rect = new RectF(padding,
                0.5f * (getHeight() - lineHeight), getWidth()
                - padding,
                0.5f * (getHeight() + lineHeight));
        paint.setColor(defaultBackgroundColor);
        canvas.drawRect(rect, paint);

        // Orders the two ends so the range rectangle keeps left below right whether the thumb is
        // right or left of zero; top and bottom stay those of the track.
        if (normalizedToScreen(valueToNormalized(0)) < normalizedToScreen(normalizedThumbValue)) {
            rect.left = normalizedToScreen(valueToNormalized(0));
            rect.right = normalizedToScreen(normalizedThumbValue);
        } else {
            rect.right = normalizedToScreen(valueToNormalized(0));
            rect.left = normalizedToScreen(normalizedThumbValue);
        }
        paint.setColor(defaultRangeColor);
        canvas.drawRect(rect, paint);

        // draw thumb
        drawThumb(normalizedToScreen(normalizedThumbValue), isThumbPressed, canvas);
    }

    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // Centres the bitmap on the thumb x and on the view's vertical middle, using the pressed
        // image while the thumb is held.
        canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord
                - thumbHalfWidth, 0.5f * getHeight() - thumbHalfHeight, paint);
    }

    public interface OnSeekBarChangeListener {
        void onStartTrackingTouch(StartPointSeekBar bar);

        void onOnSeekBarValueChange(StartPointSeekBar bar, int value);

        void onStopTrackingTouch(StartPointSeekBar bar);
    }


}
