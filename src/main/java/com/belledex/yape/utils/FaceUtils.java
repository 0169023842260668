/*
 * Base class for image tools that edit detected faces with a scroll wheel, and that download,
 * unpack and use a face landmark predictor model. initWith clones the source into mResult, shows
 * it as a bitmap and wires the wheel so that each new step calls process; process runs the
 * subclass's apply, then finalize refreshes the bitmap and the confirm and undo buttons. release
 * and getResult end a session, and a lock on the instance keeps background apply runs from racing
 * with them. Face rectangles and landmarks are held on MainActivity, and mUsedFaces marks which
 * face rows are selected, set by taps through CustomTouchListener before the first edit. When the
 * model file is missing, downloadExtraModels fetches a 7z archive, unpackExtraModels extracts it
 * off the UI thread, and onExtraModelsDownloaded then runs landmark detection.
 */
package com.belledex.yape.utils;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.WheelView;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.face.Face;
import org.opencv.face.Facemark;
import org.opencv.imgproc.Imgproc;

public abstract class FaceUtils {

    /**
     * These are static, so the constructor checks for the model file only once per process.
     * mExtraToolsAvailable is shared by every tool and is rewritten after a download or after a
     * failed landmark search.
     */
    protected static boolean mExtraToolsCheckedFirst = false;
    protected static boolean mExtraToolsAvailable = true;

    protected MainActivity mContext;
    protected WheelView mValueWheel;
    protected ImageViewWithEditableMask mImageView;
    protected View mToolsView;
    /**
     * True for UltraHD and FullHD sources; set in initWith.
     */
    protected boolean mIsBig = false;
    /**
     * When true, process runs apply on a new thread and shows the activity's progress view while
     * it works.
     */
    protected boolean mMultiThreaded = false;
    /**
     * mSource is the untouched input, mResult is the working copy that apply writes, and mImage
     * mirrors mResult for display; both matrices are native and are freed in release.
     */
    protected Mat mSource = null;
    protected Mat mResult = null;
    protected Bitmap mImage = null;
    /**
     * When true, confirm stays visible after undo and after the wheel returns to step 0.
     */
    protected boolean mHasChanges = false;
    protected boolean mActive = false;
    /**
     * Wheel granularity: scroll values are truncated to a multiple of this before deciding whether
     * to reprocess.
     */
    protected int mStep = 4;
    /**
     * Image view mode captured at construction and restored by release.
     */
    protected ImageViewWithEditableMask.Mode mMode;
    /**
     * One entry per row of mContext.mFaces, true when that face is selected; prepareData,
     * prepareFaces and drawFaces index it by face row.
     */
    protected ArrayList<Boolean> mUsedFaces = new ArrayList<>();
    /**
     * Stays true until the first processed change; while it is true, taps can still change which
     * faces are selected.
     */
    protected boolean mFirstChange = true;
    protected OpeningTool.Resolution mResolutionClass;
    protected boolean mHasPremium = false;

    protected static boolean mDeviceDetected = false;

    public native boolean DetectFaces(long face, long rect);

    /**
     * Disables gestures on the image view and records its mode so release can restore it. The
     * first instance in the process also checks whether the model file exists in the app data
     * directory.
     */
    public FaceUtils(MainActivity context, ImageViewWithEditableMask imageView, View hintView, WheelView valueWheel) {
        mContext = context;
        mValueWheel = valueWheel;
        mImageView = imageView;

        mMode = imageView.getMode();
        mImageView.setGesturesEnabled(false);
        mToolsView = hintView;
        if (!mExtraToolsCheckedFirst) {
            mExtraToolsAvailable = new File(getPredictorModelPath()).exists();
            mExtraToolsCheckedFirst = true;
        }
    }

