// Stand-in for the Snowfall library: a view that draws white snowflakes falling down and
// drifting sideways. A handler moves them about 60 times a second while the view is attached
// and visible.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private static final int SNOWFLAKES = 150;
    private static final long FRAME_MS = 16;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mDensity;
    private float[] mX = new float[0];
    private float[] mY = new float[0];
    private float[] mRadius = new float[0];
    private float[] mSpeed = new float[0];
    private float[] mDrift = new float[0];
    private boolean mAttached;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            step();
            invalidate();
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public SnowfallView(Context context) {
        this(context, null);
    }

    /**
     * This stub reads no styled attributes and only passes attrs on to View, while the real
     * SnowfallView takes the flake count, image, size, speed and alpha from XML attributes such as
     * snowflakesNum. Here it always draws 150 plain white circles.
     */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mX = new float[SNOWFLAKES];
        mY = new float[SNOWFLAKES];
        mRadius = new float[SNOWFLAKES];
        mSpeed = new float[SNOWFLAKES];
        mDrift = new float[SNOWFLAKES];
        for (int i = 0; i < SNOWFLAKES; i++) {
            reset(i, w, h);
            // Spread the first flakes over the whole height instead of starting at the top.
            mY[i] = mRandom.nextFloat() * h;
        }
    }

    private void reset(int i, int w, int h) {
        mRadius[i] = (1.5f + mRandom.nextFloat() * 3.5f) * mDensity;
        mX[i] = mRandom.nextFloat() * w;
        mY[i] = -mRadius[i];
        mSpeed[i] = (1f + mRandom.nextFloat() * 3f) * mDensity;
        mDrift[i] = (mRandom.nextFloat() - 0.5f) * mDensity;
    }

    private void step() {
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < mX.length; i++) {
            mY[i] += mSpeed[i];
            mX[i] += mDrift[i];
            if (mY[i] - mRadius[i] > h || mX[i] + mRadius[i] < 0 || mX[i] - mRadius[i] > w) {
                reset(i, w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mX.length; i++) {
            mPaint.setAlpha(150 + Math.round(105 * mRadius[i] / (5f * mDensity)));
            canvas.drawCircle(mX[i], mY[i], mRadius[i], mPaint);
        }
    }

    private void updateRunning() {
        if (mHandler == null) {
            // Called from View's constructor, before this class's fields are set.
            return;
        }
        boolean run = mAttached && getVisibility() == VISIBLE;
        if (run && !mRunning) {
            mHandler.postDelayed(mTick, FRAME_MS);
        } else if (!run && mRunning) {
            mHandler.removeCallbacks(mTick);
        }
        mRunning = run;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        updateRunning();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this) {
            updateRunning();
        }
    }
}
