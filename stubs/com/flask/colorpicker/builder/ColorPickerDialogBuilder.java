// Stand-in for the flask ColorPicker library: builds an AlertDialog holding a ColorPickerView and
// a lightness slider. The positive button reports the chosen colour to its listener.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.flask.colorpicker.ColorPickerView;

/**
 * Builds an AlertDialog around a ColorPickerView and an inner lightness slider, which redraws
 * through the view's change callback; only a positive button can be set, unlike the library, which
 * also has a negative button.
 */
public class ColorPickerDialogBuilder {
    private final Context mContext;
    private String mTitle;
    private int mInitialColor = Color.WHITE;
    private int mDensity = 10;
    private CharSequence mPositiveText;
    private ColorPickerClickListener mPositiveListener;

    private ColorPickerDialogBuilder(Context context) {
        mContext = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        mInitialColor = initialColor;
        return this;
    }

    /**
     * CIRCLE is the only wheel type, and the one the picker always draws.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        // The argument is ignored here, while in the library it chooses how the wheel is drawn.
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        mDensity = density;
        return this;
    }

    /**
     * Only a lightness slider under the wheel, no alpha slider. The stand-in never shows an alpha
     * slider, so the colour keeps the initial colour's alpha.
     */
    public ColorPickerDialogBuilder lightnessSliderOnly() {
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener onClickListener) {
        mPositiveText = text;
        mPositiveListener = onClickListener;
        return this;
    }

    public AlertDialog build() {
        float density = mContext.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        ColorPickerView picker = new ColorPickerView(mContext);
        picker.setDensity(mDensity);
        picker.setInitialColor(mInitialColor);
        LightnessSlider slider = new LightnessSlider(mContext, picker);
        picker.setOnColorChanged(slider::invalidate);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(picker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(36 * density));
        sliderParams.topMargin = pad;
        layout.addView(slider, sliderParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setView(layout);
        if (mPositiveText != null) {
            builder.setPositiveButton(mPositiveText, (dialog, which) -> {
                if (mPositiveListener != null) {
                    int color = picker.getSelectedColor();
                    // allColors holds only the one chosen colour; the library fills it with the
                    // colour of each of its picker slots.
                    mPositiveListener.onClick(dialog, color, new Integer[]{color});
                }
            });
        }
        return builder.create();
    }

    /**
     * A bar from black to the wheel's selected colour at full lightness; dragging sets the wheel's
     * lightness.
     */
    private static class LightnessSlider extends View {
        private final ColorPickerView mPicker;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mBar = new RectF();

        LightnessSlider(Context context, ColorPickerView picker) {
            super(context);
            mPicker = picker;
        }

        private float handleRadius() {
            return getHeight() / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = handleRadius();
            if (getWidth() <= 2 * r) {
                return;
            }
            float cy = getHeight() / 2f;
            mBar.set(r, cy - r / 2, getWidth() - r, cy + r / 2);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0,
                    Color.BLACK, mPicker.getFullLightnessColor(), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(mBar, r / 2, r / 2, mPaint);
            mPaint.setShader(null);

            float x = mBar.left + mPicker.getLightness() * mBar.width();
            mPaint.setColor(mPicker.getSelectedColor() | 0xFF000000);
            canvas.drawCircle(x, cy, r * 0.8f, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(r * 0.15f);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, cy, r * 0.8f, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                float r = handleRadius();
                float width = getWidth() - 2 * r;
                if (width <= 0) {
                    return false;
                }
                if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mPicker.setLightness((event.getX() - r) / width);
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
