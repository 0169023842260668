// Stand-in for FancyShowCaseView: an overlay added to the activity's decor view. It dims the
// screen except for an optional focus hole (around a view or at a position), shows the title and
// goes away on a click.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The Builder collects the title, target view or fixed circle, shape, radius factor and colours,
 * and build() copies them into the view. show() attaches the overlay to the activity's decor view,
 * either directly or by posting from another thread. Layout and drawing both recompute the focus
 * hole from current screen positions, so the hole follows its target. A click detaches the overlay
 * and runs the dismiss action once, which is how FancyShowCaseQueue chains to the next view.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity mActivity;
    private final TextView mTitleView;
    private final boolean mAutoTextPosition;
    private final View mFocusView;
    private final FocusShape mShape;
    private final double mRadiusFactor;
    private final int mCircleX;
    private final int mCircleY;
    private final int mCircleRadius;
    private final float mRoundRectRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mFocus = new RectF();
    private final int[] mLocation = new int[2];
    private Runnable mDismissAction;

    private FancyShowCaseView(Builder builder) {
        super(builder.mActivity);
        mActivity = builder.mActivity;
        mAutoTextPosition = builder.mAutoTextPosition;
        mFocusView = builder.mFocusView;
        mShape = builder.mShape;
        mRadiusFactor = builder.mRadiusFactor;
        mCircleX = builder.mCircleX;
        mCircleY = builder.mCircleY;
        mCircleRadius = builder.mCircleRadius;
        float density = getResources().getDisplayMetrics().density;
        mRoundRectRadius = builder.mRoundRectRadius >= 0 ? builder.mRoundRectRadius : 15 * density;
        mPaint.setColor(builder.mBackgroundColor);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> hide());

        mTitleView = new TextView(mActivity);
        mTitleView.setText(builder.mTitle);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(20);
        mTitleView.setGravity(Gravity.CENTER);
        int pad = Math.round(24 * density);
        mTitleView.setPadding(pad, pad, pad, pad);
        mTitleView.setVisibility(builder.mTitle == null ? GONE : VISIBLE);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setDismissAction(Runnable action) {
        mDismissAction = action;
    }

    public void show() {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        Runnable add = () -> {
            if (getParent() == null) {
                decor.addView(this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        };
        // Callers on a worker thread (the face tools) get it posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            add.run();
        } else {
            decor.post(add);
        }
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mDismissAction != null) {
            Runnable action = mDismissAction;
            mDismissAction = null;
            action.run();
        }
    }

    /**
     * Fills mFocus with the hole's bounds in this view's coordinates. Returns false when there is
     * nothing to focus (no target, or a target that is not laid out yet).
     */
    private boolean computeFocus() {
        getLocationOnScreen(mLocation);
        int ox = mLocation[0];
        int oy = mLocation[1];
        if (mFocusView != null) {
            if (mFocusView.getWidth() == 0 || mFocusView.getHeight() == 0 || !mFocusView.isShown()) {
                return false;
            }
            mFocusView.getLocationOnScreen(mLocation);
            float left = mLocation[0] - ox;
            float top = mLocation[1] - oy;
            float w = mFocusView.getWidth();
            float h = mFocusView.getHeight();
            if (mShape == FocusShape.CIRCLE) {
                float r = (float) (mRadiusFactor * Math.hypot(w, h) / 2);
                float cx = left + w / 2;
                float cy = top + h / 2;
                mFocus.set(cx - r, cy - r, cx + r, cy + r);
            } else {
                float padX = (float) ((mRadiusFactor - 1) * w / 2);
                float padY = (float) ((mRadiusFactor - 1) * h / 2);
                mFocus.set(left - padX, top - padY, left + w + padX, top + h + padY);
            }
            return true;
        }
        if (mCircleRadius > 0) {
            float cx = mCircleX - ox;
            float cy = mCircleY - oy;
            mFocus.set(cx - mCircleRadius, cy - mCircleRadius, cx + mCircleRadius, cy + mCircleRadius);
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int tw = mTitleView.getMeasuredWidth();
        int th = mTitleView.getMeasuredHeight();
        int y = (h - th) / 2;
        if (mAutoTextPosition && computeFocus()) {
            // The title goes on the side of the focus that has more room.
            if (mFocus.centerY() > h / 2f) {
                y = Math.round(mFocus.top) - th;
            } else {
                y = Math.round(mFocus.bottom);
            }
            y = Math.max(0, Math.min(y, h - th));
        }
        int x = (w - tw) / 2;
        mTitleView.layout(x, y, x + tw, y + th);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (computeFocus()) {
            if (mShape == FocusShape.ROUNDED_RECTANGLE) {
                mPath.addRoundRect(mFocus, mRoundRectRadius, mRoundRectRadius, Path.Direction.CW);
            } else {
                mPath.addOval(mFocus, Path.Direction.CW);
            }
        }
        canvas.drawPath(mPath, mPaint);
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        private boolean mAutoTextPosition;
        private View mFocusView;
        private FocusShape mShape = FocusShape.CIRCLE;
        private double mRadiusFactor = 1.0;
        private int mCircleX;
        private int mCircleY;
        private int mCircleRadius;
        private int mRoundRectRadius = -1;
        private int mBackgroundColor = Color.parseColor("#B3000000");

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder enableAutoTextPosition() {
            mAutoTextPosition = true;
            return this;
        }

        public Builder focusOn(View view) {
            mFocusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            mShape = shape;
            return this;
        }

        public Builder focusCircleRadiusFactor(double factor) {
            mRadiusFactor = factor;
            return this;
        }

        /**
         * Focuses a circle at a position in screen coordinates.
         */
        public Builder focusCircleAtPosition(int x, int y, int radius) {
            mCircleX = x;
            mCircleY = y;
            mCircleRadius = radius;
            return this;
        }

        public Builder roundRectRadius(int radius) {
            mRoundRectRadius = radius;
            return this;
        }

        public Builder backgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
