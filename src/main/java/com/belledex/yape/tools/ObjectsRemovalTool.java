/*
 * Removes painted objects from an image with a native inpainter. The user paints a target region,
 * read from channel 1 of a four-channel mask, and an optional source region, read from channel 2.
 * initWith sets up the bitmap, mask and brush and hands the image to the native side on a
 * background thread. startInpainting checks the target, pushes an undo snapshot, initialises the
 * inpainter and loops stepInpainting on a worker thread, which writes each partial result into
 * mDstImage and mImage. Success re-prepares the inpainter with the result. Errors and interruption
 * roll back through undo. Volatile flags carry run and interrupt state between the UI thread and
 * the worker.
 */
package com.belledex.yape.tools;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.CpuInfo;
import com.belledex.yape.utils.MsgHelper;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.ObjectRemovalToolsView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ObjectsRemovalTool {

    public native void PrepareInpainter(long src, int resolutionId);
    public native void InitInpainter(long targetMask, long sourceMask, int patchSize, float maxPerturbation);
    public native boolean HasInpainter();
    public native boolean Inpaint(long dst, int iterations);
    public native boolean InpaintingCompleted();
    public native void InpaintStd(long src, long src_mask, long dst, int patchSize, int iterNum);

    /**
     * Checked after InitInpainter through HasErrorStr and after completion through HasErrors and
     * GetErrorCode.
     */
    public native boolean HasErrors();
    public native int GetErrorCode();
    public native boolean HasErrorStr();
    public native String GetErrorStr();

    private MainActivity mContext;
    private ObjectRemovalToolsView mTools;
    /**
     * Parallel lists in which the same index holds one snapshot of image and mask. startInpainting
     * caps them at four entries, and the mask Mats are released when evicted or on release.
     */
    private List<Bitmap> mHistory = new ArrayList<>();
    private List<Mat> mMaskHistory = new ArrayList<>();
    private ImageViewWithEditableMask mImageView;
    /**
     * Volatile because the UI thread writes them in interrupt and startInpainting while the worker
     * reads and writes them.
     */
    private volatile boolean mInpaintingPerforming = false;
    private volatile boolean mInpaintingInterrupted = false;
    private boolean mPatchSizeManuallyInstalled = false;

    private Rect  mTargetRect = null;
    /**
     * Starts at max(w, h) / 50 and is then recomputed from the target bounds; InitInpainter
     * receives 2 * mPatchSize + 1.
     */
    private int   mPatchSize = 20;
    /**
     * Iterations per Inpaint call; reset to 4 on each start and raised by one whenever a call
     * takes under 45 ms.
     */
    private int   mSteps = 4;
    private int   mToolId = -1;
    private Bitmap mImage = null;
    private Mat    mDstImage = null;
    private Mat    mMask  = null;
    /**
     * Saved when a run starts so that interrupt can restore the confirm and undo buttons.
     */
    private int    mPrevConfirmVisibility = View.GONE;
    private OpeningTool.Resolution mResolutionClass = OpeningTool.Resolution.SD;

    public ObjectsRemovalTool(MainActivity context, ImageViewWithEditableMask imageView) {
        mContext = context;
        mImageView = imageView;
    }

    public void initWith(Mat source, OpeningTool.Resolution resolution, ObjectRemovalToolsView tools) {
        mResolutionClass = resolution;
        mTools = tools;
        mTools.setVisibility(View.VISIBLE);

        int w = source.cols(), h = source.rows();
        // For a 4000x3000 image the patch size starts at 80.
        mPatchSize = Math.max(w, h) / 50;
        mMask = Mat.zeros(h, w, CvType.CV_8UC4);
        mImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(source, mImage);

        mImageView.setImage(mImage);
        mImageView.setMask(mMask);
        mImageView.setMaskEditEnabled(true);
        mImageView.setForegroundUpdateEnabled(true);
        mImageView.setMaskColor(new Scalar(255, 255, 0, 128));

        // For a 3000-pixel short side the brush ranges from 40 to 428 and starts at 300.
        int minDimen = Math.min(mMask.cols(), mMask.rows());
        mContext.mBrushSizeBar.setRange(Math.max(3, minDimen / 75),
                minDimen / 7);
        mContext.mImageView.setBrushSize(minDimen / 10);
        mContext.mBrushSizeBar.setValue(minDimen / 10);

        prepareInpainter(source);

        mContext.mEraserToolsView.resetSelection();
        mContext.mEraserToolsView.setPrepareState();
        mContext.mMenu.setVisibility(View.VISIBLE);

        mContext.mUndo.setOnClickListener(v -> undo());

        mImageView.setOnChangeMaskCallback(new ImageViewWithEditableMask.OnChangeMaskCallback() {
            @Override
            public void onChange() {
                checkTargetMaskState();
            }

            @Override
            public void onStartChange() {

            }

            @Override
            public void onChangeStep(Rect rect) {
            }
        });

        mImageView.setGesturesEnabled(true);

        // 0: target brush, 1: source brush, 2: eraser, 3: start/stop inpainting
        mTools.setListener((tid) -> {
            // The target brush colour has 255 in channel 1. The source brush colour has a non-zero
            // channel 2 and a zero channel 1. These match the channels getTargetMask and
            // getSourceMask read.
            if (tid == 0) {
                mImageView.setMaskColor(new Scalar(255, 255, 0, 128));
                mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
                mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
                mToolId = tid;
            }
            else if (tid == 1) {
                mImageView.setMaskColor(new Scalar(255, 0, 1, 128));
                mImageView.setMode(ImageViewWithEditableMask.Mode.Brush);
                mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
                mToolId = tid;
            }
            else if (tid == 2) {
                mImageView.setMode(ImageViewWithEditableMask.Mode.Eraser);
                mContext.mBrushSizeBar.setVisibility(View.VISIBLE);
                mToolId = tid;
            }
            else {
                mContext.mBrushSizeBar.setVisibility(View.GONE);
                this.mImageView.setMode(ImageViewWithEditableMask.Mode.None);

                // Tool 3 starts a run, or interrupts the one in progress; it does not change
                // mToolId, so the last brush can be reselected afterwards.
                if (tid == 3) {
                    if (!this.isRunning()) {
                        this.startInpainting();
                    } else {
                        this.interrupt();
                    }
                }
                else {
                    // IDs above 3 are stored, but interrupt and completion only reselect IDs 0 to
                    // 2.
                    mToolId = tid;
                }
            }
        });

        checkTargetMaskState();

        if (mContext.shouldShowIntro("FirstUseObjectRemoval")) {
            mContext.runObjectRemovalTutorial();
        }
    }

    public boolean isRunning() {
        return mInpaintingPerforming;
    }

    public Result getResult() {
        Result result = new Result(mDstImage, mImage);
        mDstImage = null; // ownership moved to result
        return result;
    }

    /**
     * The resolution is passed as its ordinal. The Mat must stay alive until the background thread
     * has read it.
     */
    private void prepareInpainter(Mat image) {
        (new Thread(() -> PrepareInpainter(image.getNativeObjAddr(), mResolutionClass.ordinal()))).start();
    }

    public void startInpainting() {
        Mat tmask = getTargetMask();
        long tmask_addr = tmask.getNativeObjAddr();
        if (tmask_addr == 0) {
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.oops),
                    mContext.getString(R.string.smth_went_wrong));
            return;
        }

        float totalArea = (float)(mImage.getWidth() * mImage.getHeight());
        // Counts painted pixels, assuming each is 255. For 4000x3000 the limit is 4,000,000
        // pixels, a third of the image.
        int tframe_count = (int)(Core.sumElems(tmask).val[0]) / 255;

        if (tframe_count > totalArea / 3) {
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.oops),
                    mContext.getString(R.string.erasing_err_too_big_redraw_area));
            return;
        }

        // Refreshes mTargetRect and mPatchSize. Returns early if no target has been painted.
        checkTargetMaskState();
        if (mTargetRect == null) {
            return;
        }

        // Evicts the oldest snapshot, releasing its mask, before pushing the new one.
        if (mHistory.size() >= 4) {
            mHistory.remove(0);
            mMaskHistory.get(0).release();
            mMaskHistory.remove(0);
        }

        // Snapshot taken before the mask is cleared or the image is overwritten, so undo restores
        // the painted state.
        mHistory.add(mImage.copy(mImage.getConfig(), mImage.isMutable()));
        mMaskHistory.add(mMask.clone());

        CpuInfo cpuInfo = new CpuInfo();
        CpuInfo.DeviceType deviceType = cpuInfo.getDeviceType();

        // Example: a 200x150 target in a 4000x3000 image gives a ratio of 400, so area_mod is 2. A
        // device type with ordinal 0 then gives max_perturb 2, and ordinal 3 gives about 1.0. A
        // patch size of 7 becomes 15.
        float tframe_area = (float)(mTargetRect.width * mTargetRect.height);
        float area_ratio = totalArea / tframe_area;
        float area_mod = area_ratio > 100 ? 2 : (area_ratio > 20) ? 0.75f : 0.33f;
        float max_perturb = area_mod / (deviceType.ordinal() * 0.33f + 1.0f);
        int new_patch_size = (int)Math.floor(mPatchSize * 2 + 1);

        // A zero address tells InitInpainter that no source mask was painted.
        long sm_addr = 0;
        Mat src_mask = getSourceMask();
        if (src_mask != null)
            sm_addr = src_mask.getNativeObjAddr();

        InitInpainter(tmask.getNativeObjAddr(), sm_addr, new_patch_size, max_perturb);
        if (HasErrorStr()) {
            String msg = GetErrorStr();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.oops),
                    mContext.getString(R.string.smth_went_wrong) + ": " +msg);

            // Pops the snapshot just pushed, putting back the painted mask and the image.
            undo();
        }
        else {
            // The painted strokes are cleared from the view during the run; the undo snapshot
            // still holds them.
            mMask.setTo(Scalar.all(0));
            mImageView.setMaskColor(new Scalar(255, 255, 0, 128));
            mImageView.setMask(mMask);
            mInpaintingInterrupted = false;
            mInpaintingPerforming = true;
            mSteps = 4;
            mImageView.setMaskEditEnabled(false);
            mImageView.setPanLimit(1);
            mContext.mEraserToolsView.setStoppingState();
            mPrevConfirmVisibility = mContext.mConfirm.getVisibility();
            mContext.mConfirm.setVisibility(View.GONE);
            mContext.mUndo.setVisibility(View.GONE);

            (new Thread(() -> {
                // Runs until the inpainting completes or interrupt sets the flag; an interrupted
                // run is rolled back on the UI thread.
                while (mInpaintingPerforming && !mInpaintingInterrupted) {
                    stepInpainting();
                }

                if (mInpaintingInterrupted) {
                    mInpaintingInterrupted = false;
                    mContext.runOnUiThread(this::undo);
                }
            })).start();
        }
    }

    private void stepInpainting() {
        // Allocated once as a three-channel Mat and reused across steps and runs until getResult
        // takes ownership.
        if (mDstImage == null) {
            mDstImage = new Mat(mImage.getHeight(), mImage.getWidth(), CvType.CV_8UC3);
        }

        long start = System.currentTimeMillis();

        // Each update is copied into the shared bitmap on the worker thread, and the view is
        // invalidated on the UI thread.
        if (Inpaint(mDstImage.getNativeObjAddr(), mSteps)) {
            long end = System.currentTimeMillis();

            // Example: a call that finishes in 30 ms raises the steps from 4 to 5. The count never
            // goes down.
            if (end - start < 45) {
                Log.d("YAPEDDD", String.format("Modify step from %d -> %d", mSteps, mSteps + 1));
                mSteps += 1;
            }

            Utils.matToBitmap(mDstImage, mImage);
            mContext.runOnUiThread(() -> mImageView.invalidate());
        }

        boolean bInpaintingCompleted = InpaintingCompleted();
        // Keeps the flag false if interrupt cleared it during this step.
        mInpaintingPerforming = mInpaintingPerforming && !bInpaintingCompleted;
        if (!mInpaintingPerforming) {
            mContext.runOnUiThread(() -> {
                mImageView.setMaskEditEnabled(true);
                if (bInpaintingCompleted) {
                    onInpaintingCompleted();
                }
            });
        }
    }

    /**
     * Runs on the UI thread; the worker sees the flags at its next loop check and then schedules
     * undo. Both buttons take the saved confirm visibility.
     */
    public void interrupt() {
        mImageView.setMaskEditEnabled(true);
        mInpaintingInterrupted = true;
        mInpaintingPerforming = false;
        mContext.mConfirm.setVisibility(mPrevConfirmVisibility);
        mContext.mUndo.setVisibility(mPrevConfirmVisibility);

        if (mToolId >= 0 && mToolId <= 2) {
            mTools.onToolSelected(mToolId);
        }

        checkTargetMaskState();
    }

    private void onInpaintingCompleted() {
        mContext.mConfirm.setVisibility(View.VISIBLE);
        mContext.mUndo.setVisibility(View.VISIBLE);
        mImageView.setPanLimit(3);
        mContext.mEraserToolsView.setPrepareState();
        if (mToolId >= 0 && mToolId <= 2) {
            mTools.onToolSelected(mToolId);
        }

        // Code 1 means too little source area and code 2 means no patch was found. Any other
        // positive code shows a warning with no message text. Any error rolls back.
        String err = null;
        if (HasErrors()) {
            int errCode = GetErrorCode();
            if (errCode > 0) {
                if (errCode == 1) {
                    err = mContext.getString(R.string.erasing_err_insuff_src_area);
                } else if (errCode == 2) {
                    err = mContext.getString(R.string.erasing_err_patch_not_found);
                }
                MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.oops), err);
            }
            undo();
            return;
        }

        // Re-prepares the inpainter with the result so that the next run starts from the edited
        // image.
        prepareInpainter(mDstImage);
    }

    public void checkTargetMaskState() {
        // Channel 1 sums 255 per painted pixel; for example, 100 pixels sum to 25500. A zero sum
        // disables tool 3 and leaves mTargetRect unchanged.
        Scalar sum_mask = Core.sumElems(mMask);

        int tframe_pixels = (int) sum_mask.val[1];
        mContext.mEraserToolsView.setToolEnable(3, tframe_pixels > 0);

        if (tframe_pixels > 0) {
            Mat nonZeros = new Mat();
            Mat targetMask = getTargetMask();
            Core.findNonZero(targetMask, nonZeros);
            targetMask.release();

            MatOfPoint points = new MatOfPoint(nonZeros);
            mTargetRect = Imgproc.boundingRect(points);
            points.release();
            nonZeros.release();

            if (!mPatchSizeManuallyInstalled) {
                // Example: a 30x10 target gives 10 / 20 = 0, which is raised to 1.
                mPatchSize = Math.max(1,
                        Math.min(mTargetRect.width, mTargetRect.height) / 20);
            }
        }
    }

    private void undo() {
        if (mHistory.isEmpty()) {
            return;
        }

        int last = mHistory.size() - 1;
        mImage = mHistory.get(last);
        mHistory.remove(last);
        mMask = mMaskHistory.get(last);
        mMaskHistory.remove(last);

        // Converts the restored bitmap back to a Mat, which the native inpainter is prepared from
        // again.
        Mat restored = new Mat(mImage.getHeight(), mImage.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(mImage, restored);

        prepareInpainter(restored);

        mImageView.setImage(mImage);
        mImageView.setMask(mMask);
        mImageView.syncScaleAndCenter();
        mImageView.invalidate();
        mContext.mEraserToolsView.setPrepareState();
        if (mHistory.isEmpty()) {
            mContext.mConfirm.setVisibility(View.GONE);
            mContext.mUndo.setVisibility(View.GONE);
        }
        checkTargetMaskState();
    }

    /**
     * Returns a new single-channel Mat that the caller owns.
     */
    private Mat getTargetMask() {
        Mat target = Mat.zeros(mMask.height(), mMask.width(), CvType.CV_8UC1);
        Core.extractChannel(mMask, target, 1);
        return target;
    }

    /**
     * Returns null when nothing is painted in channel 2, which startInpainting turns into a zero
     * address.
     */
    private Mat getSourceMask() {
        Mat src = Mat.zeros(mMask.height(), mMask.width(), CvType.CV_8UC1);
        Core.extractChannel(mMask, src, 2);
        if (Core.countNonZero(src) > 0) {
            return src;
        }
        return null;
    }

    public void release() {
        mTools.setVisibility(View.GONE);

        for (Mat m : mMaskHistory) {
            m.release();
        }

        mMaskHistory.clear();
        mHistory.clear();
        mImageView.resetForeground();
        mImageView.setMaskEditEnabled(false);
        mImageView.setOnChangeMaskCallback(null);

        mContext.mUndo.setOnClickListener(null);
        mContext.mUndo.setVisibility(View.GONE);
        mContext.mBrushSizeBar.setVisibility(View.GONE);
    }
}
