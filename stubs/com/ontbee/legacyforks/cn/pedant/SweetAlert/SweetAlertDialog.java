// Stand-in for the SweetAlert dialog library (legacy fork): an alert dialog whose views are built
// in code. It shows an icon for its type, a title, a content text and confirm/cancel buttons.
package com.ontbee.legacyforks.cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final int mAlertType;
    private final float mDensity;
    private final GradientDrawable mBackground;
    private final ImageView mCustomImage;
    private final TextView mTitle;
    private final TextView mContent;
    private final TextView mConfirmButton;
    private final TextView mCancelButton;
    private final ProgressHelper mProgressHelper = new ProgressHelper();
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;

    /**
     * The views are built in code here, while the real dialog inflates an XML layout in onCreate
     * and plays an opening animation when it starts.
     */
    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        mAlertType = alertType;
        mDensity = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setMinimumWidth(dp(280));
        root.setPadding(dp(16), dp(20), dp(16), dp(16));
        mBackground = new GradientDrawable();
        mBackground.setColor(Color.WHITE);
        mBackground.setCornerRadius(dp(6));
        root.setBackground(mBackground);

        if (alertType == ERROR_TYPE || alertType == SUCCESS_TYPE || alertType == WARNING_TYPE
                || alertType == PROGRESS_TYPE) {
            // The icon is drawn still in this stub, while in the real library the error and
            // success icons animate when the dialog is shown.
            IconView icon = new IconView(context, alertType, mProgressHelper);
            mProgressHelper.attach(icon);
            root.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
        }
        mCustomImage = new ImageView(context);
        mCustomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCustomImage.setVisibility(View.GONE);
        root.addView(mCustomImage, new LinearLayout.LayoutParams(dp(64), dp(64)));

        mTitle = new TextView(context);
        mTitle.setTextSize(19);
        mTitle.setTextColor(Color.parseColor("#575757"));
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setVisibility(View.GONE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(10);
        root.addView(mTitle, titleParams);

        mContent = new TextView(context);
        mContent.setTextSize(14);
        mContent.setTextColor(Color.parseColor("#797979"));
        mContent.setGravity(Gravity.CENTER);
        mContent.setVisibility(View.GONE);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dp(8);
        root.addView(mContent, contentParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(16);
        root.addView(buttons, buttonsParams);

        mCancelButton = makeButton(context, "Cancel", Color.parseColor("#D0D0D0"));
        mCancelButton.setVisibility(View.GONE);
        mCancelButton.setOnClickListener(v -> {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(SweetAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        });
        buttons.addView(mCancelButton);

        mConfirmButton = makeButton(context, "OK", Color.parseColor(
                alertType == WARNING_TYPE ? "#DD6B55" : "#8CD4F5"));
        mConfirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        mConfirmButton.setOnClickListener(v -> {
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(SweetAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        });
        buttons.addView(mConfirmButton);

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private TextView makeButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(90));
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(5));
        button.setBackground(bg);
        button.setClickable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(6);
        params.rightMargin = dp(6);
        button.setLayoutParams(params);
        return button;
    }

    private int dp(float value) {
        return Math.round(value * mDensity);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitle.setText(text);
        mTitle.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContent.setText(text);
        mContent.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmButton.setText(text);
        return this;
    }

    /**
     * Setting a cancel text also shows the cancel button.
     */
    public SweetAlertDialog setCancelText(String text) {
        if (text != null) {
            mCancelButton.setText(text);
            showCancelButton(true);
        }
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * Only for CUSTOM_IMAGE_TYPE: the drawable shown above the title.
     */
    public SweetAlertDialog setCustomImage(int resourceId) {
        if (mAlertType == CUSTOM_IMAGE_TYPE) {
            mCustomImage.setImageResource(resourceId);
            mCustomImage.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Takes the dialog background and the title and content colours from the context's theme
     * (android:colorBackground, textColorPrimary, textColorSecondary), so the alert follows a
     * light or dark theme. The button colours stay as they are.
     */
    public SweetAlertDialog setThemeColors() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{
                android.R.attr.colorBackground,
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary});
        try {
            mBackground.setColor(a.getColor(0, Color.WHITE));
            mTitle.setTextColor(a.getColor(1, Color.parseColor("#575757")));
            mContent.setTextColor(a.getColor(2, Color.parseColor("#797979")));
        } finally {
            a.recycle();
        }
        return this;
    }

    /**
     * The real ProgressHelper drives a progress wheel with settable spin speed, bar width and rim
     * colour. This stub's helper holds only the bar colour.
     */
    public ProgressHelper getProgressHelper() {
        return mProgressHelper;
    }

    /**
     * The stand-in closes at once, without an exit animation.
     */
    public void dismissWithAnimation() {
        dismiss();
    }

    /**
     * The type icon: a ring with a cross, a tick or an exclamation mark, or a spinning arc for
     * PROGRESS_TYPE.
     */
    private static class IconView extends View {
        private final int mType;
        private final ProgressHelper mHelper;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();
        private final Path mPath = new Path();
        private float mAngle;

        IconView(Context context, int type, ProgressHelper helper) {
            super(context);
            mType = type;
            mHelper = helper;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            if (size <= 0) {
                return;
            }
            float stroke = size / 16f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = size / 2f - stroke;
            mPaint.setStrokeWidth(stroke);
            mOval.set(cx - r, cy - r, cx + r, cy + r);
            switch (mType) {
                case PROGRESS_TYPE:
                    mPaint.setColor(mHelper.getBarColor());
                    canvas.drawArc(mOval, mAngle, 100, false, mPaint);
                    mAngle = (mAngle + 8) % 360;
                    if (isAttachedToWindow()) {
                        postInvalidateDelayed(16);
                    }
                    break;
                case ERROR_TYPE:
                    mPaint.setColor(Color.parseColor("#F27474"));
                    canvas.drawOval(mOval, mPaint);
                    float d = r * 0.4f;
                    canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mPaint);
                    canvas.drawLine(cx + d, cy - d, cx - d, cy + d, mPaint);
                    break;
                case SUCCESS_TYPE:
                    mPaint.setColor(Color.parseColor("#A5DC86"));
                    canvas.drawOval(mOval, mPaint);
                    mPath.reset();
                    mPath.moveTo(cx - r * 0.45f, cy);
                    mPath.lineTo(cx - r * 0.1f, cy + r * 0.35f);
                    mPath.lineTo(cx + r * 0.5f, cy - r * 0.3f);
                    canvas.drawPath(mPath, mPaint);
                    break;
                case WARNING_TYPE:
                    mPaint.setColor(Color.parseColor("#F8BB86"));
                    canvas.drawOval(mOval, mPaint);
                    canvas.drawLine(cx, cy - r * 0.5f, cx, cy + r * 0.15f, mPaint);
                    canvas.drawPoint(cx, cy + r * 0.45f, mPaint);
                    break;
                default:
                    break;
            }
        }
    }
}
