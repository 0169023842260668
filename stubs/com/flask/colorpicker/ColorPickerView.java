// Stand-in for the flask ColorPicker library: a colour wheel made of small circles in rings.
// The angle gives the hue, the distance from the centre the saturation, and a separate lightness
// value (set from the dialog's slider) the brightness. A touch picks the nearest circle.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the circle wheel and keeps the selected hue, saturation, lightness and alpha, running one
 * Runnable after each touch or lightness change; the dialog builder uses that Runnable to keep its
 * lightness slider in step, where the library's view links to slider views through its own
 * setters.
 */
public class ColorPickerView extends View {
    /** How the wheel is drawn; CIRCLE (small circles in rings) is the only one. */
    public enum WHEEL_TYPE {
        /**
         * The library also offers a FLOWER wheel; this stub has no value but CIRCLE.
         */
        CIRCLE
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mHsv = new float[3];
    private int mDensity = 10;
    private float mHue;
    private float mSaturation;
    private float mLightness = 1f;
    private int mAlpha = 255;
    private Runnable mOnColorChanged;
    /** Circle centres (x, y) and their hue and saturation, rebuilt on size or density changes. */
    private float[] mCells = new float[0];
    private float mCellRadius;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The number of rings, counting the centre. */
    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        buildCells();
        invalidate();
    }

    /** Starts at this colour: hue, saturation, lightness and alpha are all taken from it. */
    public void setInitialColor(int color) {
        Color.colorToHSV(color, mHsv);
        mHue = mHsv[0];
        mSaturation = mHsv[1];
        mLightness = mHsv[2];
        mAlpha = Color.alpha(color);
        invalidate();
    }

    public void setLightness(float lightness) {
        mLightness = Math.max(0f, Math.min(1f, lightness));
        invalidate();
        if (mOnColorChanged != null) {
            mOnColorChanged.run();
        }
    }

    public float getLightness() {
        return mLightness;
    }

    /** The selected hue and saturation at full lightness. */
    public int getFullLightnessColor() {
        return Color.HSVToColor(new float[]{mHue, mSaturation, 1f});
    }

    public int getSelectedColor() {
        return Color.HSVToColor(mAlpha, new float[]{mHue, mSaturation, mLightness});
    }

    public void setOnColorChanged(Runnable onColorChanged) {
        mOnColorChanged = onColorChanged;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = h;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            h = w;
        }
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildCells();
    }

    private float maxRadius() {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        return size / 2f;
    }

    private void buildCells() {
        float outer = maxRadius();
        if (outer <= 0) {
            mCells = new float[0];
            return;
        }
        float step = outer / (mDensity - 0.5f);
        mCellRadius = step * 0.45f;
        float cx = getPaddingLeft() + outer;
        float cy = getPaddingTop() + outer;
        int count = 1;
        for (int i = 1; i < mDensity; i++) {
            count += Math.round(2 * Math.PI * i);
        }
        mCells = new float[count * 4];
        int k = 0;
        for (int i = 0; i < mDensity; i++) {
            int n = i == 0 ? 1 : (int) Math.round(2 * Math.PI * i);
            float r = i * step;
            float sat = (float) i / (mDensity - 1);
            for (int j = 0; j < n; j++) {
                float hue = 360f * j / n;
                double a = Math.toRadians(hue);
                mCells[k++] = cx + (float) (r * Math.cos(a));
                mCells[k++] = cy - (float) (r * Math.sin(a));
                mCells[k++] = hue;
                mCells[k++] = sat;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float outer = maxRadius();
        if (outer <= 0 || mCells.length == 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < mCells.length; k += 4) {
            mPaint.setColor(Color.HSVToColor(new float[]{mCells[k + 2], mCells[k + 3], mLightness}));
            canvas.drawCircle(mCells[k], mCells[k + 1], mCellRadius, mPaint);
        }
        // The marker sits at the selected hue and saturation.
        float step = outer / (mDensity - 0.5f);
        float r = mSaturation * (mDensity - 1) * step;
        double a = Math.toRadians(mHue);
        float x = getPaddingLeft() + outer + (float) (r * Math.cos(a));
        float y = getPaddingTop() + outer - (float) (r * Math.sin(a));
        mPaint.setColor(getSelectedColor() | 0xFF000000);
        canvas.drawCircle(x, y, mCellRadius * 1.6f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCellRadius * 0.3f);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, mCellRadius * 1.6f, mPaint);
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, mCellRadius * 1.9f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (mCells.length == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int k = 0; k < mCells.length; k += 4) {
            float dx = mCells[k] - event.getX();
            float dy = mCells[k + 1] - event.getY();
            float d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }
        mHue = mCells[best + 2];
        mSaturation = mCells[best + 3];
        invalidate();
        if (mOnColorChanged != null) {
            mOnColorChanged.run();
        }
        return true;
    }
}
