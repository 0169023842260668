/*
 * Runs the native InstaFill routine as an interactive preview, with a set of layout options and a
 * blur strength slider. initWith must run first: it stores the source, builds a possibly
 * downscaled working copy, selects layout 1 at two thirds of the slider range, wires the listeners
 * and renders once. Each option click or slider change reruns apply on the working copy. apply
 * passes the layout code, the current and previous strength, and the persistent mAux and Blurred
 * Mats to native code, then shows the output. getResult reruns apply on the full-size source, and
 * release frees the Mats and unwires the listeners.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class InstaFillTool extends RelativeLayout implements  View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    protected MainActivity mContext;
    private View mOrigin;
    private View mSquare;
    private View mVertPost;
    private TextView mAspect_4_3;
    private TextView mAspect_3_4;
    private TextView mAspect_16_9;
    private TextView mAspect_9_16;
    private TextView mAspect_7_5;
    private View mSelectedItem = null;
    private int mSelectedType = 0;
    /**
     * Maps each option view to the layout code sent to native code, 0 to 7; mSelectedType is -1
     * when nothing is selected.
     */
    private Map<View, Integer> mItemsMap = new HashMap<>();
    protected Mat mAux = null;
    protected Mat Blurred = null;
    /**
     * Strength from the previous apply, or -1 right after initWith, so the first call never
     * matches a real slider value.
     */
    protected long mPrevStrength = -1;
    protected Mat mSource = null;
    /**
     * Preview input: a scaled copy of mSource for large images, otherwise the same object, which
     * release checks before freeing.
     */
    protected Mat mWorking = null;
    protected Bitmap mCanvas = null;
    protected SeekBar mBlurStrength;
    protected TextView mBlurStrengthValue;
    protected OpeningTool.Resolution mResolutionClass;
    protected boolean mHasChanges = false;

    public InstaFillTool(Context context) {
        this(context, null);
    }

    public InstaFillTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InstaFillTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c){
        inflate(getContext(), R.layout.insta_fill_view, this);
        mContext = (MainActivity) c;
        mBlurStrength = findViewById(R.id.blur_strength);
        mBlurStrengthValue = findViewById(R.id.blur_strength_value);
        mOrigin = findViewById(R.id.origin);
        mSquare = findViewById(R.id.square_post);
        mVertPost = findViewById(R.id.vert_post);
        mAspect_4_3 = findViewById(R.id.aspect_4_3);
        mAspect_3_4 = findViewById(R.id.aspect_3_4);
        mAspect_16_9 = findViewById(R.id.aspect_16_9);
        mAspect_9_16 = findViewById(R.id.aspect_9_16);
        mAspect_7_5 = findViewById(R.id.aspect_7_5);
        mItemsMap.put(mOrigin, 0);
        mItemsMap.put(mSquare, 1);
        mItemsMap.put(mVertPost, 2);
        mItemsMap.put(mAspect_3_4, 3);
        mItemsMap.put(mAspect_4_3, 4);
        mItemsMap.put(mAspect_9_16, 5);
        mItemsMap.put(mAspect_16_9, 6);
        mItemsMap.put(mAspect_7_5, 7);
    }

    public void initWith(Mat source, OpeningTool.Resolution resClass) {
        setVisibility(View.VISIBLE);
        mResolutionClass = resClass;
        mSource = source;
        mAux = new Mat();
        Blurred = new Mat();
        mSelectedType = 1;
        mPrevStrength = -1;
        mSelectedItem = mSquare;
        setSelectedState(mSelectedItem, true);
        // Large images are downscaled for the interactive preview
        if (source.rows() * source.cols() > 3584000) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.25, 0.25);
        } else if (source.rows() * source.cols() > 2073600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.5, 0.5);
        } else if (source.rows() * source.cols() > 921600) {
            mWorking = new Mat();
            Imgproc.resize(mSource, mWorking, new Size(), 0.75, 0.75);
        } else {
            mWorking = mSource;
        }
        mCanvas = Bitmap.createBitmap(mWorking.width(), mWorking.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mWorking, mCanvas);
        mContext.setImage(mCanvas);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mContext.mImageView.setGesturesEnabled(true);
        // The limit comes from the full source, not the preview. A 1080-pixel short side gives
        // 108, capped to 100, and 100 / 3 * 2 sets progress to 66 because the division truncates
        // first.
        int maxStrength = Math.min(mSource.width(), mSource.height()) / 10;
        mBlurStrength.setMax(Math.min(100, maxStrength));
        mBlurStrength.setProgress(mBlurStrength.getMax() / 3 * 2);
        mBlurStrength.setVisibility(View.VISIBLE);
        // The listener is attached after setProgress, so that programmatic change renders nothing
        // and the explicit apply below draws the first preview.
        mBlurStrength.setOnSeekBarChangeListener(this);
        for (View item : mItemsMap.keySet()) {
            item.setOnClickListener(this);
        }
        // apply returns a new Mat that is only needed for its bitmap, so it is released at once.
        apply(mWorking).release();
    }

    @Override
    public void onClick(View v) {
        if (v.isEnabled()) {
            // Tapping the selected option again deselects it and sends type -1. Any other tap
            // moves the highlight, and setSelectedState ignores the null left by a previous
            // deselection.
            if (mSelectedItem == v) {
                setSelectedState(v, false);
                mSelectedItem = null;
                mSelectedType = -1;
            } else {
                setSelectedState(mSelectedItem, false);
                setSelectedState(v, true);
                mSelectedItem = v;
                mSelectedType = mItemsMap.get(v);
            }
            apply(mWorking).release();
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires for programmatic progress changes, since fromUser is not checked.
        mBlurStrengthValue.setText(String.valueOf(progress));
        apply(mWorking).release();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    protected Mat apply(Mat source) {
        long start = System.currentTimeMillis();
        Mat dest = new Mat();
        long currStrength = mBlurStrength.getProgress();
        InstaFill(source.getNativeObjAddr(), dest.getNativeObjAddr(), mAux.getNativeObjAddr(),
                Blurred.getNativeObjAddr(), mSelectedType, currStrength, mPrevStrength);
        // The strength just used becomes prevStrength for the next call, which also gets the same
        // Blurred and mAux Mats.
        mPrevStrength = currStrength;
        Log.d("YAPEDDD", String.format("InstaFill, elapsed %d ms", System.currentTimeMillis() - start));
        // The output size can differ from the current canvas, for example after switching layout,
        // so the bitmap is reallocated only on a size mismatch.
        if (mCanvas.getWidth() != dest.width() || mCanvas.getHeight() != dest.height()) {
            mCanvas = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(dest, mCanvas);
        mContext.setImage(mCanvas);
        mHasChanges = true;
        // mHasChanges is set on every apply, so the confirm button shows from the first render
        // onward.
        mContext.mConfirm.setVisibility(mHasChanges ? View.VISIBLE: View.GONE);
        return dest;
    }

    private void setSelectedState(View v, boolean state) {
        if (v != null) {
            // Text options are tinted directly, LinearLayout options tint each direct child, and
            // other view types are left unchanged.
            if (v instanceof TextView) {
                updateSelectedState(v, state);
            } else if (v instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) v;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    updateSelectedState(parent.getChildAt(i), state);
                }
            }
        }
    }

    private void updateSelectedState(View v, boolean state) {
        if (v instanceof TextView) {
            TextView text = (TextView) v;
            // Disabled views always show dark gray, whatever the selected state.
            if (text.isEnabled())
                text.setTextColor(state ? getResources().getColor(R.color.colorChecked) :
                        getResources().getColor(R.color.white));
            else text.setTextColor(getResources().getColor(R.color.dark_gray));
        } else if (v instanceof ImageView) {
            ImageView image = (ImageView) v;
            if (image.isEnabled())
                image.setColorFilter(state ? getResources().getColor(R.color.colorChecked) :
                        getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            else image.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        }
    }

    public Result getResult() {
        // Rendering the full-size source also replaces the on-screen canvas with a full-size
        // bitmap. The returned Mat is not released here and passes to the Result.
        Mat dest = apply(mSource);
        return new Result(dest, mCanvas);
    }

    public void release() {
        setVisibility(View.GONE);
        // The working Mat is released only when it is a separate downscaled copy; when it aliases
        // mSource, freeing both would release the same Mat twice.
        if (mWorking != mSource) mWorking.release();
        mSource.release();
        Blurred.release();
        mAux.release();
        mContext.mBrushSizeBar.setVisibility(View.GONE);
        if (mSelectedItem != null) {
            setSelectedState(mSelectedItem, false);
            mSelectedItem = null;
        }
        mBlurStrength.setOnSeekBarChangeListener(null);
        for (View item : mItemsMap.keySet()) {
            item.setOnClickListener(null);
        }
        // References are cleared, so initWith must run again before any other call.
        mSource = null;
        mWorking = null;
        mCanvas = null;
        Blurred = null;
        mAux = null;
    }

    public native void InstaFill(long source, long dest, long aux, long blur, long type,
                                 long strength, long prevStrength);
}
