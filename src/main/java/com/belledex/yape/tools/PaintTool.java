/*
 * A RelativeLayout panel for painting over an image with a brush or eraser, with a chosen color,
 * stamp shape, size and opacity. initWith takes the source Mat, makes mMask a 4-channel copy of
 * it, and hands image, mask and source to the activity's mImageView. The view then reports edits
 * through onStartChange and onChange, which snapshot the mask for a single undo and recount the
 * edited area. Every change to a setting rebuilds the stamp in updateBrush and passes it to the
 * view. initWith must run before any mask action, getResult hands the mask to the caller, and
 * release tears down view state and frees the Mats.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements the view's mask callback so that edits made by touch in mImageView come back here for
 * backup and counting.
 */
public class PaintTool extends RelativeLayout implements ImageViewWithEditableMask.OnChangeMaskCallback {

    /**
     * Native call given the address of the resized 4-channel stamp Mat, color components scaled to
     * 0..255, and alpha 0..255; updateBrush runs it just before handing the stamp to the view.
     */
    public native void MakeBrushStroke(long bmpAddr, long r, long g, long b, long alpha);

    /**
     * Native call that fills the single-channel Mat at the second address from the 4-channel mask;
     * onChange sums that result.
     */
    public native void GetMaskFromImage(long imgAddr, long mask);

    private MainActivity mContext;

    private Bitmap mCanvas = null;

    /**
     * mSource is the 4-channel input, mMask the copy that the view paints on, and mBackup the
     * single undo snapshot. Each stays null until initWith or backup assigns it.
     */
    private Mat mBackup = null, mSource = null, mMask = null;

    /**
     * Offset for the size slider, so the brush size is mBrushSizeMin plus the progress; progress 0
     * gives size 2.
     */
    int mBrushSizeMin = 2;

    private View mCurrentTool = null;
    /**
     * Stamp index; 0 and 1 pick their own drawables, and any other value falls through to stamp 2.
     */
    private int mBrushNum = 0;

    private View mEraser, mBrush, mClear;
    private View mBrush0, mBrush1, mBrush2;
    private SeekBar mBrushSize, mOpacity;
    private TextView mBrushSizeValue, mOpacityValue;
    private View mPickColor;
    /**
     * Element sum from onChange; while it is zero the confirm button stays hidden.
     */
    private int mTotalPixelsEdited = 0;
    /**
     * Kept as a "#RRGGBB" string and parsed again each time it is used.
     */
    private String mColor = "#FFFFFF";

    public PaintTool(Context context) {
        this(context, null);
    }

