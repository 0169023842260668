/*
 * Builds a dialog layout in code around one HSV array that the hue/saturation field, the
 * brightness slider and the optional alpha slider all write to. Each change goes through
 * updateColor, which repaints the swatch and the field from that array. getColor combines the
 * array with mAlpha into an ARGB int when OK is pressed. The protected constructor lets a subclass
 * add the alpha slider.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.R;

/**
 * Colour picker built in code: a hue (across) by saturation (down) field, a brightness slider and
 * a swatch of the result. OK reports an opaque colour to the listener.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Hue 0..360, saturation and value 0..1.
     */
    protected final float[] mHsv = new float[3];
    /**
     * Stays 255 unless withAlpha is set, so the public constructor reports a fully opaque colour
     * whatever alpha initialColor had.
     */
    protected int mAlpha = 255;
    protected final View mSwatch;
    private final HueSaturationView mField;

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        this(context, initialColor, false, listener);
    }

    protected ColorPickerDialog(Context context, int initialColor, boolean withAlpha,
                                OnColorSelectedListener listener) {
        super(context);

        // Filled before any view is built, because the brightness slider and the field's marker
        // take their starting positions from it.
        Color.colorToHSV(initialColor, mHsv);
        if (withAlpha)
            mAlpha = Color.alpha(initialColor);

        float density = context.getResources().getDisplayMetrics().density;
        // Base spacing in pixels: 16 dp, for example 32 px at density 2.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        mField = new HueSaturationView(context);
        root.addView(mField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (180 * density)));

        root.addView(label(context, R.string.tool_brightness));
        // The slider runs 0..100 and maps onto value 0..1: progress 40 sets mHsv[2] to 0.4, and a
        // starting value of 0.734 shows as 73.
        root.addView(slider(context, 100, Math.round(mHsv[2] * 100), progress -> {
            mHsv[2] = progress / 100f;
            updateColor();
        }));

        if (withAlpha) {
            root.addView(label(context, R.string.alpha_title));
            // Alpha is taken directly from the 0..255 progress.
            root.addView(slider(context, 255, mAlpha, progress -> {
                mAlpha = progress;
                updateColor();
            }));
        }

        mSwatch = new View(context);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * density));
        swatchParams.topMargin = pad / 2;
        root.addView(mSwatch, swatchParams);

        setView(root);
        // The colour is read when OK is clicked, so it reflects the last touch or slider move; a
        // null listener just lets the dialog close.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> {
            if (listener != null)
                listener.onColorSelected(getColor());
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> {});

        // Paints the swatch with the initial colour before any input arrives. It must come after
        // mField and mSwatch are assigned, because updateColor uses both.
        updateColor();
    }

    /**
     * For example, HSV {0, 1, 1} with alpha 255 gives opaque red.
     */
    protected int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    /**
     * invalidate only schedules a redraw; the field reads mHsv again in onDraw.
     */
    private void updateColor() {
        mSwatch.setBackgroundColor(getColor());
        mField.invalidate();
    }

    private interface ProgressListener {
        void onProgress(int progress);
    }

    private static TextView label(Context context, int stringId) {
        TextView tv = new TextView(context);
        tv.setText(stringId);
        tv.setPadding(0, (int) (8 * context.getResources().getDisplayMetrics().density), 0, 0);
        return tv;
    }

    /**
     * Only changes made by the user reach the listener, so setting the progress in code never
     * writes back into the colour.
     */
    private static SeekBar slider(Context context, int max, int progress, ProgressListener listener) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser)
                    listener.onProgress(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    /**
     * Hue runs left to right, saturation from full at the top to none at the bottom; the field is
     * darkened by the chosen brightness. A ring marks the current colour.
     */
    private class HueSaturationView extends View {
        private final Paint mHuePaint = new Paint();
        private final Paint mSaturationPaint = new Paint();
        private final Paint mShadePaint = new Paint();
        private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HueSaturationView(Context context) {
            super(context);
            mMarkerPaint.setStyle(Paint.Style.STROKE);
            mMarkerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * The gradients depend on the view's size, so they are rebuilt here. Seven stops at 0, 60
         * … 360 degrees put red at both ends. The saturation layer runs from transparent at the
         * top to white at the bottom.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            mHuePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
            mSaturationPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.WHITE,
                    Shader.TileMode.CLAMP));
        }

        /**
         * Layers are hue, then a white wash (less saturation lower down), then black at alpha (1 -
         * value) * 255; value 0.25 gives alpha 191.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0, 0, w, h, mHuePaint);
            canvas.drawRect(0, 0, w, h, mSaturationPaint);
            mShadePaint.setColor(Color.argb(Math.round((1f - mHsv[2]) * 255), 0, 0, 0));
            canvas.drawRect(0, 0, w, h, mShadePaint);

            // Inverts the touch mapping: hue 180 on a 300 px width gives x 150, and saturation 0.8
            // on a 360 px height gives y 72.
            float x = mHsv[0] / 360f * w;
            float y = (1f - mHsv[1]) * h;
            // Black ring on a bright field, white once value is 0.5 or less, to keep contrast.
            mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, mMarkerPaint);
        }

        /**
         * Down and move both set the colour. Coordinates are clamped so a drag outside the view
         * pins to its edge, and hue is capped just below 360. Math.max(1, …) avoids dividing by
         * zero on an unlaid view. Always returning true keeps the rest of the gesture coming here.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // Stops a parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                float x = Math.max(0f, Math.min(event.getX(), getWidth()));
                float y = Math.max(0f, Math.min(event.getY(), getHeight()));
                mHsv[0] = Math.min(359.9f, x / Math.max(1, getWidth()) * 360f);
                mHsv[1] = 1f - y / Math.max(1, getHeight());
                updateColor();
            }
            return true;
        }
    }
}