    /**
     * Order matters: mResult is cloned and converted into mImage before the activity shows the
     * bitmap, and the wheel is set up before its listener is attached. Because mResult is a clone,
     * apply never writes into mSource, and undo can copy mSource back.
     */
    public void initWith(Mat source, OpeningTool.Resolution resolution) {
        mIsBig = (resolution == OpeningTool.Resolution.UltraHD || resolution == OpeningTool.Resolution.FullHD);
        mHasPremium = Constants.hasPremium(mContext);
        mResolutionClass = resolution;
        mActive = true;
        mSource = source;
        mResult = mSource.clone();
        mImage = Bitmap.createBitmap(mSource.width(), mSource.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mResult, mImage);
        mContext.setImage(mImage);
        initWheel();

        mValueWheel.setListener(new WheelView.EventListener() {
            // Starts far from any step near zero, so the first scroll, even one at step 0, calls
            // process.
            int mPrevValue = -10000;

            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScroll(float deltaX) {
                // Only react when the value crosses to another step
                int cur = (int) deltaX / mStep * mStep;
                // The cast applies to deltaX before the division, so the value truncates toward
                // zero. With mStep 4, 7.8 gives 7 / 4 * 4 = 4, -7.8 gives -4, and 3.9 gives 0,
                // which calls process with atLeastOne false. apply still receives the raw deltaX,
                // not the truncated step.
                if (cur != mPrevValue) {
                    mPrevValue = cur;
                    process(deltaX, cur != 0);
                }
            }

            @Override
            public void onScrollEnd() {

            }
        });
        mContext.mUndo.setOnClickListener(v -> undo());

        prepare();
    }

    public void setStep(int step) {
        mStep = step;
    }

    /**
     * Returns the wheel to 0 and copies mSource back over mResult, which drops every edit from
     * this session. Confirm then stays visible only if mHasChanges is set, and the undo button
     * hides itself.
     */
    protected void undo() {
        mValueWheel.setValue(0);
        mSource.copyTo(mResult);
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
        mContext.mConfirm.setVisibility(!mHasChanges ? View.GONE : View.VISIBLE);
        mContext.mUndo.setVisibility(View.GONE);
    }

    protected abstract void initWheel();

    /**
     * Reapplies the wheel's current value from mSource to mResult on the calling thread, without
     * refreshing the bitmap or the buttons.
     */
    protected void preprocess() {
        int value = mValueWheel.getValue();

        apply(mSource, mResult, value);
    }

    /**
     * In multithreaded mode the work runs under the instance lock, the same lock that release and
     * getResult take. It is skipped when the tool was released or its result was handed off. In
     * both modes finalize is posted to the UI thread only when apply returns true.
     */
    protected void process(float deltaX, boolean atLeastOne) {
        if (mMultiThreaded) {
            mContext.mProgress.show(0);
            mContext.mProgress.invalidate();
            new Thread(() -> {
                synchronized (FaceUtils.this) {
                    if (!mActive || mResult == null || !apply(mSource, mResult, deltaX)) {
                        return;
                    }
                }
                mContext.runOnUiThread(() -> finalize(atLeastOne));
            }).start();
        } else {
            // runOnUiThread runs the action at once when already on the UI thread; otherwise it
            // queues the action.
            if (apply(mSource, mResult, deltaX)) {
                mContext.runOnUiThread(() -> finalize(atLeastOne));
            }
        }
    }

    /**
     * Hides the progress view first, so the view does not stay up when the tool was released while
     * apply ran, and only then publishes mResult to the bitmap. Confirm shows when this step is
     * non-zero or earlier changes exist. Undo shows only for a non-zero step, so scrolling back to
     * step 0 hides it.
     */
    protected void finalize(boolean atLeastOne) {
        if (mContext.mProgress.isShown()) {
            mContext.mProgress.hideNow();
        }
        if (!mActive) {
            FirebaseCrashlytics.getInstance().log("skip finalize(..) after cancel tool");
            return;
        }
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
        changesDetected(atLeastOne);
        mContext.mConfirm.setVisibility(atLeastOne || mHasChanges ? View.VISIBLE : View.GONE);
        mContext.mUndo.setVisibility(atLeastOne ? View.VISIBLE : View.GONE);
    }

    protected void prepare() {
        mValueWheel.setVisibility(View.VISIBLE);
    }