    public PaintTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context is cast to MainActivity, so this view can only be created inside that activity.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.paint_tools_view, this);
        mContext = (MainActivity) context;

        mEraser = findViewById(R.id.eraser);
        mBrush = findViewById(R.id.brush);
        mClear = findViewById(R.id.clear_foreground);
        mPickColor = findViewById(R.id.color_picker);

        mBrush0 = findViewById(R.id.brush0);
        mBrush1 = findViewById(R.id.brush1);
        mBrush2 = findViewById(R.id.brush2);

        mBrushSize = (SeekBar) findViewById(R.id.paint_brush_size);
        mBrushSizeValue = (TextView) findViewById(R.id.paint_brush_size_value);
        mBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the view's mode from touch start so that onStopTrackingTouch can restore it.
            ImageViewWithEditableMask.Mode mPrevMode;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Marker and brush size get the same value; for example, progress 10 sets both to
                // 12.
                mContext.mImageView.setMarkerSize(mBrushSizeMin + progress);
                mContext.mImageView.setBrushSize(mBrushSizeMin + progress);
                mBrushSizeValue.setText(String.valueOf(mBrushSizeMin + progress));

                Log.d("YAPEDDD", "Marker size: " + (mBrushSizeMin + progress));
                updateBrush();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mPrevMode = mContext.mImageView.getMode();

                // The shadow is on only while the slider is being dragged and is turned off on
                // release.
                mContext.mImageView.setShadowEnabled(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mContext.mImageView.setMode(mPrevMode);
                mContext.mImageView.setShadowEnabled(false);

                mContext.mImageView.setForegroundAlpha(1f);
                updateBrush();
            }
        });

        mOpacity = (SeekBar) findViewById(R.id.opacity);
        mOpacityValue = (TextView) findViewById(R.id.opacity_value);

        mOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mOpacityValue.setText(String.valueOf(progress));

                Log.d("YAPEDDD", "Opacity: " + progress);
                // The eraser stamp always uses alpha 255 in updateBrush, so opacity changes
                // rebuild the stamp only for the brush.
                if (mCurrentTool == mBrush) {
                    updateBrush();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Tapping the eraser acts as a toggle. A second tap selects no tool and swaps the stamp
        // choices for the clear button. A first tap selects the eraser, deselects the brush and
        // shows the stamps.
        mEraser.setOnClickListener(v -> {
            setSelectedState(mBrush, false);
            if (mCurrentTool == mEraser) {
                setSelectedState(mEraser, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mContext.mImageView.setForegroundAlpha(1f);
                mCurrentTool = null;

                goToClearMode();
            } else {
                mCurrentTool = mEraser;
                setSelectedState(mEraser, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.CustomEraser);
                mContext.mImageView.setForegroundAlpha(1f);

                goToBrushMode();
                updateBrush();
            }
        });
        // Works like the eraser toggle, but the mode it sets is CustomBrush.
        mBrush.setOnClickListener(v -> {
            setSelectedState(mEraser, false);
            if (mCurrentTool == mBrush) {
                setSelectedState(mBrush, false);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
                mContext.mImageView.setForegroundAlpha(1f);

                mCurrentTool = null;

                goToClearMode();
            } else {
                mCurrentTool = mBrush;
                setSelectedState(mBrush, true);
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.CustomBrush);
                mContext.mImageView.setForegroundAlpha(1f);

                goToBrushMode();
                updateBrush();

            }
        });

        mPickColor.setOnClickListener(v -> {
            ColorPickerDialog cpd = new ColorPickerDialog(mContext, Color.parseColor(mColor), (c) -> {
                // Masking with 0xFFFFFF drops the alpha byte; for example, 0xFF12AB34 becomes
                // "#12AB34".
                mColor = String.format("#%06X", (0xFFFFFF & c));

                updateBrush();
            });
            cpd.setTitle(mContext.getString(R.string.text_color));
            cpd.show();
        });
        // Snapshots first so the clear can be undone, then resets the mask to the source. Needs
        // initWith to have run, because mSource and mMask are null before that. An active eraser
        // is switched to the brush.
        mClear.setOnClickListener(v -> {
            backup();
            mSource.copyTo(mMask);
            mContext.mImageView.refreshMask();

            mTotalPixelsEdited = 0;
            mContext.mConfirm.setVisibility(GONE);
            mContext.mUndo.setVisibility(hasBackup() ? VISIBLE : GONE);
            if (mCurrentTool == mEraser) {
                mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.CustomBrush);
                mContext.mImageView.setForegroundAlpha(1f);
                setSelectedState(mEraser, false);
                setSelectedState(mBrush, true);
                mCurrentTool = mBrush;
            }
        });

        // The three stamp buttons act as a radio group: one tap selects one stamp and deselects
        // the other two.
        mBrush0.setOnClickListener(v -> {
            setSelectedState(mBrush0, true);
            setSelectedState(mBrush1, false);
            setSelectedState(mBrush2, false);
            mBrushNum = 0;
            updateBrush();
        });
        mBrush1.setOnClickListener(v -> {
            setSelectedState(mBrush0, false);
            setSelectedState(mBrush1, true);
            setSelectedState(mBrush2, false);
            mBrushNum = 1;
            updateBrush();
        });
        mBrush2.setOnClickListener(v -> {
            setSelectedState(mBrush0, false);
            setSelectedState(mBrush1, false);
            setSelectedState(mBrush2, true);
            mBrushNum = 2;
            updateBrush();
        });
    }

    /**
     * Decodes the chosen stamp drawable into a 4-channel Mat and resizes it to an odd square of
     * 2*size+1, so size 12 gives 25x25. It then colors the stamp through native code and installs
     * it in the view.
     */
    private void updateBrush() {
        mContext.testSystemLibraries();
        Bitmap tmp;
        if (mBrushNum == 0) {
            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.brush_stroke0);
        } else if (mBrushNum == 1) {
            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.brush_stroke1);
        } else {
            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.brush_stroke2);
        }
        Mat brush = new Mat(tmp.getHeight(), tmp.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(tmp, brush);

        // Color.valueOf gives float components in 0..1, and these are scaled by 255 below.
        Color brushColor = Color.valueOf(Color.parseColor(mColor));
        int brushSize = mContext.mImageView.getBrushSize();
        Imgproc.resize(brush, brush, new Size(brushSize * 2 + 1, brushSize * 2 + 1));

        // For the brush, alpha is the opacity percent times 255, so 50 gives (long)127.5 = 127.
        // For the eraser, alpha is always 255.
        long alpha = mCurrentTool == mBrush ? (long) (0.01f * mOpacity.getProgress() * 255) : 255;
        MakeBrushStroke(brush.getNativeObjAddr(), (long) (brushColor.red() * 255), (long) (brushColor.green() * 255), (long) (brushColor.blue() * 255), alpha);
        mContext.mImageView.setCustomBrushStroke(brush);
    }

    /**
     * Converts a 3-channel BGR source to BGRA in place, so source, canvas and mask all have 4
     * channels. The caller's Mat is modified, and release later frees it.
     */
    public void initWith(Mat source, OpeningTool.Resolution resolution) {
        mSource = source;
        if (mSource.channels() == 3) {
            Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_BGR2BGRA, 4);
        }
        mCanvas = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mSource, mCanvas);

        mContext.mImageView.setImage(mCanvas);

        // The mask starts as an exact copy of the source.
        mMask = Mat.zeros(mCanvas.getHeight(), mCanvas.getWidth(), CvType.CV_8UC4);
        mSource.copyTo(mMask);

        mContext.mImageView.setMask(mMask);
        mContext.mImageView.setSource(mSource);

        Color brushColor = Color.valueOf(Color.parseColor(mColor));
        // The mask color comes from the current paint color with full alpha.
        mContext.mImageView.setMaskColor(new Scalar(255 * brushColor.red(), 255 * brushColor.green(), 255 * brushColor.blue(), 255));

        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setGesturesEnabled(true);

        mContext.mImageView.setForegroundUpdateEnabled(true);
        mContext.mImageView.setOnChangeMaskCallback(this);
        mContext.mImageView.setMaskEditEnabled(true);


        mContext.mImageView.resetScaleAndCenter();

        mContext.mMenu.setVisibility(VISIBLE);
        // Undo is bound to this tool and hidden until an edit creates a backup.
        mContext.mUndo.setOnClickListener((v) -> undo());
        mContext.mUndo.setVisibility(GONE);

        mEraser.setVisibility(VISIBLE);
        mBrush.setVisibility(VISIBLE);
        mClear.setVisibility(GONE);

        setSelectedState(mBrush0, true);
        setSelectedState(mBrush1, false);
        setSelectedState(mBrush2, false);
        mBrushNum = 0;

        mCurrentTool = mBrush;
        setSelectedState(mBrush, true);
        setSelectedState(mEraser, false);


        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.CustomBrush);
        mContext.mImageView.setForegroundAlpha(1f);
        mContext.mImageView.setBaseAlpha(1f);

        // The size range comes from the shorter side. For 600x900, minBorder is 600, so max
        // progress is 600/15-2=38 (sizes 2..40) and the start progress is 600/30-2=18, giving size
        // 20.
        int minBorder = Math.min(mMask.cols(), mMask.rows());
        mBrushSize.setMax(minBorder / 15 - mBrushSizeMin);
        mBrushSize.setProgress(minBorder / 30 - mBrushSizeMin);
        mBrushSizeValue.setText(String.valueOf(minBorder / 30));

        mContext.mImageView.setBrushSize(minBorder / 30);

        // Opacity starts at 100 percent, so the first brush stamp uses alpha 255.
        mOpacity.setProgress(100);
        mOpacityValue.setText(String.valueOf(100));

        setVisibility(VISIBLE);

        goToBrushMode();
        updateBrush();

        if (mContext.shouldShowIntro("FirstUsePaint")) {
            mContext.runPaintTutorial();
        }
    }

    /**
     * Snapshots the mask before each edit, so undo reverts only the latest one.
     */
    @Override
    public void onStartChange() {
        backup();
    }

    /**
     * Builds a temporary single-channel Mat, takes the sum of its elements as the edit total, and
     * frees it right away.
     */
    @Override
    public void onChange() {
        Mat mask = Mat.zeros(mMask.height(), mMask.width(), CvType.CV_8UC1);
        GetMaskFromImage(mMask.getNativeObjAddr(), mask.getNativeObjAddr());
        mTotalPixelsEdited = (int) Core.sumElems(mask).val[0];
        mask.release();

        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mUndo.setVisibility(!hasBackup() ? GONE : VISIBLE);
    }

    public boolean isAllowConfirm() {
        return mTotalPixelsEdited > 0;
    }

    public boolean hasBackup() {
        return mBackup != null;
    }

    @Override
    public void onChangeStep(Rect rect) {

    }

    /**
     * Copies the mask into a new bitmap and wraps both in the Result. mMask is then nulled so that
     * release does not free the Mat now owned by the result. Anything that later touches mMask,
     * including a second call, fails.
     */
    public Result getResult() {
        mCanvas = Bitmap.createBitmap(mMask.width(), mMask.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mMask, mCanvas);
        Result result = new Result(mMask, mCanvas);
        mMask = null;

        return result;
    }

    /**
     * The first call clones the mask, and later calls copy into that same Mat instead of
     * allocating a new one.
     */
    public void backup() {
        if (mBackup == null) {
            mBackup = mMask.clone();
        } else {
            mMask.copyTo(mBackup);
        }
    }

    /**
     * Only one level of undo exists. The backup is freed after it is restored, so a second undo
     * only refreshes the view and recounts through onChange.
     */
    public void undo() {
        if (mBackup != null) {
            mBackup.copyTo(mMask);
            mBackup.release();
            mBackup = null;
        }

        mContext.mConfirm.setVisibility(isAllowConfirm() ? VISIBLE : GONE);
        mContext.mUndo.setVisibility(GONE);
        mContext.mImageView.refreshMask();

        onChange();
    }

    /**
     * Returns the view to its shared defaults, detaches callbacks and frees the Mats. mSource must
     * be non-null, so initWith must have run.
     */
    public void release() {
        setVisibility(GONE);
        mContext.mImageView.setBaseAlpha(0.5f);
        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mImageView.setCustomTouchListener(null);
        mContext.mImageView.setSource(null);
        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(GONE);

        mSource.release();
        if (mMask != null) {
            mMask.release();
        }
        if (mBackup != null) {
            mBackup.release();
            mBackup = null;
        }

        mCanvas = null;
    }

    /**
     * In brush mode the three stamp choices are shown and the clear button is hidden.
     */
    private void goToBrushMode() {
        mBrush0.setVisibility(VISIBLE);
        mBrush1.setVisibility(VISIBLE);
        mBrush2.setVisibility(VISIBLE);

        mClear.setVisibility(GONE);
    }

    /**
     * In clear mode the clear button is shown in place of the stamp choices.
     */
    private void goToClearMode() {
        mClear.setVisibility(VISIBLE);

        mBrush0.setVisibility(GONE);
        mBrush1.setVisibility(GONE);
        mBrush2.setVisibility(GONE);
    }

    /**
     * Tints a tool button. For a LinearLayout, image children get the selected or unselected tint,
     * while text children only reflect enabled or disabled. Any other non-null view must be an
     * ImageView. A disabled view turns gray whatever the selected flag says.
     */
    private void setSelectedState(View v, boolean selected) {
        if (v == null) return;
        if (v instanceof LinearLayout) {
            LinearLayout vgroup = (LinearLayout) v;
            for (int i = 0; i < vgroup.getChildCount(); i++) {
                View item = vgroup.getChildAt(i);
                if (item instanceof ImageView) {
                    ImageView view = (ImageView) item;
                    if (v.isEnabled()) {
                        if (selected) {
                            view.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        } else {
                            view.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        view.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                } else if (item instanceof TextView) {
                    TextView view = (TextView) item;
                    if (v.isEnabled()) {
                        view.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        view.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            }
        } else {
            ImageView view = (ImageView) v;
            if (v.isEnabled()) {
                if (selected) {
                    view.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                } else {
                    view.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            } else {
                view.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
