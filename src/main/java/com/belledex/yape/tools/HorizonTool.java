/*
 * Lets the user level an image. A one-finger drag draws a line. Once the line passes validation,
 * the align button rotates the image by the line's angle and crops it to a centered rectangle with
 * the original aspect ratio. After aligning, a scroll wheel nudges the angle within ±45 degrees,
 * and undo returns to line drawing. mRotated separates the two phases: while it is false, touches
 * edit the line; while it is true, they are ignored. Every state change calls redraw, which
 * renders from an untouched copy of the source, pushes the result to the activity and toggles the
 * confirm button.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.HorizontalProgressWheelView;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Класс представляет собой лейаут настроек инструмента горизонта.
 * действия: 1) установить линию
 * 2) повернуть изображение по линии
 * 3) тонко настроить угол поворота
 */
public class HorizonTool extends RelativeLayout implements HorizontalProgressWheelView.ScrollingListener {

    protected MainActivity mContext;
    private TextView mAngleValue;
    private LinearLayout mAlign;
    private HorizontalProgressWheelView mWheel;
    private TextView mAboutLine;

    /**
     * Wheel range in degrees; onScroll wraps past either end instead of clamping.
     */
    protected final float mMinValue = -45.0f;
    protected final float mMaxValue = 45.0f;
    /**
     * A scroll delta of 128 changes the angle by one degree.
     */
    protected final int ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 128;

    /**
     * Mutable copy of the input bitmap. redraw always starts from a fresh copy of it, so drawing
     * and rotation never touch the source.
     */
    private Bitmap mSource = null;
    private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

    private float mAngle = 0.0f;
    private PointF mFirstPoint = new PointF();
    private PointF mSecondPoint = new PointF();
    /**
     * True once align is pressed. It switches redraw to rotate-and-crop and makes the touch
     * listener ignore input.
     */
    private boolean mRotated = false;
    /**
     * Pointer id that began the current line, -1 when there is none; only that pointer moves the
     * second point.
     */
    private int mActionIdx = -1;
    private int mInChannels;

    public HorizonTool(Context context) {
        this(context, null);
    }

