/*
 * Layers an editable mask over a zoomable image, using two stacked views: an image layer and a
 * mask layer. The two layers are kept at the same scale and center, and touches on the mask layer
 * either pan both layers or paint into the OpenCV Mat mMask. Painting goes through drawLineOnMask,
 * which steps along the segment between touch samples. At each step it stamps a filled circle,
 * writes random particle pixels or applies a prebuilt stroke stamp through the native
 * DrawStroke/ClearStroke. After changes the Mat is copied into maskBitmap, which the mask layer
 * displays. Callbacks report the start of an edit, the clipped bounding box of each step and the
 * end.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belledex.yape.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageViewWithEditableMask extends RelativeLayout {
    /**
     * Chooses how a touch on the mask layer is handled. None and StaticBackground pan the layers,
     * and the other values paint into mMask with the color picked by getColor.
     */
    public enum Mode {
        None,
        Lasso,
        Brush,
        Eraser,
        SnowEraser,
        ColorBrush,
        GrayBrush,
        Particles,
        StaticBackground,
        CustomEraser,
        CustomBrush
    }

    /**
     * Per-gesture lasso state: the bounding box and outline points gathered on ACTION_MOVE.
     * mInitialized is cleared on ACTION_UP, so the next gesture starts a fresh point list.
     */
    private class Lasso {
        boolean mInitialized = false;
        int mMinX = 0;
        int mMinY = 0;
        int mMaxX = 0;
        int mMaxY = 0;
        List<org.opencv.core.Point> mPoints = new ArrayList<>();
    }

    private SubsamplingScaleImageView s3view;
    private EditableMaskView s3MaskView;
    private Bitmap bitmap;
    private Bitmap maskBitmap;
    /**
     * Read by the mask layer's touch listener on every event and by getColor and drawLineOnMask on
     * every stamp.
     */
    private Mode mode = Mode.None;
    private boolean maskEditingEnabled = true;
    private boolean updateMaskOnImageOnTheFlyEnabled = true;
    /**
     * True only for painting modes that show a touch marker on the mask layer; it is set in
     * setMode.
     */
    private boolean touch = false;
    private Lasso lasso = new Lasso();
    /**
     * The Mat being edited and mirrored into maskBitmap. Touch editing writes into it directly, so
     * it must be set through setMask before any paint mode is used.
     */
    public Mat mMask = null;
    /**
     * Read only by the custom stamp paths: fitBrushRects clips against its size, and
     * copyEraserStroke passes a region of it to ClearStroke.
     */
    public Mat mSource = null;
    private int minParticlesSize = 1;
    private int maxParticlesSize = 10;
    /**
     * Stamp radius in mask pixels. setImage overwrites it from the image size, and changing it
     * through setBrushSize drops the cached custom stamp.
     */
    private int brushSize = 5;
    private Point lastPoint = null;
    private Point firstPoint = null;

    /**
     * Four-channel color used by the brush and lasso modes. The last channel, 128 here, is the
     * alpha that copyBrushStroke hands to DrawStroke.
     */
    private Scalar maskColor = new Scalar(255, 255, 255, 128);
    private int panLimit = 3;
    private int minimumScaleType = SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE;
    /**
     * Cached square stamp of side 2 * brushSize + 1. It is built lazily by initializeStroke and
     * released by resetCustomBrushStroke whenever brush size, color, mode or source change.
     */
    private Mat stroke = null;
    private Mat auxStroke = null;
    /**
     * Parallel stacks filled by pushScaleAndCenter and emptied by restoreScaleAndCenter, so each
     * push must be matched by exactly one restore.
     */
    private Stack<Float> scaleStack = new Stack<>();
    private Stack<PointF> centerStack = new Stack<>();
    private boolean gesturesEnabled = true;
    OnChangeMaskCallback onChangeMaskCallback = null;

    public void setCustomTouchListener(OnTouchListener customTouchListener) {
        this.customTouchListener = customTouchListener;
    }

    OnScaleChangedListener onScaleChangedListener = null;

    OnTouchListener customTouchListener = null;

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    /**
     * Both layers need the same limit, otherwise panning would let the mask drift off the image.
     * This requires init to have already found both views.
     */
    public void setPanLimit(int panLimit) {
        this.panLimit = panLimit;
        s3view.setPanLimit(panLimit);
        s3MaskView.setPanLimit(panLimit);
    }

    public interface OnChangeMaskCallback {
        void onStartChange();
        void onChangeStep(Rect boundingBox);
        void onChange();
    }
    public interface OnScaleChangedListener {
        void onScaleChanged(float newScale);
    }

    /**
     * Native stamp operations that take the addresses of OpenCV Mats, as returned by
     * getNativeObjAddr. The Java side passes them regions already clipped to the same size.
     */
    public native void DrawStroke(long mask, long stroke, long out, int alpha);
    public native void ClearStroke(long source, long stroke, long out);

    /**
     * Inflates the two layers and gives them identical scale limits, 0.25 to 10. This lets the
     * None mode feed one event stream to both layers and keep them aligned.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_view_with_editable_mask_layout, this);

        s3view = findViewById(R.id.image_preview);
        s3view.setPanLimit(panLimit);
        s3view.setMaxScale(10f);
        s3view.setMinScale(0.25f);

        s3MaskView = findViewById(R.id.image_mask);
        s3MaskView.setPanLimit(panLimit);
        s3MaskView.setMaxScale(10f);
        s3MaskView.setMinScale(0.25f);

        // Order matters here. A custom listener takes every event, StaticBackground pans only the
        // mask layer, and None feeds both layers the same event so they stay aligned, or drops it
        // while gestures are off. Events are always consumed.
        s3MaskView.setOnTouchListener((View v, MotionEvent motionEvent) -> {
            if (customTouchListener != null) {
                customTouchListener.onTouch(v, motionEvent);
                return true;
            }

            if (mode == Mode.StaticBackground) {
                s3MaskView.onTouchEvent(motionEvent);
                return true;
            }

            if (mode == Mode.None && gesturesEnabled) {
                s3view.onTouchEvent(motionEvent);
                s3MaskView.onTouchEvent(motionEvent);
                return true;
            }

            if (mode == Mode.None) {
                return true;
            }

            // Painting waits until the mask layer has an image, because viewToSourceCoord has no
            // mapping before that.
            if (s3MaskView.isReady()) {
                onTouchMaskEvent(motionEvent);
            }

            return true;
        });

        // Only the mask layer reports scale changes. In None mode both layers get the same events,
        // so they share one scale.
        s3MaskView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                if (onScaleChangedListener != null) {
                    onScaleChangedListener.onScaleChanged(newScale);
                }
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
            }
        });
    }

    public ImageViewWithEditableMask(Context context) {
        this(context, null);
    }

    public ImageViewWithEditableMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // BITMAPS
    public void setImage(Bitmap bitmap, boolean keepScale) {
        if (keepScale) {
            pushScaleAndCenter();
        }

        this.bitmap = bitmap;
        s3view.setImage(ImageSource.cachedBitmap(bitmap));
        brushSize = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 45;
        if (keepScale) {
            restoreScaleAndCenter();
        }
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, false);
    }

    /**
     * Dropping the cached stamp makes the next custom stamp get rebuilt. Only stroke is tested,
     * and both Mats are released together because they are always set together.
     */
    public void setSource(Mat source) {
        this.mSource = source;

        if (stroke != null) {
            stroke.release();
            auxStroke.release();
            stroke = auxStroke = null;
        }
    }

    /**
     * The scale and center are read before the mask changes, and they are restored only when a
     * mask already existed. The first mask keeps the reset view. The bitmap is reallocated only
     * when its size differs from the Mat, because Utils.matToBitmap needs matching dimensions.
     * Setting a mask also turns editing back on.
     */
    public void setMask(Mat newMask) {
        boolean update = mMask != null;

        PointF center = s3MaskView.getCenter();
        float scale = s3MaskView.getScale();

        FirebaseCrashlytics.getInstance().log("set or update mask");
        mMask = newMask;

        if (maskBitmap == null || maskBitmap.getWidth() != mMask.width() || maskBitmap.getHeight() != mMask.height()) {
            maskBitmap = Bitmap.createBitmap(mMask.width(), mMask.height(), Bitmap.Config.ARGB_8888);
            s3MaskView.setImage(ImageSource.cachedBitmap(maskBitmap));
            s3MaskView.resetScaleAndCenter();
        }
        
        Utils.matToBitmap(mMask, maskBitmap);

        if (update) {
            s3MaskView.setScaleAndCenter(scale, center);
        }

        maskEditingEnabled = true;
        s3MaskView.invalidate();
    }

    /**
     * Pushes outside edits of mMask to the screen. It does nothing before setMask, since
     * maskBitmap exists only once a mask does.
     */
    public void refreshMask() {
        if (mMask != null) {
            Utils.matToBitmap(mMask, maskBitmap);
            s3MaskView.invalidate();
        }
    }

    // CHANGE MODES
    public void setMode(Mode mode) {
        // Any marker left over from the previous mode is cleared here. The touch flag is true for
        // every mode except None, StaticBackground and Lasso.
        this.mode = mode;
        s3MaskView.mTouch = null;
        touch =
            this.mode != Mode.None &&
            this.mode != Mode.StaticBackground &&
            this.mode != Mode.Lasso;

        // StaticBackground gives the mask layer its own zoom limits and full opacity, so it can be
        // moved on its own. Every other mode copies the limits from the image layer, sets half
        // opacity and snaps the mask layer back onto the image.
        if (this.mode == Mode.StaticBackground) {
            s3MaskView.setBackgroundColor(Color.TRANSPARENT);
            s3MaskView.setMaxScale(5);
            s3MaskView.setMinScale(0.25f);
            s3MaskView.setPanLimit(2);
            s3MaskView.setMinimumScaleType(3);
            s3MaskView.setQuickScaleEnabled(false);
            s3MaskView.enableShadow(false);
            s3MaskView.changeAlpha(1);
        } else {
            s3MaskView.setPanLimit(panLimit);
            s3MaskView.setMinScale(s3view.getMinScale());
            s3MaskView.setMaxScale(s3view.getMaxScale());
            s3MaskView.setMinimumScaleType(minimumScaleType);
            s3MaskView.setQuickScaleEnabled(true);
            s3MaskView.enableShadow(false);
            s3MaskView.changeAlpha(0.5f);
            syncScaleAndCenter();

            // A custom mode may have a stamp left from an earlier color or size, so it is dropped
            // here and rebuilt on the next touch.
            if (this.mode == Mode.CustomBrush || this.mode == Mode.CustomEraser) {
                resetCustomBrushStroke();
            }
        }
    }

    // MASK COLOR
    public void setForegroundAlpha(float alpha) {
        s3MaskView.changeAlpha(alpha);
    }

    /**
     * The cached custom stamp bakes in the color, so it must be rebuilt when the color changes.
     */
    public void setMaskColor(Scalar color) {
        this.maskColor = color;

        if (mode == Mode.CustomBrush || mode == Mode.CustomEraser) {
            resetCustomBrushStroke();
        }
    }

    // LIMITES Y TAMAÑOS
    public void setMarkerSize(int size) {
        s3MaskView.setMarkerSize(size);
        s3MaskView.invalidate();
    }

    public void setBaseAlpha(float alpha) {
        s3MaskView.setBaseAlpha(alpha);
        s3MaskView.invalidate();
    }

    public void setBrushSize(int size) {
        brushSize = size;

        if (mode == Mode.CustomBrush || mode == Mode.CustomEraser) {
            resetCustomBrushStroke();
        }
    }

    public void setParticleSizeRange(int minSize, int maxSize) {
        this.minParticlesSize = minSize;
        this.maxParticlesSize = maxSize;
    }

    public void setMarkerType(String type) {
        s3MaskView.setMarkerType(type);
    }

    /**
     * Applies the new limits and then resets the mask layer to scale 1 around its current center.
     */
    public void setForegroundScaleRange(float minScale, float maxScale) {
        s3MaskView.setMaxScale(maxScale);
        s3MaskView.setMinScale(minScale);

        s3MaskView.setScaleAndCenter(1, s3MaskView.getCenter());
    }

    /**
     * Takes ownership of the given Mat: a later resetCustomBrushStroke releases it. Any previous
     * stamp is released first, and auxStroke is allocated as a zeroed four-channel Mat of the same
     * size.
     */
    public void setCustomBrushStroke(Mat stroke) {
        resetCustomBrushStroke();
        this.stroke = stroke;
        auxStroke = Mat.zeros(stroke.size(), CvType.CV_8UC4);
    }

    public void resetCustomBrushStroke() {
        if (auxStroke != null) {
            auxStroke.release();
        }
        if (stroke != null) {
            stroke.release();
        }
        auxStroke = stroke = null;
    }

    // SCALE & CENTER
    public void syncScaleAndCenter() {
        float scale = s3view.getScale();
        PointF center = s3view.getCenter();
        s3MaskView.setScaleAndCenter(scale, center);
    }

    public void resetScaleAndCenter() {
        s3view.resetScaleAndCenter();
        s3MaskView.resetScaleAndCenter();
        invalidate();
    }

    public void setForegroundVisibility(int visibility) {
        s3MaskView.setVisibility(visibility);
    }

    public void setShadowEnabled(boolean isEnabled) {
        s3MaskView.enableShadow(isEnabled);
    }

    public void setMaskEditEnabled(boolean enabled) {
        maskEditingEnabled = enabled;
    }

    public void setForegroundUpdateEnabled(boolean enabled) {
        updateMaskOnImageOnTheFlyEnabled = enabled;
    }

    public void setOnChangeMaskCallback(OnChangeMaskCallback callback) {
        onChangeMaskCallback = callback;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    /**
     * Clears every mask pixel to zero and pushes the result to the screen. If the bitmap no longer
     * matches the Mat's size, the mismatch is logged as an analytics event and the bitmap is
     * reallocated before copying, since the conversion needs equal sizes.
     */
    public void clearForeground() {
        if (mMask != null) {
            mMask.setTo(Scalar.all(0));
            if (mMask.width() != maskBitmap.getWidth() || mMask.height() != maskBitmap.getHeight()) {
                Bundle bundle = new Bundle();
                bundle.putInt("version", 69);
                FirebaseAnalytics.getInstance(getContext()).logEvent("inconsistency_masks_detected", bundle);
                maskBitmap = Bitmap.createBitmap(mMask.width(), mMask.height(), Bitmap.Config.ARGB_8888);
                s3MaskView.setImage(ImageSource.cachedBitmap(maskBitmap));
            }
            Utils.matToBitmap(mMask, maskBitmap);
            s3MaskView.invalidate();
        }
    }

    /**
     * Frees the mask layer and forgets both the Mat and the bitmap. A later setMask then allocates
     * a fresh bitmap and does not keep the old scale.
     */
    public void resetForeground() {
        s3MaskView.recycle();
        s3MaskView.invalidate();
        maskBitmap = null;
        mMask = null;
    }

    // GETTERS
    public Mode getMode() { return mode; }
    public int getMarkerSize() { return s3MaskView.getMarkerSize(); }
    public boolean isGesturesEnabled() {
        return gesturesEnabled;
    }
    public int getBrushSize() {
        return brushSize;
    }
    public PointF sourceToForegroundViewCoord(PointF sCoord) {
        return s3MaskView.sourceToViewCoord(sCoord);
    }
    public PointF foregroundViewToSourceCoord(PointF viewCoord) {
        return s3MaskView.viewToSourceCoord(viewCoord);
    }
    public PointF viewToSourceCoord(PointF viewCoord) {
        return s3view.viewToSourceCoord(viewCoord);
    }
    public void pushScaleAndCenter() {
        scaleStack.push(s3view.getScale());
        centerStack.push(s3view.getCenter());
    }
    /**
     * Pops one saved state from each stack. It throws EmptyStackException if no matching
     * pushScaleAndCenter came before.
     */
    public void restoreScaleAndCenter() {
        float scale = scaleStack.pop();
        PointF center = centerStack.pop();

        s3MaskView.setScaleAndCenter(scale, center);
        s3view.setScaleAndCenter(scale, center);

        invalidate();
    }
    public float getScale() {
        return s3view.getScale();
    }
    public float getForegroundScale() { return s3MaskView.getScale(); }
    public void setForegroundScale(float scale) { s3MaskView.setScaleAndCenter(scale, s3MaskView.getCenter()); }
    public void resetForegroundScaleAndCenter() {
        s3MaskView.resetScaleAndCenter();
    }
    public PointF getCenter() {
        return s3view.getCenter();
    }
    /**
     * Maps the mode to the paint color. Eraser and every mode not listed, such as Particles and
     * CustomEraser, give all-zero channels. The value used by CustomEraser only matters through
     * the opaque stamp that copyEraserStroke builds from it.
     */
    private Scalar getColor() {
        switch (mode) {
            case Eraser:
                return new Scalar(0, 0, 0, 0);
            case SnowEraser:
                return new Scalar(0, 1, 0, 0);
            case Lasso:
            case Brush:
            case ColorBrush:
            case GrayBrush:
            case CustomBrush:
                return maskColor;
        }
        return new Scalar(0, 0, 0, 0);
    }

    // DRAW ON FOREGROUND MASK
    private void initializeLasso(Point point) {
        if (!lasso.mInitialized) {
            lasso.mPoints.clear();
            lasso.mInitialized = true;
            lasso.mMinX = lasso.mMaxX = point.x;
            lasso.mMinY = lasso.mMaxY = point.y;
        }
    }

    /**
     * Builds a stamp of side 2b + 1 with a filled circle of radius b centered at (b, b). For b = 5
     * that is an 11 x 11 Mat with the circle centered at (5, 5).
     */
    private void initializeStroke(Scalar color) {
        Mat stroke = Mat.zeros(2 * brushSize + 1, 2 * brushSize + 1, CvType.CV_8UC4);

        Imgproc.circle(
            stroke,
            new org.opencv.core.Point(brushSize, brushSize),
            brushSize,
            color,
            -1
        );

        setCustomBrushStroke(stroke);
    }

    /**
     * Stamps along the segment from p1 to p2. It walks the axis with the larger extent in steps of
     * brushSize / 2, at least 1, and computes the other coordinate by linear interpolation. For
     * example, with brushSize 10 a segment from (0, 0) to (20, 5) stamps at x = 0, 5, 10, 15, 20,
     * with y = 0, 1.25, 2.5, 3.75, 5 truncated.
     */
    private void drawLineOnMask(Mat m, Point p1, Point p2, int brushSize) {
        if (mode == Mode.Particles) {
            if (p1.equals(p2)) {
                // Particle pixels store a random first channel, the ceiling of random * 5, and a
                // size channel in [min, max) truncated to an integer. With the defaults of 1 and
                // 10 the size channel is 1 to 9.
                byte[] line = new byte[]{(byte) Math.ceil(Math.random() * 5), (byte) (minParticlesSize + Math.random() * (maxParticlesSize - minParticlesSize)), 0, 0};
                m.put(p1.y, p1.x, line);
                return;
            }

            double x1 = (double) p1.x,
                    x2 = (double) p2.x,
                    y1 = (double) p1.y,
                    y2 = (double) p2.y,
                    dx = x1 - x2,
                    dy = y1 - y2;

            byte[] line;
            int step = Math.max(1, brushSize / 2);
            // The strict comparison sends 45-degree and vertical segments to the y loop. That loop
            // divides by dy, which is nonzero there because p1 and p2 differ.
            if (Math.abs(dx) > Math.abs(dy)) {
                for (int x = (int) Math.min(x1, x2); x <= (int) Math.max(x1, x2); x += step) {
                    double y = y2 + dy * (x - x2) / dx;
                    line = new byte[]{(byte) Math.ceil(Math.random() * 5), (byte) (minParticlesSize + Math.random() * (maxParticlesSize - minParticlesSize)), 0, 0};
                    m.put((int) y, x, line);
                }
            } else {
                for (int y = (int) Math.min(y1, y2); y <= (int) Math.max(y1, y2); y += step) {
                    Math.random();
                    double x = x2 + dx * (y - y2) / dy;
                    line = new byte[]{(byte) Math.ceil(Math.random() * 5), (byte) (minParticlesSize + Math.random() * (maxParticlesSize - minParticlesSize)), 0, 0};
                    m.put(y, (int) x, line);
                }
            }
        } else {
            Scalar color = getColor();

            // Equal end points would make dx and dy both zero, so a single stamp is drawn instead
            // of walking the line.
            if (p1.equals(p2)) {
                if (mode == Mode.CustomBrush) {
                    copyBrushStroke(p1, color);
                } else if (mode == Mode.CustomEraser) {
                    copyEraserStroke(p1, color);
                } else {
                    Imgproc.circle(
                            m,
                            new org.opencv.core.Point(p1.x, p1.y),
                            brushSize,
                            color,
                            -1
                    );
                }

                return;
            }

            double x1 = (double) p1.x,
                    x2 = (double) p2.x,
                    y1 = (double) p1.y,
                    y2 = (double) p2.y,
                    dx = x1 - x2,
                    dy = y1 - y2;

            if (Math.abs(dx) > Math.abs(dy)) {
                int step = Math.max(1, brushSize / 2);
                for (int x = (int) Math.min(x1, x2); x <= (int) Math.max(x1, x2); x += step) {
                    double y = y2 + dy * (x - x2) / dx;
                    if (mode == Mode.CustomBrush) {
                        copyBrushStroke(new Point(x, (int) y), color);
                    } else if (mode == Mode.CustomEraser) {
                        copyEraserStroke(new Point(x, (int) y), color);
                    } else {
                        Imgproc.circle(
                                m,
                                new org.opencv.core.Point(x, (int) y),
                                brushSize,
                                color,
                                -1
                        );
                    }
                }
            } else {
                int step = Math.max(1, brushSize / 2);
                for (int y = (int) Math.min(y1, y2); y <= (int) Math.max(y1, y2); y += step) {
                    double x = x2 + dx * (y - y2) / dy;
                    if (mode == Mode.CustomBrush) {
                        copyBrushStroke(new Point((int) x, y), color);
                    } else if (mode == Mode.CustomEraser) {
                        copyEraserStroke(new Point((int) x, y), color);
                    } else {
                        Imgproc.circle(
                                m,
                                new org.opencv.core.Point((int) x, y),
                                brushSize,
                                color,
                                -1
                        );
                    }
                }
            }
        }
    }

    /**
     * Clips a stamp placed in the mask and its matching region in the stamp Mat by the same
     * amounts, so both regions keep equal sizes. For example, a stamp at x = -3 with width 11
     * becomes x = 0 with width 8 in the mask, and starts at x = 3 in the stamp. Right and bottom
     * overflow shrinks the width or height so that x + width stays below the source's size.
     */
    private void fitBrushRects(Rect maskRect, Rect sRect) {
        if (maskRect.x < 0) {
            sRect.x -= maskRect.x;
            sRect.width = Math.max(0, sRect.width + maskRect.x);
            maskRect.width = Math.max(0, maskRect.width + maskRect.x);
            maskRect.x = 0;
        }
        if (maskRect.y < 0) {
            sRect.y -= maskRect.y;
            sRect.height = Math.max(0, sRect.height + maskRect.y);
            maskRect.height = Math.max(0, maskRect.height + maskRect.y);
            maskRect.y = 0;
        }
        if (maskRect.x + maskRect.width >= mSource.width()) {
            maskRect.width = Math.max(0, maskRect.width - ((maskRect.x + maskRect.width) - mSource.width() + 1));
            sRect.width = maskRect.width;
        }
        if (maskRect.y + maskRect.height >= mSource.height()) {
            maskRect.height = Math.max(0, maskRect.height - ((maskRect.y + maskRect.height) - mSource.height() + 1));
            sRect.height = maskRect.height;
        }
    }

    /**
     * Clips the change box reported to onChangeStep to the mask's size, with the same rules as
     * fitBrushRects. Widths and heights never go below zero.
     */
    private void fitRect(Rect rect, int limitWidth, int limitHeight) {
        if (rect.x < 0) {
            rect.width = Math.max(0, rect.width + rect.x);
            rect.x = 0;
        }
        if (rect.y < 0) {
            rect.height = Math.max(0, rect.height + rect.y);
            rect.y = 0;
        }

        if (rect.x + rect.width >= limitWidth) {
            rect.width = Math.max(0, rect.width - ((rect.x + rect.width) - limitWidth + 1));
        }
        if (rect.y + rect.height >= limitHeight) {
            rect.height = Math.max(0, rect.height - ((rect.y + rect.height) - limitHeight + 1));
        }

        if (rect.width < 0) {
            rect.width = 0;
        }
        if (rect.height < 0) {
            rect.height = 0;
        }
    }

    /**
     * Builds the stamp on first use with alpha forced to 255. The stamp, mSource and mMask are cut
     * to the same clipped region before ClearStroke runs, and a stamp that falls fully outside
     * does nothing. The temporary submats are released right after the native call.
     */
    private void copyEraserStroke(Point p, Scalar color) {
        if (stroke == null) {
            initializeStroke(new Scalar(color.val[0], color.val[1], color.val[2], 255));
        }

        Rect maskRect = new Rect(p.x - brushSize, p.y - brushSize, brushSize * 2 + 1, brushSize * 2 + 1);
        Rect sRect = new Rect(0, 0, brushSize * 2 + 1, brushSize * 2 + 1);

        fitBrushRects(maskRect, sRect);

        if (maskRect.area() > 0) {
            Mat src_ = mSource.submat(maskRect);
            Mat sSub = stroke.submat(sRect);
            Mat mSub = mMask.submat(maskRect);
            ClearStroke(src_.getNativeObjAddr(), sSub.getNativeObjAddr(), mSub.getNativeObjAddr());
            src_.release();
            sSub.release();
            mSub.release();
        }
    }

    private void copyBrushStroke(Point p, Scalar color) {
        // A color with zero alpha draws nothing, which also prevents a stamp from being built with
        // it.
        double alpha = color.val[3];

        if (alpha <= 0) {
            return;
        }

        if (stroke == null) {
            initializeStroke(new Scalar(color.val[0], color.val[1], color.val[2], 255));
        }

        Rect maskRect = new Rect(p.x - brushSize, p.y - brushSize, brushSize * 2 + 1, brushSize * 2 + 1);
        Rect sRect = new Rect(0, 0, brushSize * 2 + 1, brushSize * 2 + 1);

        fitBrushRects(maskRect, sRect);

        if (maskRect.area() > 0) {
            Mat aUSub = mMask.submat(maskRect);
            Mat strokeSub = stroke.submat(sRect);
            Mat mSub = mMask.submat(maskRect);
            DrawStroke(aUSub.getNativeObjAddr(), strokeSub.getNativeObjAddr(), mSub.getNativeObjAddr(), (int) alpha);
            aUSub.release();
            strokeSub.release();
            mSub.release();
        }
    }

    /**
     * DOWN only records the start point, sets up the lasso and places the marker without painting.
     * MOVE paints and reports a change box. UP closes a lasso and reports the end. Every path
     * except DOWN ends by mirroring the Mat into the bitmap when on-the-fly updates are on, and
     * then storing the point as lastPoint.
     */
    private void onTouchMaskEvent(MotionEvent motionEvent) {
        if (!maskEditingEnabled) return;

        // Touches are mapped into mask pixel coordinates and truncated to integers.
        PointF p = s3MaskView.viewToSourceCoord(motionEvent.getX(), motionEvent.getY());
        Point point = new Point((int) p.x, (int) p.y);

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (onChangeMaskCallback != null) {
                onChangeMaskCallback.onStartChange();
            }
            initializeLasso(point);
            firstPoint = point;
            lastPoint = point;

            if (touch) {
                s3MaskView.setMarkerSize(brushSize);

                PointF vp = s3MaskView.sourceToViewCoord(point.x, point.y);
                s3MaskView.mTouch = new Point((int) vp.x ,(int) vp.y);
            }
            return;
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // Closes the outline by drawing a line from the first to the last point. It then fills
            // the polygon of the collected points, but only when more than one point was gathered.
            if (mode == Mode.Lasso && firstPoint != null && lastPoint != null) {
                drawLineOnMask(mMask, firstPoint, lastPoint, brushSize);

                lasso.mInitialized = false;
                List<MatOfPoint> points = new ArrayList<>();
                MatOfPoint approxCurve = new MatOfPoint();
                points.add(approxCurve);
                approxCurve.fromList(lasso.mPoints);
                if (approxCurve.size().area() > 1) {
                    Imgproc.fillPoly(mMask, points, getColor());
                }
            }

            s3MaskView.mTouch = null;
            if (onChangeMaskCallback != null) {
                onChangeMaskCallback.onChange();
            }
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Rect changeBoundingBox = new Rect();
            // A move at least one brush radius away is drawn as a line from the previous point, so
            // fast strokes leave no gaps. For example, with radius 5, a move from (10, 10) to (20,
            // 12) gives the box x = 5, y = 5, width 21, height 13. Shorter moves stamp only at the
            // new point.
            if (lastPoint != null && Math.hypot(lastPoint.x - point.x, lastPoint.y - point.y) >= brushSize) {
                drawLineOnMask(mMask, point, lastPoint, brushSize);

                int minX = Math.min(point.x, lastPoint.x);
                int maxX = Math.max(point.x, lastPoint.x);
                int minY = Math.min(point.y, lastPoint.y);
                int maxY = Math.max(point.y, lastPoint.y);

                changeBoundingBox.x = minX - brushSize;
                changeBoundingBox.y = minY - brushSize;
                changeBoundingBox.width = (maxX - minX) + 2 * brushSize + 1;
                changeBoundingBox.height = (maxY - minY) + 2 * brushSize + 1;
            } else {
                if (mode == Mode.Particles) {
                    // A short particle move paints a filled circle whose first channel is 1 and
                    // whose second channel is a random size in [min, max).
                    int particleSize = (int) (minParticlesSize + Math.random() * (maxParticlesSize - minParticlesSize));
                    Imgproc.circle(
                            mMask,
                            new org.opencv.core.Point(point.x, point.y),
                            brushSize,
                            new Scalar(1, particleSize, 0, 255),
                            -1
                    );
                } else {
                    Scalar color = getColor();
                    if (mode == Mode.CustomBrush) {
                        copyBrushStroke(point, color);
                    } else if (mode == Mode.CustomEraser) {
                        copyEraserStroke(point, color);
                    } else {
                        Imgproc.circle(
                                mMask,
                                new org.opencv.core.Point(point.x, point.y),
                                brushSize,
                                color,
                                -1
                        );
                    }
                }

                changeBoundingBox.x = point.x - brushSize;
                changeBoundingBox.y = point.y - brushSize;
                changeBoundingBox.width = 2 * brushSize + 1;
                changeBoundingBox.height = 2 * brushSize + 1;
            }

            if (lastPoint == null) {
                lastPoint = point;
            }
            if (firstPoint == null) {
                firstPoint = point;
            }

            // The marker is kept in view coordinates so it follows the finger across zoom levels.
            // Its Point is reused after the first move.
            if (touch) {
                PointF vp = s3MaskView.sourceToViewCoord(point.x, point.y);
                if (s3MaskView.mTouch == null) {
                    s3MaskView.mTouch = new Point((int) vp.x ,(int) vp.y);
                } else {
                    s3MaskView.mTouch.x = (int) vp.x;
                    s3MaskView.mTouch.y = (int) vp.y;
                }
            } else if (mode == Mode.Lasso) {
                initializeLasso(point);
                lasso.mMinX = Math.min(lasso.mMinX, point.x);
                lasso.mMaxX = Math.max(lasso.mMaxX, point.x);
                lasso.mMinY = Math.min(lasso.mMinY, point.y);
                lasso.mMaxY = Math.max(lasso.mMaxY, point.y);
                lasso.mPoints.add(new org.opencv.core.Point(point.x, point.y));
            }

            if (onChangeMaskCallback != null) {
                fitRect(changeBoundingBox, mMask.cols(), mMask.rows());
                onChangeMaskCallback.onChangeStep(changeBoundingBox);
            }
        }

        if (updateMaskOnImageOnTheFlyEnabled) {
            Utils.matToBitmap(mMask, maskBitmap);
            s3MaskView.invalidate();
        }

        lastPoint = point;
    }

    /**
     * Redraws both layers together with this container, so they refresh as one.
     */
    public void invalidate() {
        s3MaskView.invalidate();
        s3view.invalidate();
        super.invalidate();
    }
}