    /**
     * mActive is cleared first, so a finalize that was already posted skips its bitmap update. The
     * matrices are freed under the lock so that a background apply is never working on them at
     * that moment. mResult may already be null after getResult, which hands its ownership to the
     * caller.
     */
    public void release() {
        mActive = false;
        mValueWheel.setListener(null);
        mValueWheel.setVisibility(View.GONE);
        synchronized (this) {
            if (mResult != null) {
                mResult.release();
            }
            mSource.release();
        }
        mValueWheel.setPartEditEnabled(false);
        mValueWheel.resetTools();
        mImageView.setMode(mMode);
        mImageView.setGesturesEnabled(false);
        mImageView.setOnChangeMaskCallback(null);

        mSource = null;
        mResult = null;
    }

    /**
     * Hands mResult to the caller together with the bitmap and clears the field. After that,
     * release does not free the matrix, and later background runs bail out on the null check.
     */
    public synchronized Result getResult() {
        Result result = new Result(mResult, mImage);
        mResult = null;
        return result;
    }

    protected abstract boolean apply(Mat source, Mat result, float deltaX);

    protected void drawFacemarks() {
    }

    /**
     * On the first processed change, switches the activity's image view out of mask mode and
     * removes its touch listener. Together with the mFirstChange check in CustomTouchListener,
     * this locks the face selection; later calls do nothing here.
     */
    protected void changesDetected(boolean atLeastOne) {
        if (mFirstChange) {
            mFirstChange = false;
            mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.None);
            mContext.mImageView.setCustomTouchListener(null);
        }
    }

    /**
     * Unlike finalize, which only hides the progress view, this also clears and hides the progress
     * title.
     */
    protected void hideProgress() {
        if (mContext.mProgress.isShown()) {
            mContext.mProgressTitle.setVisibility(View.GONE);
            mContext.mProgressTitle.setText("");
            mContext.mProgress.hideNow();
        }
    }

    /**
     * Passes the native addresses of mSource, the face matrix and a new landmark matrix to
     * DetectFacemarks, which fills the landmark matrix when it returns true. On failure,
     * mFacemarks becomes null, which prepareData treats as no landmarks, and the tools are marked
     * unavailable. The UI work is posted to the UI thread because this can run on a background
     * thread, as it does from onExtraModelsDownloaded.
     */
    protected void runFacemarksSearch() {
        mContext.mFacemarks = new Mat();
        String predictor = new File(getPredictorModelPath()).getAbsolutePath();
        if (DetectFacemarks(mSource.getNativeObjAddr(), predictor, mContext.mFaces.getNativeObjAddr(), mContext.mFacemarks.getNativeObjAddr())) {
            for (int i = 0; i < mContext.mFacemarks.rows(); i++) {
                Point p = new Point(mContext.mFacemarks.get(i, 0)[0], mContext.mFacemarks.get(i, 1)[0]);
            }

            Log.d("YAPEDDD", "DetectLandmarks: OK");
        } else {
            mContext.mFacemarks = null;
            Log.d("YAPEDDD", "Facemarks search error");
            FirebaseAnalytics.getInstance(mContext).logEvent("facemarks_search_error", null);
            mExtraToolsAvailable = false;
            mContext.runOnUiThread(() -> {
                checkExtraModels();
                MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.smth_went_wrong), mContext.getString(R.string.keypoints_error));
            });
        }
    }

    /**
     * Java-side alternative that uses OpenCV's LBF facemark model on the same face rectangles and
     * writes the same layout: one row per point, with x and y columns. A CvException, for example
     * while loading the model, marks the tools unavailable and shows a warning on the UI thread.
     */
    @Deprecated
    protected void runFacemarksSearch0() {
        String predictorModelPath = getPredictorModelPath();
        try {
            Facemark fmBuilder = Face.createFacemarkLBF();
            fmBuilder.loadModel(predictorModelPath);
            final ArrayList<Rect> faceList = new ArrayList<>();
            // Face rows hold corner coordinates x1, y1, x2, y2, but Rect needs an origin and a
            // size. For example, the row 10, 20, 110, 170 becomes x 10, y 20, width 100, height
            // 150.
            for (int i = 0; i < mContext.mFaces.rows(); i++) {
                int x1 = (int) mContext.mFaces.get(i, 0)[0];
                int y1 = (int) mContext.mFaces.get(i, 1)[0];
                int x2 = (int) mContext.mFaces.get(i, 2)[0];
                int y2 = (int) mContext.mFaces.get(i, 3)[0];
                Rect rect = new Rect(x1, y1, x2 - x1, y2 - y1);
                faceList.add(rect);
            }
            MatOfRect rectFaces = new MatOfRect();
            rectFaces.fromList(faceList);

            ArrayList<MatOfPoint2f> shapes = new ArrayList<>();
            if (fmBuilder.fit(mSource, rectFaces, shapes)) {
                // Rows are allocated for 68 points per face and filled one face after another, so
                // face k's points start at row k * 68, the layout that prepareData reads.
                mContext.mFacemarks = new Mat(shapes.size() * 68, 2, CvType.CV_32FC1);
                int iRow = 0;
                for (int iFace = 0; iFace < shapes.size(); iFace++) {
                    Point[] shape = shapes.get(iFace).toArray();
                    for (int iPoint = 0; iPoint < shape.length; iPoint++) {
                        mContext.mFacemarks.put(iRow, 0, new float[]{(float) shape[iPoint].x});
                        mContext.mFacemarks.put(iRow, 1, new float[]{(float) shape[iPoint].y});
                        iRow++;
                    }
                }
            } else {
                mContext.mFacemarks = null;
            }
        } catch (CvException e) {
            Log.d("YAPEDDD", "Facemarks search error: " + e.toString());
            Bundle params = new Bundle();
            params.putString("error", e.toString());
            FirebaseAnalytics.getInstance(mContext).logEvent("facemarks_search_error", params);
            mExtraToolsAvailable = false;
            mContext.runOnUiThread(() -> {
                checkExtraModels();
                MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.smth_went_wrong), mContext.getString(R.string.landmarks_search_error));
            });
        }
    }

    protected void showAboutExtraModelsDownloaded() {
        if (!mContext.isFinishing()) {
            MsgHelper.showSuccessMessage(mContext, mContext.getString(R.string.download_completed), mContext.getString(R.string.extra_models_downloaded));
        }
    }

    /**
     * Builds compact copies of only the selected faces and their landmarks, in face-row order.
     * mUsedFaces must have an entry for every row of mContext.mFaces. With nothing selected, both
     * matrices are empty, and callers detect this through rows() being 0.
     */
    protected Pair<Mat, Mat> prepareData() {
        int counter = 0;
        for (boolean f : mUsedFaces) {
            if (f) {
                counter++;
            }
        }
        Mat faces;
        Mat facemarks;
        if (counter == 0) {
            faces = new Mat();
            facemarks = new Mat();
        } else {
            faces = new Mat(counter, 4, CvType.CV_32SC1);
            int idx = 0;
            for (int i = 0; i < mContext.mFaces.rows(); i++) {
                if (mUsedFaces.get(i)) {
                    faces.put(idx, 0, new int[]{(int) mContext.mFaces.get(i, 0)[0]});
                    faces.put(idx, 1, new int[]{(int) mContext.mFaces.get(i, 1)[0]});
                    faces.put(idx, 2, new int[]{(int) mContext.mFaces.get(i, 2)[0]});
                    faces.put(idx, 3, new int[]{(int) mContext.mFaces.get(i, 3)[0]});
                    idx++;
                }
            }
            if (mContext.mFacemarks == null) {
                facemarks = new Mat();
            } else {
                // 68 landmarks per face
                facemarks = new Mat(counter * 68, 2, CvType.CV_32FC1);
                idx = 0;
                // Example: with faces 0 and 2 of three selected, the result has 136 rows. Face 0
                // fills rows 0 to 67, and face 2's source rows 136 to 203 fill rows 68 to 135.
                for (int i = 0; i < mContext.mFaces.rows(); i++) {
                    if (mUsedFaces.get(i)) {
                        for (int p = 0; p < 68; p++) {
                            facemarks.put(idx, 0, new float[]{(float) mContext.mFacemarks.get(i * 68 + p, 0)[0]});
                            facemarks.put(idx, 1, new float[]{(float) mContext.mFacemarks.get(i * 68 + p, 1)[0]});
                            idx++;
                        }
                    }
                }
            }
        }
        return new Pair<>(faces, facemarks);
    }

    /**
     * Same selection and layout as the face half of prepareData, without landmarks.
     */
    protected Mat prepareFaces() {
        int counter = 0;
        for (boolean f : mUsedFaces) {
            if (f) {
                counter++;
            }
        }
        Mat faces;
        if (counter == 0) {
            faces = new Mat();
        } else {
            faces = new Mat(counter, 4, CvType.CV_32SC1);
            int idx = 0;
            for (int i = 0; i < mContext.mFaces.rows(); i++) {
                if (mUsedFaces.get(i)) {
                    faces.put(idx, 0, new int[]{(int) mContext.mFaces.get(i, 0)[0]});
                    faces.put(idx, 1, new int[]{(int) mContext.mFaces.get(i, 1)[0]});
                    faces.put(idx, 2, new int[]{(int) mContext.mFaces.get(i, 2)[0]});
                    faces.put(idx, 3, new int[]{(int) mContext.mFaces.get(i, 3)[0]});
                    idx++;
                }
            }
        }
        return faces;
    }

    /**
     * Runs once the download completes. The dialog is made non-cancelable for the extraction,
     * which runs on a new thread and reports its progress through the same dialog.
     */
    protected void unpackExtraModels() {
        FirebaseAnalytics.getInstance(mContext).logEvent("extra_tools_downloaded", null);
        Log.d("YAPEDDD", "Try unpack predictor model");
        mContext.runOnUiThread(() -> {
            mContext.mDownloadProgress.setCancelable(false);
            mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools));
        });

        new Thread(() -> {
            // On success the archive is deleted. On failure the file at the model path is deleted,
            // so the existence check in onExtraModelsDownloaded reports the tools as unavailable.
            if (unpack7z(getPredictorDir(), PREDICTOR_ARCH_NAME)) {
                boolean dRes = new File(getSrcPredictorPath()).delete();
                Log.d("YAPEDDD", "Remove predictor's archive: " + dRes);
            } else {
                boolean dRes = new File(getPredictorModelPath()).delete();
                Log.e("YAPEDDD", "Error unpacking predictor model, remove temp files: " + dRes);
                FirebaseAnalytics.getInstance(mContext).logEvent("unzip_face_predictor_error", null);
            }
            // When the activity is finishing, the UI follow-up is skipped and only an analytics
            // event is logged.
            if (!mContext.isFinishing()) {
                mContext.runOnUiThread(() -> {
                    mContext.mDownloadProgress.setMessage(mContext.getString(R.string.prepare_extra_tools_finish));
                    onExtraModelsDownloaded();
                    checkExtraModels();
                });
            } else {
                FirebaseAnalytics.getInstance(mContext).logEvent("makeup_tools_downloaded_after_finish", null);
            }
        }).start();
    }

    /**
     * Availability depends only on whether the model file exists after extraction. If faces were
     * already detected, the tools view is shown and the landmark search runs on a background
     * thread. In that case the dialog is dismissed only after the search ends, so it stays up
     * during the search.
     */
    protected void onExtraModelsDownloaded() {
        String predictorModelPath = getPredictorModelPath();
        mExtraToolsAvailable = new File(predictorModelPath).exists();
        if (!mExtraToolsAvailable) {
            dismissDownloadProgress();
            MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), mContext.getString(R.string.extra_models_not_downloaded));
        } else {
            if (mContext.mFaces != null) {
                mToolsView.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    final long start = System.currentTimeMillis();
                    runFacemarksSearch();
                    Log.d("YAPEDDD", String.format("Facemarks search completed: %d ms", (System.currentTimeMillis() - start)));
                    mContext.runOnUiThread(() -> {
                        dismissDownloadProgress();
                        showAboutExtraModelsDownloaded();
                    });
                }).start();
            } else {
                dismissDownloadProgress();
                showAboutExtraModelsDownloaded();
            }
        }
    }

    /**
     * checkExtraModels runs even when the activity is going away. The dialog field is cleared
     * after dismissal, which also stops the download progress listener from updating it, because
     * that listener checks for null.
     */
    protected void dismissDownloadProgress() {
        checkExtraModels();
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            if (mContext.mDownloadProgress != null && mContext.mDownloadProgress.isShowing()) {
                mContext.mDownloadProgress.dismiss();
                mContext.mDownloadProgress = null;
            }
        }
    }

    /**
     * Extracts every entry of path/zipname into path and reports per-entry percent to the download
     * dialog. An entry whose canonical target does not start with path aborts the extraction; path
     * is expected in canonical form, as getPredictorDir returns it. Any IOException or
     * SecurityException returns false and leaves the files extracted so far in place.
     */
    protected boolean unpackZip(String path, String zipname) {
        FileInputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;
            is = new FileInputStream(path + File.separator + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[131072];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                if (!new File(path + File.separator, filename).getCanonicalPath().startsWith(path)) {
                    throw new SecurityException("Zip path traversal vulnerability detected");
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + File.separator + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Percent is per entry: floor(written * 100 / size). For a 1,000,000 byte entry,
                // 131,072 bytes written gives 13. An update is posted to the UI thread only when
                // the whole percent changes.
                long fSize = ze.getSize();
                Log.d("YAPEDDD", "Parse " + filename + "...");
                fout = new FileOutputStream(path + File.separator + filename);
                long count_prev = 0;
                long count_current = 0;
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                    count_current += count;
                    long p_current = (long) Math.floor(count_current * 100. / fSize);
                    if (count_prev != p_current) {
                        count_prev = p_current;
                        mContext.runOnUiThread(() -> mContext.mDownloadProgress.setProgress((int) p_current));
                    }
                }

                // Closing after each entry lets the next entry reuse fout; the finally block
                // closes whichever stream is still open after an error.
                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (SecurityException | IOException error) {
            error.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(is);
        }
        return true;
    }

    /**
     * Same extraction, path check and per-entry progress as unpackZip, for a 7z archive read
     * through Commons Compress. sevenZFile.read reads from the entry most recently returned by
     * getNextEntry.
     */
    protected boolean unpack7z(String path, String filename) {
        SevenZFile sevenZFile = null;
        FileOutputStream fout = null;
        try {
            sevenZFile = new SevenZFile(new File(path + File.separator + filename));
            SevenZArchiveEntry ze;
            byte[] buffer = new byte[131072];
            int count;
            while ((ze = sevenZFile.getNextEntry()) != null) {
                String zfilename = ze.getName();
                if (!new File(path + File.separator, zfilename).getCanonicalPath().startsWith(path)) {
                    throw new SecurityException("Zip path traversal vulnerability detected");
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + File.separator + zfilename);
                    fmd.mkdirs();
                    continue;
                }

                long fSize = ze.getSize();
                Log.d("YAPEDDD", "Parse " + zfilename + "...");
                fout = new FileOutputStream(path + File.separator + zfilename);
                long count_prev = 0;
                long count_current = 0;
                while ((count = sevenZFile.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                    count_current += count;
                    long p_current = (long) Math.floor(count_current * 100. / fSize);
                    if (count_prev != p_current) {
                        count_prev = p_current;
                        mContext.runOnUiThread(() -> mContext.mDownloadProgress.setProgress((int) p_current));
                    }
                }
                fout.close();
            }
            sevenZFile.close();
        } catch (SecurityException | IOException error) {
            error.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(sevenZFile);
        }
        return true;
    }


    /**
     * Draws the face rectangles directly into mResult and then refreshes the bitmap, so the
     * outlines become part of the working image.
     */
    protected void drawFaces() {
        // Unselected faces in red, selected ones in green on top
        for (int i = 0; i < mContext.mFaces.rows(); i++) {
            Scalar color = new Scalar(255, 0, 0, 255);
            if (mUsedFaces.get(i)) {
                continue;
            }
            int x1 = (int) mContext.mFaces.get(i, 0)[0];
            int y1 = (int) mContext.mFaces.get(i, 1)[0];
            int x2 = (int) mContext.mFaces.get(i, 2)[0];
            int y2 = (int) mContext.mFaces.get(i, 3)[0];
            // Line thickness scales with the smaller image side and has a floor of 2. A 3000 by
            // 2000 image gives round(2000 / 128) = 16, and a 200-pixel side gives round(1.56) = 2.
            int thickness = Math.max(2, (int) Math.round(Math.min(mResult.rows(), mResult.cols()) / 128.));
            Rect rect = new Rect(x1, y1, x2 - x1, y2 - y1);
            Imgproc.rectangle(mResult, rect, color, thickness);
        }
        Scalar color2 = new Scalar(0, 255, 0, 255);
        for (int i = 0; i < mContext.mFaces.rows(); i++) {
            if (!mUsedFaces.get(i)) {
                continue;
            }
            int x1 = (int) mContext.mFaces.get(i, 0)[0];
            int y1 = (int) mContext.mFaces.get(i, 1)[0];
            int x2 = (int) mContext.mFaces.get(i, 2)[0];
            int y2 = (int) mContext.mFaces.get(i, 3)[0];
            int thickness = Math.max(2, (int) Math.round(Math.min(mResult.rows(), mResult.cols()) / 128.));
            Rect rect = new Rect(x1, y1, x2 - x1, y2 - y1);
            Imgproc.rectangle(mResult, rect, color2, thickness);
        }
        Utils.matToBitmap(mResult, mImage);
        mImageView.invalidate();
    }

    // Toggles selection of the faces under a tap before the first change
    public class CustomTouchListener implements View.OnTouchListener {

        /**
         * Always returns true, consuming every event. Taps are ignored without premium, after the
         * first change, or when there are fewer than two faces. On ACTION_DOWN the tap is mapped
         * to source coordinates, and every face rectangle that contains it is toggled, so a tap
         * where faces overlap flips all of them.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mHasPremium || !mFirstChange || mContext.mFaces == null || mContext.mFaces.rows() <= 1) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PointF tapPoint = new PointF(event.getX(), event.getY());
                PointF tapPoint2 = mContext.mImageView.viewToSourceCoord(tapPoint);
                boolean change = false;
                for (int i = 0; i < mContext.mFaces.rows(); i++) {
                    int x1 = (int) mContext.mFaces.get(i, 0)[0];
                    int y1 = (int) mContext.mFaces.get(i, 1)[0];
                    int x2 = (int) mContext.mFaces.get(i, 2)[0];
                    int y2 = (int) mContext.mFaces.get(i, 3)[0];
                    Rect rect = new Rect(x1, y1, x2 - x1, y2 - y1);
                    if (rect.contains(new Point(tapPoint2.x, tapPoint2.y))) {
                        // Skips faces that have no selection entry.
                        if (i < mUsedFaces.size()) {
                            mUsedFaces.set(i, !mUsedFaces.get(i));
                            change = true;
                        }
                    }
                }
                if (change) {
                    Pair<Mat, Mat> data = prepareData();
                    // The tools stay visible only while at least one face is selected.
                    boolean enabled = data.first.rows() > 0;
                    mToolsView.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    drawFaces();
                }
            }
            return true;
        }
    }

    protected abstract void checkExtraModels();

    /**
     * Creates the activity's progress dialog with a 0 to 100 bar, then downloads the archive into
     * the app data directory. Cancelling the dialog cancels all downloads, and the download's
     * cancel listener dismisses the dialog. Completion hands over to unpackExtraModels.
     */
    protected void downloadExtraModels() {
        mContext.mDownloadProgress = new ProgressDialog(mContext);
        mContext.mDownloadProgress.setMessage(mContext.getString(R.string.extra_tools_downloading));
        mContext.mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext.mDownloadProgress.setIndeterminate(false);
        mContext.mDownloadProgress.setCanceledOnTouchOutside(false);
        mContext.mDownloadProgress.setCancelable(true);
        mContext.mDownloadProgress.setProgress(0);
        mContext.mDownloadProgress.setMax(100);
        mContext.mDownloadProgress.setOnCancelListener(dialog -> {
            FirebaseAnalytics.getInstance(mContext).logEvent("extra_tools_download_cancelled", null);
            PRDownloader.cancelAll();
        });
        mContext.mDownloadProgress.show();

        Log.d("YAPEDDD", "Start model downloading");
        FirebaseCrashlytics.getInstance().log("start download extra tools");
        PRDownloader
            .download(PREDICTOR_MODEL_URL, getPredictorDir(), PREDICTOR_ARCH_NAME)
            .build()
            .setOnCancelListener(this::dismissDownloadProgress)
            .setOnProgressListener((progress) -> {
                // The bar moves only when the percent differs by more than 1 from the last shown
                // value. For example, 10 to 11.5 updates the bar to 11, but 10 to 10.9 does not.
                float curProgress = progress.currentBytes * 100.f / progress.totalBytes;
                if (mContext.mDownloadProgress != null && Math.abs(mContext.mPrevDownloadPercent - curProgress) > 1) {
                    mContext.mDownloadProgress.setProgress((int) curProgress);
                    mContext.mPrevDownloadPercent = (int) curProgress;
                }
            })
            .start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    Log.d("YAPEDDD", "Extra tools downloaded");
                    FirebaseCrashlytics.getInstance().log("extra tools downloaded");
                    unpackExtraModels();
                }

                @Override
                public void onError(com.downloader.Error error) {
                    dismissDownloadProgress();
                    FirebaseAnalytics.getInstance(mContext).logEvent("extra_tools_download_error", null);
                    // The message comes from the connection exception or the server's message;
                    // otherwise it is built from the HTTP response code.
                    String msg = "";
                    if (error.isConnectionError()) {
                        msg = error.getConnectionException().toString();
                    } else if (error.isServerError()) {
                        msg = error.getServerErrorMessage();
                    } else {
                        msg = "Response code " + String.valueOf(error.getResponseCode());
                    }
                    Log.d("YAPEDDD", "Error downloading face predictor " + msg);
                    if (!mContext.isFinishing()) {
                        MsgHelper.showWarningMessage(mContext, mContext.getString(R.string.download_error), msg, SweetAlertDialog::dismissWithAnimation);
                    }
                }
            });
    }

    /**
     * Takes native matrix addresses; runFacemarksSearch treats a true return as success with the
     * landmark matrix filled.
     */
    public native boolean DetectFacemarks(long imageAddr, String predictorPath, long faces, long facemarks);

    /**
     * Returns the canonical path of the app data directory, or the plain path if canonicalization
     * fails. The unpack methods compare canonical entry paths against this prefix.
     */
    protected String getPredictorDir() {
        File fileSystemLevelDir = new File(mContext.getApplicationInfo().dataDir);
        String path = "";
        try {
            path = fileSystemLevelDir.getCanonicalPath();
        } catch (IOException e) {
            path = fileSystemLevelDir.getPath();
        }
        return path;
    }

    protected String getSrcPredictorPath() {
        return getPredictorDir() + File.separator + PREDICTOR_ARCH_NAME;
    }

    protected String getPredictorModelPath() {
        return getPredictorDir() + File.separator + PREDICTOR_MODEL_NAME;
    }

    protected static final String PREDICTOR_MODEL_NAME = "shape_predictor_68_face_landmarks.dat";
    /**
     * The archive name is the model name with .dat replaced by .7z; both the download and unpack7z
     * use it.
     */
    protected static final String PREDICTOR_ARCH_NAME = PREDICTOR_MODEL_NAME.replace(".dat", ".7z");
    protected static final String PREDICTOR_MODEL_URL = "https://models.example/files/" + PREDICTOR_ARCH_NAME;
}