    public HorizonTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizonTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.horizon_alignment_view, this);
        mContext = (MainActivity) context;

        mAngleValue = (TextView) findViewById(R.id.rotation_angle);
        mAboutLine = (TextView) findViewById(R.id.about_line);

        mAlign = (LinearLayout) findViewById(R.id.align_horizon);
        // Align applies the line's angle, disables itself, and shows undo and the wheel for fine
        // tuning.
        mAlign.setOnClickListener(view -> {
            setEnabledControl(mAlign, false);
            mContext.mUndo.setVisibility(View.VISIBLE);
            mWheel.setVisibility(View.VISIBLE);
            setAngle(getAngleFromLine());
            mRotated = true;
            redraw();
        });

        mWheel = (HorizontalProgressWheelView) findViewById(R.id.rotation_wheel);

        // Align stays disabled until a valid line is drawn.
        setEnabledControl(mAlign, false);
    }

    /**
     * Resets all line and rotation state so the tool can be reused for a new image; src only
     * supplies the channel count that getResult uses.
     */
    public void initWith(Mat src, Bitmap srcBitmap, OpeningTool.Resolution resolution) {
        this.setVisibility(View.VISIBLE);

        mWheel.setVisibility(View.INVISIBLE);
        mAboutLine.setVisibility(View.VISIBLE);
        mAboutLine.setText(R.string.draw_horizon_line);
        mWheel.setScrollingListener(HorizonTool.this);

        mSource = srcBitmap.copy(srcBitmap.getConfig(), true);

        mContext.mImageView.setGesturesEnabled(true);
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setCustomTouchListener(mCustomTouchListener);

        mContext.mUndo.setOnClickListener(view -> HorizonTool.this.undo());
        mContext.mUndo.setVisibility(View.GONE);
        mContext.mMenu.setVisibility(View.VISIBLE);

        mInChannels = src.channels();
        mFirstPoint = new PointF();
        mSecondPoint = new PointF();
        mRotated = false;
        mActionIdx = -1;
        setAngle(0.0f);
        setEnabledControl(mAlign, false);
        redraw();

        if (mContext.shouldShowIntro("FirstUseHorizonAlignment"))
            mContext.runHorizonAlignmentTutorial();
    }

    public void onScroll(float delta, float totalDistance) {
        // Example: an angle of 44.9 with a delta of 64 gives 45.4, which wraps to -45 + 0.4 =
        // -44.6.
        mAngle += delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT;
        if (mAngle < mMinValue) {
            mAngle = mMaxValue - (mMinValue - mAngle);
        } else if (mAngle > mMaxValue) {
            mAngle = mMinValue + (mAngle - mMaxValue);
        }
        setAngle(mAngle);
        redraw();
    }

    public void onScrollStart() {

    }

    public void onScrollEnd() {

    }

    /**
     * button must be a LinearLayout because its children are walked after a cast. Image children
     * get a tint and text children a text colour, white when enabled and dark gray when disabled.
     */
    private void setEnabledControl(View button, boolean enabled) {
        if (button == null)
            return;
        button.setEnabled(enabled);
        for (int i = 0; i < ((LinearLayout) button).getChildCount(); i++) {
            View child = ((LinearLayout) button).getChildAt(i);
            if (child instanceof ImageView) {
                if (button.isEnabled())
                    ((ImageView) child).setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                else
                    ((ImageView) child).setColorFilter(getResources().getColor(R.color.dark_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (child instanceof TextView) {
                if (button.isEnabled())
                    ((TextView) child).setTextColor(getResources().getColor(R.color.white));
                else
                    ((TextView) child).setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    private void setAngle(float angle) {
        mAngleValue.setText(String.format(Locale.getDefault(), "%.2f\u00B0", angle));
        mAngle = angle;
    }

    public boolean isInImage(PointF point) {
        // Requires an 8-pixel margin inside the source, in source coordinates; a default PointF at
        // (0, 0) fails, so an unset point never passes.
        return 8.0f < point.x && point.x < mSource.getWidth() - 8 && 8.0f < point.y && point.y < mSource.getHeight() - 8;
    }

    public boolean isAllowConfirm() {
        // Confirm needs an applied rotation that is not effectively zero.
        return mRotated && Math.abs(mAngle) > 0.01;
    }

    public float getDistanceFromPoints() {
        return new PointF(Math.abs(mFirstPoint.x - mSecondPoint.x), Math.abs(mFirstPoint.y - mSecondPoint.y)).length();
    }

    /**
     * Points are ordered left to right, so the angle stays between -90 and 90 degrees whichever
     * end was drawn first. The sign is flipped because image y grows downward. Example: from (100,
     * 200) to (300, 100), atan2(-100, 200) is about -26.57°, returned as 26.57.
     */
    public float getAngleFromLine() {
        PointF p1;
        PointF p2;
        if (mFirstPoint.x < mSecondPoint.x) {
            p1 = mFirstPoint;
            p2 = mSecondPoint;
        } else {
            p1 = mSecondPoint;
            p2 = mFirstPoint;
        }
        return -(float) Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
    }


    public Result getResult() {
        // Renders without the grid; this also replaces the displayed image with the ungridded
        // version.
        Bitmap bitmap = redraw(false);
        Mat result = new Mat();
        Utils.bitmapToMat(bitmap, result);
        if (result.channels() == 4 && mInChannels==3) {
            Imgproc.cvtColor(result, result, Imgproc.COLOR_RGBA2RGB);
        }
        return new Result(result, bitmap);
    }

    /**
     * Clears only the line; unlike undo, it keeps the rotation state and the wheel.
     */
    private void reset() {
        mFirstPoint = new PointF();
        mSecondPoint = new PointF();
        mActionIdx = -1;
    }

    private Bitmap redraw() {
        return redraw(true);
    }

    private Bitmap redraw(boolean grid) {
        // Works on a copy, so repeated redraws never pile drawings or rotations onto mSource.
        Bitmap bitmap = mSource.copy(mSource.getConfig(), true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (mRotated) {
            // Angles within 0.01° count as zero and leave the image unrotated.
            if (Math.abs(mAngle) > 0.01) {
                double angle = Math.toRadians(mAngle);

                int iMax = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
                int iMin = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();

                double absSinAngle = Math.abs(Math.sin(angle));
                double absCosAngle = Math.abs(Math.cos(angle));
                if (!(iMin <= 2.0 * absSinAngle * absCosAngle * iMax) && !(Math.abs(absSinAngle - absCosAngle) < 1e-10)) {
                    double cos2a = absCosAngle * absCosAngle - absSinAngle * absSinAngle;
                    int wr = (int) ((bitmap.getWidth() * absCosAngle - bitmap.getHeight() * absSinAngle) / cos2a);
                    int hr = (int) ((bitmap.getHeight() * absCosAngle - bitmap.getWidth() * absSinAngle) / cos2a);

                }

                Matrix m = new Matrix();
                m.postRotate(mAngle);

                // With a rotation matrix, createBitmap returns the bounding box of the rotated
                // image, larger than the original for non-zero angles.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // The crop keeps the original aspect ratio and shrinks to fit inside the rotated
                // content. Landscape images start from the original height; portrait ones start
                // from the width divided by the rotated aspect. Example: 1000×500 at 10° has ar 2,
                // so height becomes 500 / (0.174 × 2 + 0.985) ≈ 375 and width 750. That crop is
                // cut from the middle of the roughly 1071×666 bounds.
                double ar = bitmap.getWidth() * 1.0 / bitmap.getHeight();
                double arr = rotatedBitmap.getWidth() * 1.0 / rotatedBitmap.getHeight();
                int height = ar < 1.0 ? (int) (bitmap.getWidth() / arr) : bitmap.getHeight();
                height = (int) (height / (absSinAngle * ar + absCosAngle));
                int width = (int) (height * ar);
                bitmap = Bitmap.createBitmap(rotatedBitmap, rotatedBitmap.getWidth() / 2 - width / 2, rotatedBitmap.getHeight() / 2 - height / 2, width, height);
            }
            // Grid lines sit at each ninth of width and height, borders excluded.
            if (grid) {
                Canvas canvas = new Canvas(bitmap);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Color.rgb(255, 255, 255));
                for (int i = 1; i < 9.0f; i++) {
                    canvas.drawLine(0, canvas.getHeight() / 9.0f * i, canvas.getWidth() - 1, canvas.getHeight() / 9.0f * i, paint);
                    canvas.drawLine(canvas.getWidth() / 9.0f * i, 0, canvas.getWidth() / 9.0f * i, canvas.getHeight() - 1, paint);
                }
            }
        } else {
            Canvas canvas = new Canvas(bitmap);
            if (grid) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Color.rgb(255, 255, 255));
                // Starts at 0, so lines are also drawn along the top and left edges.
                for (int i = 0; i < 9.0f; i++) {
                    canvas.drawLine(0, canvas.getHeight() / 9.0f * i, canvas.getWidth() - 1, canvas.getHeight() / 9.0f * i, paint);
                    canvas.drawLine(canvas.getWidth() / 9.0f * i, 0, canvas.getWidth() / 9.0f * i, canvas.getHeight() - 1, paint);
                }
            }
            // Sizes scale with the image but keep minimums; e.g. a shorter side of 1080 gives a
            // stroke of 8 and a point radius of 27.
            float minSide = Math.min(canvas.getHeight(), canvas.getWidth());
            float strokeRadius = Math.max(3, minSide / 135.0f);
            float ptRadius = Math.max(9, minSide / 40.0f);
            paint.setStrokeWidth(strokeRadius);
            paint.setColor(Color.rgb(255, 255, 255));

            float dist = getDistanceFromPoints();
            // Skips drawing very short or empty lines, such as after reset when both points are
            // (0, 0).
            if (dist > 16.0f) {
                canvas.drawLine(mFirstPoint.x, mFirstPoint.y, mSecondPoint.x, mSecondPoint.y, paint);

                paint.setStyle(Paint.Style.FILL);
                // Green marks a line long enough to pass the quarter-of-shorter-side check used on
                // release; red marks one that is too short.
                if (dist > Math.min(mSource.getWidth(), mSource.getHeight()) / 4.0f)
                    paint.setColor(Color.rgb(0, 255, 0));
                else
                    paint.setColor(Color.rgb(255, 0, 0));
                canvas.drawCircle(mFirstPoint.x, mFirstPoint.y, ptRadius, paint);
                canvas.drawCircle(mSecondPoint.x, mSecondPoint.y, ptRadius, paint);

                // White outline drawn over the filled dots.
                paint.setStrokeWidth(strokeRadius);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.rgb(255, 255, 255));
                canvas.drawCircle(mFirstPoint.x, mFirstPoint.y, ptRadius, paint);
                canvas.drawCircle(mSecondPoint.x, mSecondPoint.y, ptRadius, paint);
            }
        }

        mContext.setImage(bitmap);
        mContext.mImageView.invalidate();

        // Confirm visibility is refreshed on every redraw.
        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        return bitmap;
    }

    /**
     * Returns fully to the line-drawing phase, hiding the wheel and undo and zeroing the angle.
     */
    private void undo() {
        mFirstPoint = new PointF();
        mSecondPoint = new PointF();
        mContext.mUndo.setVisibility(View.GONE);
        mWheel.setVisibility(View.INVISIBLE);
        mRotated = false;
        setAngle(0.0f);
        redraw();
    }

    /**
     * After this, mSource is null, so initWith must run again before anything redraws.
     */
    public void release() {
        setVisibility(View.GONE);
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(View.GONE);
        mWheel.setScrollingListener(null);
        mSource = null;
    }


    /**
     * Drives the line-drawing phase and returns true for every event it receives.
     */
    public class CustomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (mRotated)
                return true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The touch is mapped to source pixel coordinates, the same space redraw draws
                    // the points in.
                    PointF pt = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                    // A press inside starts a new line from that point; a press outside clears the
                    // line. Either way, align stays disabled until release validates the new line.
                    if (isInImage(pt)) {
                        mActionIdx = event.getPointerId(event.getActionIndex());
                        mFirstPoint = pt;
                        mSecondPoint = new PointF();
                    } else {
                        reset();
                        redraw();
                    }
                    setEnabledControl(mAlign, false);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int ind = event.getPointerId(event.getActionIndex());
                    // Only the pointer that started the line moves the second point. Positions
                    // outside the margin are ignored, so the last valid one remains.
                    if (ind == mActionIdx) {
                        PointF pt = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                        if (isInImage(pt)) {
                            mSecondPoint = pt;
                            // Shows the live angle without storing it; mAngle only changes when
                            // align is pressed.
                            mAngleValue.setText(String.format(Locale.getDefault(), "%.2f\u00B0", getAngleFromLine()));
                            redraw();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release accepts the line only if both ends are inside the margin and it is
                    // longer than a quarter of the shorter source side, e.g. over 250 pixels on a
                    // 1000×2000 image. Otherwise a message is shown and the line is cleared.
                    if (isInImage(mFirstPoint) && isInImage(mSecondPoint)) {
                        if (getDistanceFromPoints() > Math.min(mSource.getWidth(), mSource.getHeight()) / 4.0f) {
                            setEnabledControl(mAlign, true);
                            mAboutLine.setVisibility(View.INVISIBLE);
                            mActionIdx = -1;
                        } else {
                            mAboutLine.setText(R.string.too_shopt_line);
                            mAboutLine.setVisibility(View.VISIBLE);
                            reset();
                            redraw();
                        }
                    } else {
                        mAboutLine.setText(R.string.incorrect_points_config);
                        mAboutLine.setVisibility(View.VISIBLE);
                        reset();
                        redraw();
                    }
                    break;
            }
            return true;
        }
    }
}
