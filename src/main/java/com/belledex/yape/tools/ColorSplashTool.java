/*
 * Runs a colour-splash editing panel. initWith shows a grayscale copy of the given image and gives
 * a zeroed mask to the activity's image view. Mask-change callbacks then either paint source
 * colour or gray straight into that copy (the colour and gray brushes), or, in brush and eraser
 * modes, enable the repaint button once any pixel is marked. Repaint clones the source, image and
 * mask and runs the native ChangeLocalColor on a worker thread. It posts the output back to the UI
 * thread unless interrupt() has already restored the backup. The five toolbar buttons act as
 * toggles that share one selected item, and release() frees the Mats still held.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import org.opencv.imgproc.Imgproc;

public class ColorSplashTool extends RelativeLayout implements ImageViewWithEditableMask.OnChangeMaskCallback {
    private OpeningTool.Resolution mResolutionClass = OpeningTool.Resolution.SD;
    private MainActivity mContext;
    private Mat mSource = null;
    private Mat mGray = null;
    private Bitmap mCanvas = null;
    /**
     * The working image that mCanvas mirrors through matToBitmap; getResult hands it off and nulls
     * it.
     */
    private Mat mImageMat = null;
    private Mat mBackup = null;
    /**
     * Four-channel mask that the image view edits; this class reads only channel 0, both as the
     * copy mask and as the repaint trigger.
     */
    private Mat mMask = null;
    /**
     * Single-channel scratch that getMask reuses, so each call overwrites what an earlier caller
     * was given.
     */
    private Mat mTmpMask = null;

    private LinearLayout mColorBrush;
    private LinearLayout mGrayBrush;
    private LinearLayout mBrush;
    private LinearLayout mEraser;
    private LinearLayout mRunRepaint;

    /**
     * Non-null while a repaint is running and has been neither delivered nor cancelled; the posted
     * result compares itself against it to drop stale runs.
     */
    private Thread mWorkingThread = null;
    /**
     * The highlighted toolbar button, or null; onToolClick toggles it and the click handlers read
     * it to choose the mode.
     */
    private View mSelectedItem = null;

    public ColorSplashTool(Context context) {
        this(context, null);
    }

    public ColorSplashTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSplashTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.color_change_tools_view, this);
        // The context must be the MainActivity, because its image view, menu, brush bar and
        // overlays are driven directly.
        mContext = (MainActivity) context;
        mColorBrush = findViewById(R.id.color_brush);
        mGrayBrush = findViewById(R.id.gray_brush);
        mBrush = findViewById(R.id.brush);
        mEraser = findViewById(R.id.eraser);
        mRunRepaint = findViewById(R.id.run_repaint);

        // onToolClick runs first, so a click on the already selected button clears mSelectedItem
        // and the mode falls back to None.
        mColorBrush.setOnClickListener((view) -> {
            onToolClick(view);

            // The foreground is cleared before a painting brush starts, since those strokes are
            // written straight into the canvas.
            mContext.mImageView.clearForeground();
            if (mSelectedItem == view) {
                setMode(ImageViewWithEditableMask.Mode.ColorBrush);
            } else {
                setMode(ImageViewWithEditableMask.Mode.None);
            }
        });

        mGrayBrush.setOnClickListener((view) -> {
            onToolClick(view);

            mContext.mImageView.clearForeground();
            if (mSelectedItem == view) {
                setMode(ImageViewWithEditableMask.Mode.GrayBrush);
            } else {
                setMode(ImageViewWithEditableMask.Mode.None);
            }
        });

        // Brush and eraser only edit the mask; their strokes reach the last branch of
        // onChangeStep, which decides whether repaint is enabled.
        mBrush.setOnClickListener((view) -> {
            onToolClick(view);

            if (mSelectedItem == view) {
                setMode(ImageViewWithEditableMask.Mode.Brush);
            } else {
                setMode(ImageViewWithEditableMask.Mode.None);
            }
        });

        mEraser.setOnClickListener((view) -> {
            onToolClick(view);

            if (mSelectedItem == view) {
                setMode(ImageViewWithEditableMask.Mode.Eraser);
            } else {
                setMode(ImageViewWithEditableMask.Mode.None);
            }
        });

        mRunRepaint.setOnClickListener((view) -> {
            onToolClick(view);
            // Mode None keeps strokes from changing the mask during the run, and the isRunning
            // check stops a second click from starting another thread.
            setMode(ImageViewWithEditableMask.Mode.None);

            if (!isRunning()) {
                start();
            }
        });
    }

    /**
     * Must run before any brush mode is set, because setMode reads the size of mMask; original is
     * kept as mSource and is freed by release().
     */
    public void initWith(Mat original, OpeningTool.Resolution resolution) {
        setVisibility(View.VISIBLE);
        mResolutionClass = resolution;
        mSource = original;

        int width = original.cols();
        int height = original.rows();
        mMask = new Mat(height, width, CvType.CV_8UC4);
        // An all-zero mask means nothing is coloured yet and repaint stays disabled until a stroke
        // marks a pixel.
        mMask.setTo(Scalar.all(0));
        // start from a grayscale copy kept in the source's channel layout
        if (mSource.channels() == 3) {
            mImageMat = new Mat(height, width, CvType.CV_8UC3);
            Imgproc.cvtColor(mSource, mImageMat, Imgproc.COLOR_RGB2GRAY);
            Imgproc.cvtColor(mImageMat, mImageMat, Imgproc.COLOR_GRAY2RGB);
        } else {
            mImageMat = new Mat(height, width, CvType.CV_8UC4);
            Imgproc.cvtColor(mSource, mImageMat, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.cvtColor(mImageMat, mImageMat, Imgproc.COLOR_GRAY2RGBA);
        }
        // The bitmap the view shows; later edits rewrite it in place with matToBitmap and then
        // invalidate the view.
        mCanvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mImageMat, mCanvas);
        mContext.setImage(mCanvas);

        mContext.mImageView.setMask(mMask);
        mContext.mImageView.setMaskEditEnabled(true);
        mContext.mImageView.setMaskColor(new Scalar(255, 255, 0, 128));

        mContext.mMenu.setVisibility(View.VISIBLE);
        resetSelection();
        setToolEnable(mRunRepaint, false);
        mContext.mImageView.setGesturesEnabled(true);
        mContext.mConfirm.setVisibility(View.VISIBLE);
        mContext.mImageView.setOnChangeMaskCallback(this);

        // resetSelection left mSelectedItem null, so this click selects the colour brush instead
        // of toggling it off.
        setMode(ImageViewWithEditableMask.Mode.ColorBrush);
        onToolClick(mColorBrush);
        setSelectedState(mColorBrush, true);

        if (mContext.shouldShowIntro("FirstUseColorSplash")) {
            mContext.runSplashTutorial();
        }
    }

    /**
     * Removes the highlight from all five buttons and drops to mode None; enabled states are left
     * as they are.
     */
    public void resetSelection() {
        mSelectedItem = null;
        setSelectedState(mColorBrush, false);
        setSelectedState(mGrayBrush, false);
        setSelectedState(mBrush, false);
        setSelectedState(mEraser, false);
        setSelectedState(mRunRepaint, false);
        setMode(ImageViewWithEditableMask.Mode.None);
    }

    /**
     * Repaints the button for its new enabled state; if it was the selected tool, the selection
     * and mode are cleared too, so a disabled button never stays active.
     */
    public void setToolEnable(View view, boolean enabled) {
        // 设置使能状态
        view.setEnabled(enabled);
        // 当前View原先为选择状态
        if (mSelectedItem == view) {
            setSelectedState(mSelectedItem, false);
            setMode(ImageViewWithEditableMask.Mode.None);
            mSelectedItem = null;
        } else {
            // 恢复非选择状态
            setSelectedState(view, false);
        }
    }

    public void onToolClick(View view) {
        // Disabled buttons are ignored; otherwise the highlight moves to this button, or is
        // removed when this button was already selected.
        if (view.isEnabled()) {
            // 点击的VIEW原先非选择状态
            if (mSelectedItem != view) {
                // 原VIEW置为非选择状态
                setSelectedState(mSelectedItem, false);
                // 当前VIEW置为选择状态
                setSelectedState(view, true);
                mSelectedItem = view;
            } else {
                // 当前VIEW置为非选择状态
                setSelectedState(view, false);
                mSelectedItem = null;
            }
        }
    }

    /**
     * A disabled view turns dark gray whatever selected says; an enabled one gets the checked
     * colour when selected, else white. Text labels follow only the enabled state, and any view
     * that is not a LinearLayout is cast to ImageView.
     */
    private void setSelectedState(View view, boolean selected) {
        if (view != null) {
            if (view instanceof LinearLayout) {
                for (int index = 0; index < ((LinearLayout) view).getChildCount(); ++index) {
                    View child = ((LinearLayout) view).getChildAt(index);
                    if (child instanceof ImageView) {
                        ImageView iv = (ImageView) child;
                        if (view.isEnabled()) {
                            if (selected)
                                iv.setColorFilter(getResources().getColor(R.color.colorChecked),
                                        PorterDuff.Mode.SRC_IN);
                            else
                                iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        } else
                            iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    } else if (child instanceof TextView) {
                        TextView tv = (TextView) child;
                        if (view.isEnabled())
                            tv.setTextColor(getResources().getColor(R.color.white));
                        else
                            tv.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                }
            } else {
                ImageView iv = (ImageView) view;
                if (view.isEnabled())
                    if (selected)
                        iv.setColorFilter(getResources().getColor(R.color.colorChecked),
                                PorterDuff.Mode.SRC_IN);
                    else
                        iv.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                else
                    iv.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void onStartChange() {
        // The start and end of a stroke run the same full refresh as each step, with no region.
        onChangeStep(null);
    }

    @Override
    public void onChange() {
        onChangeStep(null);
    }

    @Override
    public void onChangeStep(Rect region) {
        if (mContext.mImageView.getMode() == ImageViewWithEditableMask.Mode.ColorBrush) {
            mSource.copyTo(mImageMat, getMask());
            Utils.matToBitmap(mImageMat, mCanvas);

            mContext.mImageView.invalidate();
        } else if (mContext.mImageView.getMode() == ImageViewWithEditableMask.Mode.GrayBrush) {

            if (mGray == null) {
                // Created with one channel, but cvtColor reallocates it to the source's 3 or 4
                // channels so it matches mImageMat for copyTo.
                mGray = new Mat(mSource.rows(), mSource.cols(), CvType.CV_8UC1);
                if (mSource.channels() == 3) {
                    Imgproc.cvtColor(mSource, mGray, Imgproc.COLOR_RGB2GRAY);
                    Imgproc.cvtColor(mGray, mGray, Imgproc.COLOR_GRAY2RGB);
                } else {
                    Imgproc.cvtColor(mSource, mGray, Imgproc.COLOR_RGBA2GRAY);
                    Imgproc.cvtColor(mGray, mGray, Imgproc.COLOR_GRAY2RGBA);
                }
            }

            mGray.copyTo(mImageMat, getMask());
            Utils.matToBitmap(mImageMat, mCanvas);

            mContext.mImageView.invalidate();
        } else {
            // Sum of channel 0 over every pixel, so it is positive as soon as any pixel is marked;
            // for example, a single pixel at 255 gives 255.
            int maskPixelsCount = (int) Core.sumElems(mMask).val[0];
            setToolEnable(mRunRepaint, maskPixelsCount > 0);
        }
    }

    public boolean isRunning() {
        return mWorkingThread != null;
    }

    public Result getResult() {
        Result res = new Result(mImageMat, mCanvas);
        // After this, mImageMat is null, so the editing paths need initWith to run again before
        // use.
        mImageMat = null; // remove link so release() keeps the Mat
        return res;
    }

    /**
     * Extracts channel 0 of mMask into a lazily created single-channel Mat sized from mCanvas. The
     * same Mat comes back on every call, so callers that keep it must clone it, as start() does.
     */
    private Mat getMask() {
        if (mTmpMask == null) {
            mTmpMask = new Mat(mCanvas.getHeight(), mCanvas.getWidth(), CvType.CV_8UC1);
        }
        Core.extractChannel(mMask, mTmpMask, 0);
        return mTmpMask;
    }

    public void setMode(ImageViewWithEditableMask.Mode mode) {
        ImageViewWithEditableMask.Mode prevMode = mContext.mImageView.getMode();

        mContext.mImageView.setMode(mode);
        // Foreground updates stay off for the colour and gray brushes, which write into mCanvas
        // themselves; leaving either of those modes clears the foreground.
        mContext.mImageView.setForegroundUpdateEnabled(mode != ImageViewWithEditableMask.Mode.ColorBrush
                && mode != ImageViewWithEditableMask.Mode.GrayBrush);

        if (prevMode == ImageViewWithEditableMask.Mode.ColorBrush
                || prevMode == ImageViewWithEditableMask.Mode.GrayBrush) {
            mContext.mImageView.clearForeground();
        }

        if (mode == ImageViewWithEditableMask.Mode.ColorBrush || mode == ImageViewWithEditableMask.Mode.GrayBrush
                || mode == ImageViewWithEditableMask.Mode.Eraser || mode == ImageViewWithEditableMask.Mode.Brush) {
            // The size range scales with the shorter side: a 1200x900 image gives 900, so sizes
            // run from 30 to 90.
            int max = Math.min(mMask.cols(), mMask.rows());
            mContext.mBrushSizeBar.setRange(max / 30, max / 10);
            mContext.mBrushSizeBar.setValue(mContext.mImageView.getBrushSize());
            mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
        } else {
            mContext.mBrushSizeBar.setVisibility(View.GONE);
        }
    }

    public void start()  {

        // Deselecting sets mode None, so strokes cannot change the mask while the native call
        // reads its clone.
        resetSelection();
        mContext.mConfirm.setVisibility(View.GONE);
        mContext.mShadow.setVisibility(View.VISIBLE);
        mContext.mProgress.show(400);

        // Kept so that interrupt() can restore the previous result.
        if (mBackup != null)
            mBackup.release();
        mBackup = mImageMat.clone();
        // The run works on its own copies, so a cancel or release() neither frees what it reads
        // nor sees its result land afterwards.
        final Mat src = mSource.clone(), out = mImageMat.clone(), mask = getMask().clone();
        mWorkingThread = new Thread() {
            @Override
            public void run() {
                long orig = src.getNativeObjAddr();// 得到Mat
                long dst = out.getNativeObjAddr();// 得到Mat
                long mas = mask.getNativeObjAddr();
                ChangeLocalColor(orig, dst, mas);
                src.release();
                mask.release();

                if (!isInterrupted()) {
                    mContext.runOnUiThread(() -> {
                        // A cancel or a newer run has replaced mWorkingThread, so this output is
                        // dropped instead of overwriting the restored pixels.
                        if (mWorkingThread != this) {
                            out.release();
                            return;
                        }
                        out.copyTo(mImageMat);
                        out.release();
                        Utils.matToBitmap(mImageMat, mCanvas);
                        // The mask is unchanged by the run, so repaint stays disabled until a
                        // brush or eraser stroke enables it again.
                        setToolEnable(mRunRepaint, false);
                        mContext.mShadow.setVisibility(View.INVISIBLE);
                        mContext.mConfirm.setVisibility(View.VISIBLE);
                        mContext.mProgress.hideNow();
                        mWorkingThread = null;

                        mContext.mImageView.clearForeground();
                        mContext.mImageView.invalidate();
                    });
                } else {
                    out.release();
                }
            }
        };

        mWorkingThread.start();
    }

    public void interrupt() {
        // Clearing mWorkingThread makes an already posted result discard itself; Thread.interrupt
        // only sets a flag, so the native call keeps running until it returns.
        mWorkingThread.interrupt();
        mWorkingThread = null;

        mContext.mConfirm.setVisibility(View.VISIBLE);
        mContext.mShadow.setVisibility(View.INVISIBLE);
        mContext.mProgress.hideNow();

        // Restores the image captured in start() and redraws the canvas from it.
        if (mBackup != null) {
            mBackup.copyTo(mImageMat);
            mBackup.release();
            mBackup = null;

            Utils.matToBitmap(mImageMat, mCanvas);
        }

        mContext.mImageView.clearForeground();
        mContext.mImageView.invalidate();
    }

    public void release() {
        // Detaches the panel from the image view and frees each Mat still held, nulling each one
        // so a second call leaves them alone; mImageMat is skipped if getResult already took it.
        setVisibility(GONE);

        mContext.mImageView.resetForeground();
        mContext.mImageView.setMaskEditEnabled(false);
        mContext.mImageView.setForegroundUpdateEnabled(false);
        mContext.mImageView.setOnChangeMaskCallback(null);
        mContext.mBrushSizeBar.setVisibility(View.GONE);

        if (mSource != null)
            mSource.release();
        if (mBackup != null)
            mBackup.release();
        if (mGray != null)
            mGray.release();
        if (mImageMat != null)
            mImageMat.release();
        if (mMask != null)
            mMask.release();
        if (mTmpMask != null)
            mTmpMask.release();

        mGray = null;
        mMask = null;
        mSource = null;
        mImageMat = null;
        mBackup = null;
        mTmpMask = null;
    }

    /**
     * Takes the native addresses of the source, output and single-channel mask Mats; the caller
     * reads the output Mat once it returns.
     */
    public native void ChangeLocalColor(long srcMatAddr, long dstMatAddr, long matAddrAlpha);
}
