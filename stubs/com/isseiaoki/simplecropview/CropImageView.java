// Stand-in for SimpleCropView: an ImageView that shows a bitmap fit-centre with a crop frame on
// top. The frame is kept in bitmap coordinates, so getCroppedBitmap works before layout. Dragging
// inside the frame moves it; dragging near a corner resizes it (keeping the ratio unless FREE).
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    /**
     * RATIO_X_Y means width X : height Y. CUSTOM is the mode set by setCustomRatio.
     */
    public enum CropMode {
        /**
         * The library's enum also has FIT_IMAGE and CIRCLE_SQUARE, and this stub has neither.
         */
        FREE, SQUARE, RATIO_3_4, RATIO_4_3, RATIO_9_16, RATIO_16_9, CIRCLE, CUSTOM
    }

    public enum ShowMode {
        /**
         * Only SHOW_ALWAYS exists here, so the handle and guide setters can only turn them on. The
         * library also has SHOW_ON_TOUCH and NOT_SHOW for hiding them.
         */
        SHOW_ALWAYS
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_LEFT_TOP = 2;
    private static final int TOUCH_RIGHT_TOP = 3;
    private static final int TOUCH_LEFT_BOTTOM = 4;
    private static final int TOUCH_RIGHT_BOTTOM = 5;

    private final float mDensity;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mImageRect = new RectF();
    private final RectF mFrameRect = new RectF();

    private Bitmap mBitmap;
    private CropMode mCropMode = CropMode.SQUARE;
    private int mCustomRatioX = 1;
    private int mCustomRatioY = 1;
    private float mInitialFrameScale = 1f;
    /** The crop frame in bitmap coordinates. */
    private final RectF mFrame = new RectF();
    private boolean mShowHandles = true;
    private boolean mShowGuides = true;
    private float mMinFrameSize;
    private float mHandleSize;

    private int mTouchArea = TOUCH_NONE;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        // XML attributes are not read here, unlike the library, which takes crop mode, colours and
        // sizes from them. Every setting starts at these field defaults and changes only through
        // the setters.
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMinFrameSize = 50 * mDensity;
        mHandleSize = 14 * mDensity;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBitmap = bm;
        initFrame();
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        initFrame();
    }

    /**
     * Switches to CropMode.CUSTOM with width ratioX : height ratioY.
     */
    public void setCustomRatio(int ratioX, int ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return;
        }
        mCustomRatioX = ratioX;
        mCustomRatioY = ratioY;
        mCropMode = CropMode.CUSTOM;
        initFrame();
    }

    /**
     * The size of a new frame relative to the largest one that fits, from 0.01 to 1.
     */
    public void setInitialFrameScale(float initialScale) {
        mInitialFrameScale = Math.max(0.01f, Math.min(1f, initialScale));
    }

    public void setHandleShowMode(ShowMode mode) {
        mShowHandles = mode == ShowMode.SHOW_ALWAYS;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        mShowGuides = mode == ShowMode.SHOW_ALWAYS;
        invalidate();
    }

    public void setMinFrameSizeInDp(int minDp) {
        mMinFrameSize = minDp * mDensity;
    }

    public void setHandleSizeInDp(int handleDp) {
        mHandleSize = handleDp * mDensity;
        invalidate();
    }

    /**
     * The part of the bitmap inside the frame. In CIRCLE mode the result is ARGB_8888 and pixels
     * outside the inscribed circle are transparent (the edge is anti-aliased).
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        int left = clamp(Math.round(mFrame.left), 0, bw - 1);
        int top = clamp(Math.round(mFrame.top), 0, bh - 1);
        int w = clamp(Math.round(mFrame.right) - left, 1, bw - left);
        int h = clamp(Math.round(mFrame.bottom) - top, 1, bh - top);
        int[] pixels = new int[w * h];
        mBitmap.getPixels(pixels, 0, w, left, top, w, h);
        Bitmap.Config config;
        if (mCropMode == CropMode.CIRCLE) {
            config = Bitmap.Config.ARGB_8888;
            float cx = w / 2f;
            float cy = h / 2f;
            float r = Math.min(w, h) / 2f;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float dx = x + 0.5f - cx;
                    float dy = y + 0.5f - cy;
                    float coverage = r - (float) Math.sqrt(dx * dx + dy * dy) + 0.5f;
                    int i = y * w + x;
                    if (coverage <= 0) {
                        pixels[i] = 0;
                    } else if (coverage < 1) {
                        int a = Math.round((pixels[i] >>> 24) * coverage);
                        pixels[i] = (a << 24) | (pixels[i] & 0x00FFFFFF);
                    }
                }
            }
        } else {
            config = mBitmap.getConfig() != null ? mBitmap.getConfig() : Bitmap.Config.ARGB_8888;
        }
        Bitmap result = Bitmap.createBitmap(w, h, config);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Width/height of the current mode, or 0 when the frame is free. */
    private float ratio() {
        switch (mCropMode) {
            case SQUARE:
            case CIRCLE:
                return 1f;
            case RATIO_3_4:
                return 3f / 4f;
            case RATIO_4_3:
                return 4f / 3f;
            case RATIO_9_16:
                return 9f / 16f;
            case RATIO_16_9:
                return 16f / 9f;
            case CUSTOM:
                return (float) mCustomRatioX / mCustomRatioY;
            default:
                return 0f;
        }
    }

    /**
     * The largest frame of the mode's ratio that fits the bitmap, scaled by the initial frame
     * scale and centred.
     */
    private void initFrame() {
        if (mBitmap == null) {
            mFrame.setEmpty();
            invalidate();
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float r = ratio();
        float fw = bw;
        float fh = bh;
        if (r > 0) {
            if (bw / bh > r) {
                fw = bh * r;
            } else {
                fh = bw / r;
            }
        }
        fw *= mInitialFrameScale;
        fh *= mInitialFrameScale;
        mFrame.set((bw - fw) / 2, (bh - fh) / 2, (bw + fw) / 2, (bh + fh) / 2);
        invalidate();
    }

    /** Bitmap-to-view scale for fit-centre drawing, and mImageRect in view coordinates. */
    private float layoutImage() {
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap == null || vw <= 0 || vh <= 0) {
            return 0f;
        }
        float scale = Math.min(vw / mBitmap.getWidth(), vh / mBitmap.getHeight());
        float iw = mBitmap.getWidth() * scale;
        float ih = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (vw - iw) / 2;
        float top = getPaddingTop() + (vh - ih) / 2;
        mImageRect.set(left, top, left + iw, top + ih);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = layoutImage();
        if (scale <= 0) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
        mFrameRect.set(mImageRect.left + mFrame.left * scale, mImageRect.top + mFrame.top * scale,
                mImageRect.left + mFrame.right * scale, mImageRect.top + mFrame.bottom * scale);
        boolean circle = mCropMode == CropMode.CIRCLE;

        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(mImageRect, Path.Direction.CW);
        if (circle) {
            mPath.addOval(mFrameRect, Path.Direction.CW);
        } else {
            mPath.addRect(mFrameRect, Path.Direction.CW);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xBB000000);
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * mDensity);
        if (circle) {
            canvas.drawOval(mFrameRect, mPaint);
        }
        canvas.drawRect(mFrameRect, mPaint);

        if (mShowGuides) {
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(0xAAFFFFFF);
            float w3 = mFrameRect.width() / 3;
            float h3 = mFrameRect.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(mFrameRect.left + w3 * i, mFrameRect.top,
                        mFrameRect.left + w3 * i, mFrameRect.bottom, mPaint);
                canvas.drawLine(mFrameRect.left, mFrameRect.top + h3 * i,
                        mFrameRect.right, mFrameRect.top + h3 * i, mPaint);
            }
        }
        if (mShowHandles) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mFrameRect.left, mFrameRect.top, mHandleSize, mPaint);
            canvas.drawCircle(mFrameRect.right, mFrameRect.top, mHandleSize, mPaint);
            canvas.drawCircle(mFrameRect.left, mFrameRect.bottom, mHandleSize, mPaint);
            canvas.drawCircle(mFrameRect.right, mFrameRect.bottom, mHandleSize, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mBitmap == null) {
            return false;
        }
        float scale = layoutImage();
        if (scale <= 0) {
            return false;
        }
        // Touch positions in bitmap coordinates.
        float x = (event.getX() - mImageRect.left) / scale;
        float y = (event.getY() - mImageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchArea = hitTest(x, y, (mHandleSize + 12 * mDensity) / scale);
                mLastX = x;
                mLastY = y;
                if (mTouchArea != TOUCH_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return mTouchArea != TOUCH_NONE;
            case MotionEvent.ACTION_MOVE:
                if (mTouchArea == TOUCH_MOVE) {
                    moveFrame(x - mLastX, y - mLastY);
                } else if (mTouchArea != TOUCH_NONE) {
                    resizeFrame(x, y, mMinFrameSize / scale);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchArea != TOUCH_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mTouchArea = TOUCH_NONE;
                invalidate();
                return true;
            default:
                return mTouchArea != TOUCH_NONE;
        }
    }

    private int hitTest(float x, float y, float slop) {
        if (near(x, y, mFrame.left, mFrame.top, slop)) return TOUCH_LEFT_TOP;
        if (near(x, y, mFrame.right, mFrame.top, slop)) return TOUCH_RIGHT_TOP;
        if (near(x, y, mFrame.left, mFrame.bottom, slop)) return TOUCH_LEFT_BOTTOM;
        if (near(x, y, mFrame.right, mFrame.bottom, slop)) return TOUCH_RIGHT_BOTTOM;
        if (mFrame.contains(x, y)) return TOUCH_MOVE;
        return TOUCH_NONE;
    }

    private static boolean near(float x, float y, float px, float py, float slop) {
        return Math.abs(x - px) <= slop && Math.abs(y - py) <= slop;
    }

    private void moveFrame(float dx, float dy) {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        dx = Math.max(-mFrame.left, Math.min(bw - mFrame.right, dx));
        dy = Math.max(-mFrame.top, Math.min(bh - mFrame.bottom, dy));
        mFrame.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to (x, y); the opposite corner stays put.
     */
    private void resizeFrame(float x, float y, float minSize) {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        boolean right = mTouchArea == TOUCH_RIGHT_TOP || mTouchArea == TOUCH_RIGHT_BOTTOM;
        boolean bottom = mTouchArea == TOUCH_LEFT_BOTTOM || mTouchArea == TOUCH_RIGHT_BOTTOM;
        float anchorX = right ? mFrame.left : mFrame.right;
        float anchorY = bottom ? mFrame.top : mFrame.bottom;
        // Room between the anchor and the bitmap edge on the dragged side.
        float availW = right ? bw - anchorX : anchorX;
        float availH = bottom ? bh - anchorY : anchorY;
        float w = right ? x - anchorX : anchorX - x;
        float h = bottom ? y - anchorY : anchorY - y;
        float r = ratio();
        if (r > 0) {
            float minW = Math.min(Math.max(minSize, minSize * r), Math.min(availW, availH * r));
            w = Math.max(w, h * r);
            w = Math.max(minW, Math.min(w, Math.min(availW, availH * r)));
            h = w / r;
        } else {
            w = Math.max(Math.min(minSize, availW), Math.min(w, availW));
            h = Math.max(Math.min(minSize, availH), Math.min(h, availH));
        }
        float left = right ? anchorX : anchorX - w;
        float top = bottom ? anchorY : anchorY - h;
        mFrame.set(left, top, left + w, top + h);
    }
}
